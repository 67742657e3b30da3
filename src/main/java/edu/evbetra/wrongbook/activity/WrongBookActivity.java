/*
 * Shows two question lists, custom and system, each held by its own fragment in one shared
 * container, with only one visible at a time. The print button works in two steps. The first press
 * enters an edit mode that puts both fragments into delete mode and shows count labels. A second
 * press gathers both lists into JSON arrays and posts them to the export service. On a successful
 * reply, edit mode ends and the returned document URL is downloaded into the download directory
 * and offered through a share chooser. Both fragments report changes through one shared listener
 * that refreshes the counts.
 */
package edu.evbetra.wrongbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.account.CustomQuestionFragment;
import edu.evbetra.wrongbook.account.SystemQuestionFragment;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.SystemQuestionData;
import edu.evbetra.wrongbook.model.input.ExportDocxInput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput;
import edu.evbetra.wrongbook.model.output.QuestionExportOutput;
import edu.evbetra.wrongbook.utils.FileDownloader;
import edu.evbetra.wrongbook.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class WrongBookActivity extends BaseActivity {

    private CustomQuestionFragment customFragment;
    private SystemQuestionFragment systemFragment;
    /**
     * 0 while the custom list is shown, 1 while the system list is shown, as set by selectTab.
     */
    private int currentTab;
    private TextView customTab;
    private TextView systemTab;
    private TextView customCount;
    private TextView systemCount;
    private TextView printText;
    private TextView choiceCount;
    private SubjectData subjectData;
    /**
     * Decides what the next print press does: export when true, enter edit mode when false.
     */
    private boolean editing = false;
    private View cancelView;
    private View printView;
    private boolean canExport = true;

    /**
     * Reads both fragments' item counts on every call and ignores its argument, so one listener
     * serves both fragments. It needs the fragments and views from onCreate to exist. For example,
     * 3 custom and 2 system items show "3", "2" and choice_count formatted with 5.
     */
    private Callback countListener = new Callback() {

        @Override
        public void onResult(Object o) {
            int custom = customFragment.getSelectedCount();
            int system = systemFragment.getSelectedCount();
            customCount.setText(String.valueOf(custom));
            systemCount.setText(String.valueOf(system));
            choiceCount.setText(getResources().getString(R.string.choice_count,
                    custom + system));
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_book);
        customTab = findViewById(R.id.custom_tab);
        systemTab = findViewById(R.id.system_tab);
        customCount = findViewById(R.id.custom_count);
        systemCount = findViewById(R.id.system_count);
        findViewById(R.id.action_custom).setOnClickListener(this);
        findViewById(R.id.action_system).setOnClickListener(this);
        printText = findViewById(R.id.print_text);
        choiceCount = findViewById(R.id.choice_count);
        cancelView = findViewById(R.id.action_cancel);
        cancelView.setOnClickListener(this);
        printView = findViewById(R.id.action_print);
        printView.setOnClickListener(this);
        // initFragments must run before selectTab and setEditMode, because both dereference the
        // fragment fields.
        initFragments();
        selectTab(0);
        loadSubjectData();
        setEditMode(false);
    }

    /**
     * Both fragments are added to the same container in one transaction and get the same intent
     * extras. From then on, which one is visible is decided only by show and hide. Fragments
     * restored after a recreation are removed in the same transaction.
     */
    private void initFragments() {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            transaction.remove(restored);
        }
        customFragment = new CustomQuestionFragment();
        customFragment.setActionListener(countListener);
        customFragment.setArguments(getIntent().getExtras());
        transaction.add(R.id.container, customFragment);
        systemFragment = new SystemQuestionFragment();
        systemFragment.setActionListener(countListener);
        systemFragment.setArguments(getIntent().getExtras());
        transaction.add(R.id.container, systemFragment);
        transaction.commit();
    }

    /**
     * Hiding both and then showing one in a single transaction keeps exactly one visible. An index
     * other than 0 or 1 leaves both hidden and no tab selected.
     */
    private void selectTab(int index) {
        currentTab = index;
        customTab.setSelected(false);
        systemTab.setSelected(false);
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 0:
                transaction.show(customFragment);
                customTab.setSelected(true);
                break;
            case 1:
                transaction.show(systemFragment);
                systemTab.setSelected(true);
                break;
        }
        transaction.commit();
    }

    /**
     * The null checks let this run even before initFragments has created the fragments.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (customFragment != null) {
            transaction.hide(customFragment);
        }
        if (systemFragment != null) {
            transaction.hide(systemFragment);
        }
    }

    private void shareFile(String url) {
        if (!TextUtils.isEmpty(url)) {
            String[] arr = url.split("/");
            File file = FileUtils.getDownloadDir(this);
            if (arr != null && arr.length > 0) {
                file = new File(file, arr[arr.length - 1]);
            } else {
                file = new File(file, FileUtils.newFileName());
            }

            FileDownloader.download(url, file.getAbsolutePath(),
                    new Callback<File>() {

                        @Override
                        public void onResult(File result) {
                            dismissLoading();
                            if (result != null) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                        FileUtils.toUri(WrongBookActivity.this,
                                                result));
                                shareIntent.setType("*/*");
                                startActivity(Intent.createChooser(shareIntent,
                                        getString(R.string.share_doc)));
                            } else {
                                ToastHelper.showToast(WrongBookActivity.this,
                                        R.string.error_download_file);
                            }
                        }
                    });
        } else {
            dismissLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // The custom tab is always reachable. The system tab and printing need a login; otherwise
        // a toast is shown and LoginActivity is started. Unhandled ids fall through to
        // BaseActivity.onClick.
        switch (v.getId()) {
            case R.id.action_custom:
                selectTab(0);
                break;
            case R.id.action_system:
                if (WrongApplication.isLoggedIn()) {
                    selectTab(1);
                } else {
                    ToastHelper.showToast(this, R.string.error_need_login);
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.action_print:
                if (!WrongApplication.isLoggedIn()) {
                    ToastHelper.showToast(this, R.string.error_need_login);
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    // The first print press only enters edit mode; the export runs on the next
                    // press while editing.
                    if (editing) {
                        // A press while an export is still running sends nothing more.
                        if (canExport) {
                            canExport = false;
                            exportQuestions();
                        }
                    } else {
                        setEditMode(true);
                    }
                }
                break;
            case R.id.action_cancel:
                setEditMode(false);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Outside edit mode, only the print label shows. In edit mode, it is replaced by the total and
     * per-tab counts plus the cancel button, and both fragments switch to delete mode.
     */
    private void setEditMode(boolean edit) {
        canExport = true;
        this.editing = edit;
        printText.setVisibility(edit ? View.GONE : View.VISIBLE);
        choiceCount.setVisibility(edit ? View.VISIBLE : View.GONE);
        systemCount.setVisibility(edit ? View.VISIBLE : View.GONE);
        customCount.setVisibility(edit ? View.VISIBLE : View.GONE);
        customFragment.setDeleteMode(edit);
        systemFragment.setDeleteMode(edit);
        if (edit) {
            // Refreshes the counts right away so the labels made visible above never show stale
            // numbers.
            countListener.onResult(null);
            cancelView.setVisibility(View.VISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
        }
    }

    /**
     * The cast result is null when the intent carries no "subjectData" extra.
     */
    private void loadSubjectData() {
        subjectData = (SubjectData) getIntent().getSerializableExtra(
                "subjectData");
    }

    /**
     * Collects the selected questions from both fragments and sends them as three
     * JSON-encoded strings in one export request. Nothing is sent when both lists are empty.
     */
    private void exportQuestions() {
        List<CustomQuestionOutput.QuestionData> custom = customFragment
                .getSelectedQuestions();
        List<SystemQuestionData> system = systemFragment.getSelectedQuestions();
        if (custom.size() == 0 && system.size() == 0) {
            canExport = true;
            ToastHelper.showToast(this, R.string.error_print_empty);
        } else {
            JSONArray eJson = new JSONArray();
            // Each custom question becomes an inner array of its content strings. For example,
            // contents ["a","b"] and ["c"] give [["a","b"],["c"]].
            for (CustomQuestionOutput.QuestionData data : custom) {
                JSONArray contents = new JSONArray();
                for (String content : data.getContents()) {
                    contents.put(content);
                }
                eJson.put(contents);
            }
            JSONArray sJson = new JSONArray();
            JSONArray similarJson = new JSONArray();
            for (SystemQuestionData data : system) {
                // A system question with from_type 1 goes into similarQuestion; any other value
                // goes into sQuestion.
                if (data.from_type == 1) {
                    similarJson.put(data.content);
                } else {
                    sJson.put(data.content);
                }
            }
            // The loading indicator shown here is dismissed on a request error, on a non-zero
            // retcode, on a reply without url, or inside the download callback once the file is
            // fetched.
            showDefaultLoading();
            ExportDocxInput docxInput = new ExportDocxInput();
            docxInput.eQuestion = eJson.toString();
            docxInput.sQuestion = sJson.toString();
            docxInput.similarQuestion = similarJson.toString();
            ApiClient.getService().exportQuestions(docxInput.toParams())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<QuestionExportOutput>() {
                        @Override
                        public void onSuccess(QuestionExportOutput data) {
                            canExport = true;
                            // A retcode of 0 means success. Any other value shows the server's
                            // message and keeps edit mode on, so the user can retry.
                            if (data.retcode != 0) {
                                dismissLoading();
                                ToastHelper.showToast(WrongBookActivity.this,
                                        data.getMessage());
                            } else {
                                // Leaving edit mode before the download starts hides the delete
                                // controls while the file is fetched.
                                setEditMode(false);
                                shareFile(data.url);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissLoading();
                            ToastHelper.showToast(WrongBookActivity.this,
                                    R.string.error_service);
                            canExport = true;
                        }
                    });
        }

    }
}
