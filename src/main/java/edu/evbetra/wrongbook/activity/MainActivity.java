/*
 * Main screen that shows wrong-question counts per subject in a two-column grid and syncs the
 * local content provider with the server. When logged in, onResume fetches counts from the server;
 * each successful fetch runs syncLocalData. That method uploads pending profile subjects and
 * questions, marks them uploaded and refetches, or clears local rows once nothing is pending. When
 * logged out, counts come from a local count view. onCreate shows the guide once, requests storage
 * permission on API 23+, then initializes storage and checks for updates.
 */
package edu.evbetra.wrongbook.activity;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.RxPermissions;

import edu.evbetra.library.update.StorageHelper;
import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.library.update.UpdateHelper;
import edu.evbetra.library.update.VersionHelper;
import edu.evbetra.library.model.UpdateInput;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.base.BaseRecyclerAdapter;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.input.BatchQuestionsInput;
import edu.evbetra.wrongbook.model.input.BatchSubjectInput;
import edu.evbetra.wrongbook.model.input.GetQuestionCountInput;
import edu.evbetra.wrongbook.model.input.GetStudentInfoInput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput.QuestionData;
import edu.evbetra.wrongbook.model.output.QuestionCountOutput;
import edu.evbetra.wrongbook.model.output.UserInfoOutput;
import edu.evbetra.wrongbook.utils.AccountManager;
import edu.evbetra.wrongbook.utils.FileUtils;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.wrongbook.widget.LoadingDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class MainActivity extends BaseActivity {
    private TextView userNameView;
    private TextView wrongCountView;

    private RecyclerView subjectRecycler;
    private View emptyView;

    private SubjectAdapter subjectAdapter;

    //退出程序
    private long lastBackPressTime = 0;

    /**
     * Makes fetchUserInfo run only on the first logged-in resume. Later resumes only refresh the
     * counts.
     */
    private boolean firstResume = true;

    /**
     * Created by syncLocalData with one task per pending upload kind, so its count is 1 or 2. Each
     * upload's success path and error path calls finishTask once. The null checks cover the case
     * where no dialog was ever created.
     */
    private LoadingDialog syncDialog;

    /**
     * Sends the subject names as a JSON array string. On retcode 0 it marks every row with
     * is_profile = 1 as uploaded and refetches the counts. The refetch runs syncLocalData again,
     * which now finds no pending subjects, or does nothing while the question upload still runs.
     */
    private void uploadSubjects(String subjectContent) {
        BatchSubjectInput input = new BatchSubjectInput();
        input.content = subjectContent;
        ApiClient.getService().updateQuestion(input.toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<BaseOutput>() {
                    @Override
                    public void onSuccess(BaseOutput output) {
                        if (syncDialog != null) {
                            syncDialog.finishTask();
                        }
                        if (output.retcode != 0) {
                            ToastHelper.showToast(MainActivity.this, output.getMsg());
                        } else {
                            //upload success
                            ContentValues values = new ContentValues();
                            values.put("is_upload", 1);
                            // The where clause selects all profile subjects, not just the names
                            // sent, so any subject added during the request is marked uploaded
                            // too.
                            getContentResolver().update(WrongUris.SubjectColumns.CONTENT_URI, values, "is_profile = 1", null);
                            refreshWrongCount();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastHelper.showToast(MainActivity.this, R.string.upload_question_fail);
                        if (syncDialog != null) {
                            syncDialog.finishTask();
                        }
                    }
                });
    }

    /**
     * Sends the pending questions as a JSON array string. On retcode 0 it marks every question row
     * as uploaded (the update has no where clause) and refetches the counts after 2000 ms.
     */
    private void uploadQuestions(String content) {
        BatchQuestionsInput input = new BatchQuestionsInput();
        input.content = content;
        ApiClient.getService().updateQuestionInfo(input.toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<BaseOutput>() {
                    @Override
                    public void onSuccess(BaseOutput output) {
                        if (syncDialog != null) {
                            syncDialog.finishTask();
                        }
                        if (output.retcode != 0) {
                            ToastHelper.showToast(MainActivity.this, output.getMsg());
                        } else {
                            //upload success
                            ContentValues values = new ContentValues();
                            values.put("is_upload", 1);
                            getContentResolver().update(WrongUris.QuestionColumns.CONTENT_URI, values, null, null);
                            // The delay is posted on subjectRecycler's handler, so the refetch
                            // runs on the main thread.
                            subjectRecycler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshWrongCount();
                                }
                            }, 2000);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastHelper.showToast(MainActivity.this, R.string.upload_question_fail);
                        if (syncDialog != null) {
                            syncDialog.finishTask();
                        }
                    }
                });
    }

    /**
     * Opens LoginSuccessActivity only when the server answers with retcode 0 and both grade_id and
     * loaction are empty. Errors are ignored, so a failed request opens nothing.
     */
    private void fetchUserInfo() {
        ApiClient.getService().getUserInfo((new GetStudentInfoInput()).toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<UserInfoOutput>() {
                    @Override
                    public void onSuccess(UserInfoOutput output) {
                        if (output.getRetcode() == 0) {
                            if (!TextUtils.isEmpty(output.data.grade_id) || !TextUtils.isEmpty(output.data.loaction)) {
                                return;
                            }
                            startActivity(new Intent(MainActivity.this, LoginSuccessActivity.class));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Shows the default loading indicator for the request; both success and error dismiss it.
     */
    private void refreshWrongCount() {
        showDefaultLoading();
        GetQuestionCountInput input = new GetQuestionCountInput();
        ApiClient.getService().getQuestionCount(input.toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<QuestionCountOutput>() {

                    @Override
                    public void onSuccess(QuestionCountOutput output) {
                        dismissLoading();
                        // On retcode 99 the user is logged out and the grid is refilled from the
                        // local count view. Since 99 is not 0, the branch below is skipped.
                        if(99 == output.retcode){
                            AccountManager.logout(MainActivity.this);
                            loadLocalCounts();
                        }
                        if (output.retcode == 0) {
                            subjectAdapter.replaceAll(output.data);
                            // Exactly one of the empty view and the grid is visible, depending on
                            // whether the adapter holds any subjects.
                            if (subjectAdapter.getItemCount() > 0) {
                                emptyView.setVisibility(View.GONE);
                                subjectRecycler.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                subjectRecycler.setVisibility(View.GONE);
                            }
                            // The total is the sum of the per-subject counts; counts 3 and 5 show
                            // 8. A null data list gives 0.
                            int total = 0;
                            if (output.data != null) {
                                for (SubjectData data : output.data) {
                                    total += data.count;
                                }
                            }
                            wrongCountView.setText(getString(R.string.wrong_count, total));
                            // Sync runs only after a successful server count fetch, so local data
                            // is uploaded only while the server answers with retcode 0.
                            syncLocalData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                    }
                });
    }

    /**
     * Reads per-subject counts from the local count view, building each SubjectData with the flag
     * true. It sums them as the server path does, then applies the same empty-or-grid switch. The
     * cursor is closed in finally even if reading throws, and a null or empty cursor gives an
     * empty list and a total of 0.
     */
    private void loadLocalCounts() {
        List<SubjectData> dataList = new ArrayList<>();
        int total = 0;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(WrongUris.QuestionColumns.QUESTION_COUNT_VIEW_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SubjectData data = new SubjectData(cursor, true);
                    dataList.add(data);
                    total += data.count;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        subjectAdapter.replaceAll(dataList);
        if (subjectAdapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
            subjectRecycler.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            subjectRecycler.setVisibility(View.GONE);
        }
        wrongCountView.setText(getString(R.string.wrong_count, total));
    }

    /**
     * First counts how many kinds of data are pending: 0, 1 or 2. Pending subjects with no pending
     * questions give 1. The loading dialog is sized to that count before either upload starts, so
     * each completion can finish one task. Both uploads may run at once. While the dialog of an
     * earlier sync still shows, its uploads are running and nothing is started again.
     */
    private void syncLocalData() {
        if (syncDialog != null && syncDialog.isShowing()) {
            return;
        }
        List<SubjectData> pendingSubjects = getPendingSubjects();
        //获取未同步数据
        List<QuestionData> pendingQuestions = getPendingQuestions();
        int totalPending = 0;
        if (pendingSubjects.size() > 0) {
            totalPending++;
        }
        if (pendingQuestions.size() > 0) {
            totalPending++;
        }
        if (totalPending > 0) {
            syncDialog = new LoadingDialog(MainActivity.this);
            syncDialog.show();
            syncDialog.setTaskCount(totalPending);
        }
        if (pendingSubjects.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (SubjectData data : pendingSubjects) {
                // Subjects are sent as a plain array of names, for example ["A","B"].
                jsonArray.put(data.subject_name);
            }
            uploadSubjects(jsonArray.toString());
        }
        if (pendingQuestions.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (QuestionData questionData : pendingQuestions) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Keys follow the server's naming, not the view's column names read in
                    // getPendingQuestions.
                    jsonObject.put("name", questionData.subject_name);
                    jsonObject.put("question_type", questionData.question_type);
                    jsonObject.put("question_img", questionData.question_img);
                    jsonObject.put("question_handled_img", questionData.question_handled_img);
                    jsonObject.put("answer_img", questionData.answer_img);
                    jsonObject.put("answer_text", questionData.answer_text);
                    jsonObject.put("remark_text", questionData.remark_text);
                    // The stored time is integer-divided by 1000 before sending, so 12345 becomes
                    // 12.
                    jsonObject.put("create_time", (questionData.create_time / 1000));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            uploadQuestions(jsonArray.toString());
        }
        // Deletes every question row but only the subject rows with is_profile = 1; other subject
        // rows remain.
        if (pendingSubjects.size() == 0 && pendingQuestions.size() == 0) {
            //没有未上传数据， 已和服务器同步，清空本地
            getContentResolver().delete(WrongUris.QuestionColumns.CONTENT_URI, null, null);
            getContentResolver().delete(WrongUris.SubjectColumns.CONTENT_URI, "is_profile = 1", null);
        }
    }

    private List<SubjectData> getPendingSubjects() {
        List<SubjectData> pendingSubjects = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A pending subject is a profile subject not yet uploaded. SubjectData is built here
            // with the flag false, unlike in the count view path.
            cursor = getContentResolver().query(WrongUris.SubjectColumns.CONTENT_URI, null, "is_profile = 1 AND is_upload = 0", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    pendingSubjects.add(new SubjectData(cursor, false));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pendingSubjects;
    }

    private List<QuestionData> getPendingQuestions() {
        List<QuestionData> pendingQuestions = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Reads from the question view, not the question table, and keeps only rows with
            // is_upload = 0.
            cursor = getContentResolver().query(WrongUris.QuestionColumns.QUESTION_VIEW_URI, null, "is_upload = 0", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    QuestionData questionData = new QuestionData();
                    // Column names such as question_image, time and question_type_id differ from
                    // the QuestionData fields they fill.
                    questionData.question_img = cursor.getString(cursor.getColumnIndex("question_image"));
                    questionData.question_handled_img = cursor.getString(cursor.getColumnIndex("question_handle_image"));
                    questionData.answer_img = cursor.getString(cursor.getColumnIndex("answer_image"));
                    questionData.answer_text = cursor.getString(cursor.getColumnIndex("answer_text"));
                    questionData.remark_text = cursor.getString(cursor.getColumnIndex("remark_text"));
                    questionData.create_time = cursor.getLong(cursor.getColumnIndex("time"));
                    questionData.subject_name = cursor.getString(cursor.getColumnIndex("subject_name"));
                    questionData.question_type = cursor.getInt(cursor.getColumnIndex("question_type_id"));
                    pendingQuestions.add(questionData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pendingQuestions;
    }

    private UpdateHelper.DownloadReceiver downloadReceiver;

    private void checkUpdate() {
        // A new receiver is created on every call and handed to UpdateHelper together with the
        // request below.
        downloadReceiver = new UpdateHelper.DownloadReceiver(this);
        UpdateHelper helper = new UpdateHelper(this, downloadReceiver, null);
        // Defer postpones the version request until UpdateHelper subscribes. blockingSingle waits
        // for the RxJava 2 result inside the rx.Observable, emits it once and then completes.
        helper.checkUpdate(Observable.defer(() -> Observable.create(subscriber -> {
            UpdateInput input = buildUpdateInput();
            subscriber.onNext(ApiClient.getService().checkAppVersion(input.toMap()).blockingSingle());
            subscriber.onCompleted();
        })));
    }

    private UpdateInput buildUpdateInput() {
        String versionName = VersionHelper.getVersionName(getApplicationContext());
        return new UpdateInput("student", 0, versionName, 2);
    }

    private void initSdk() {
        // StorageHelper.init runs on a new plain thread so the temp-dir setup does not block the
        // caller. Nothing waits for it to finish.
        new Thread(() -> StorageHelper.init(FileUtils.getTempDir(MainActivity.this))).start();
    }

    /**
     * Consumes back without calling super, so only the back handling below has any effect; other
     * keys get their default handling. Only ACTION_DOWN counts, so holding or releasing back does
     * nothing more.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    long secondTime = System.currentTimeMillis();
                    // A first press, or a press more than 2000 ms after the last one, shows a
                    // toast and restarts the window. A second press within 2000 ms, for example at
                    // 1500 ms, ends the process.
                    if (secondTime - lastBackPressTime > 2000) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit_application), Toast.LENGTH_SHORT).show();
                        lastBackPressTime = System.currentTimeMillis();
                    } else {
                        System.exit(0);
                    }
                }
                break;
            default:
                return super.dispatchKeyEvent(event);
        }

        return true;
    }

    /**
     * One click handler serves the subject cards, the camera button and the user name. Any other
     * id goes to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_subject:
                // bindHolder sets the tag on every card, so it carries the SubjectData of that
                // row.
                SubjectData data = (SubjectData) v.getTag();
                Intent intent = new Intent(this, WrongBookActivity.class);
                intent.putExtra("subjectData", data);
                startActivity(intent);
                break;
            case R.id.action_camera:
                // The camera screen opens only when the emitted value is true. False shows the
                // camera_forbidden toast instead.
                new RxPermissions(this).request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
                    if (granted) {
                        Intent cameraIntent = new Intent(MainActivity.this, CameraTakeActivity.class);
                        cameraIntent.putExtra("isWrongEdit", true);
                        cameraIntent.putExtra("needCrop", true);
                        cameraIntent.putExtra("needHandle", true);
                        startActivity(cameraIntent);
                    } else {
                        ToastHelper.showToast(getApplicationContext(),R.string.camera_forbidden);
                    }
                });
                break;
            case R.id.action_user:
                // The same user-name view leads to the user screen or to login, depending on the
                // login state checked at click time.
                if (WrongApplication.isLoggedIn()) {
                    startActivity(new Intent(this, UserActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userNameView = findViewById(R.id.action_user);
        wrongCountView = findViewById(R.id.wrong_count);
        subjectRecycler = findViewById(R.id.subject_recycler);
        // Two columns, with 10 px on every side of each card, so neighbouring cards are 20 px
        // apart.
        subjectRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        subjectRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = 10;
                outRect.right = 10;
                outRect.top = 10;
                outRect.bottom = 10;
            }
        });
        subjectRecycler.setNestedScrollingEnabled(false);
        emptyView = findViewById(R.id.question_empty);
        subjectAdapter = new SubjectAdapter(this);
        subjectRecycler.setAdapter(subjectAdapter);
        findViewById(R.id.action_camera).setOnClickListener(this);
        userNameView.setOnClickListener(this);
        // The guide opens only while the flag is unset. The flag is saved as soon as the guide
        // starts, so the guide shows once.
        boolean isNotFirstEnter = PreferenceUtils.getBoolean(MainActivity.this, "MainActivity_isNotFirstEnter");
        if (!isNotFirstEnter) {
            startActivity(new Intent(MainActivity.this,MainGuideActivity.class));
            PreferenceUtils.setBoolean(MainActivity.this, "MainActivity_isNotFirstEnter", true);
        }

        // Below API 23, or when storage is already granted, setup runs at once. Otherwise it waits
        // for the result of request 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
        } else {
            initSdk();
            checkUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request 21 runs setup without reading grantResults, so setup follows whether or not the
        // user granted storage.
        switch (requestCode) {
            case 21:
                initSdk();
                checkUpdate();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // This runs on every return to this screen, so counts are refetched after visits to the
        // camera, subject or user screens.
        super.onResume();
        if (WrongApplication.isLoggedIn()) {
            userNameView.setText(WrongApplication.loginInfo.realname);
            // The display name comes from WrongApplication.loginInfo, which is read only when
            // logged in.
            refreshWrongCount();
            if (firstResume) {
                fetchUserInfo();
                firstResume = false;
            }
        } else {
            userNameView.setText(R.string.to_login);
            loadLocalCounts();
        }
    }

    /**
     * Binds SubjectData items to grid cards. RecyclerView's create and bind hooks forward to the
     * typed createHolder and bindHolder.
     */
    class SubjectAdapter extends BaseRecyclerAdapter {

        public SubjectAdapter(Context context) {
            super(context);
        }

        public SubjectViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent drops the layout params of the item layout's root.
            View subjectView = inflater.inflate(R.layout.item_subject, null);
            return new SubjectViewHolder(subjectView);
        }

        public void bindHolder(SubjectViewHolder holder, int position) {
            SubjectData data = (SubjectData) getItem(position);
            holder.nameView.setText(data.subject_name);
            holder.countView.setText(String.valueOf(data.count));
            int icon = R.drawable.icon_custom;
            // Known subject ids choose a matching icon; any other id keeps the icon_custom
            // default.
            switch (data.subject_id) {
                case 1:
                    icon = R.drawable.icon_mathematics;
                    break;
                case 12:
                    icon = R.drawable.icon_chinese;
                    break;
                case 11:
                    icon = R.drawable.icon_english;
                    break;
                case 13:
                    icon = R.drawable.icon_physical;
                    break;
                case 14:
                    icon = R.drawable.icon_chemistry;
                    break;
                case 15:
                    icon = R.drawable.icon_biological;
                    break;
                case 5:
                    icon = R.drawable.icon_science;
                    break;
                default:
                    break;
            }
            holder.iconView.setImageResource(icon);
            // Each card uses the activity as its click listener and carries its SubjectData as the
            // tag that onClick reads back.
            holder.itemContainer.setOnClickListener(MainActivity.this);
            holder.itemContainer.setTag(data);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SubjectViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Holds the icon, name, count and clickable container views of one subject card, looked up
     * once per inflated item.
     */
    class SubjectViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView countView;
        View itemContainer;
        public SubjectViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.icon);
            this.nameView = itemView.findViewById(R.id.name);
            this.countView = itemView.findViewById(R.id.count);
            this.itemContainer = itemView.findViewById(R.id.item_subject);
        }
    }
}
