/*
 * Shows one subject's system-recommended wrong questions from the API in a pull-to-refresh list,
 * filtered by question type and time range. It lets the user delete questions, open similar
 * questions or open a lesson. It has no local path: every load goes through loadSystemQuestions.
 * Paging is 0-based: pull down, filter changes and onResume set pageIndex to 0 and replace the
 * list, pull up advances it and appends, and a failed later page steps it back. onAttach must run
 * first to set subjectData and the time filter, followed by onCreateView and onActivityCreated for
 * the views and adapter.
 */
package edu.evbetra.wrongbook.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.library.update.StatusBarUtils;
import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.activity.LessonDetailActivity;
import edu.evbetra.wrongbook.activity.QuestionSimilarActivity;
import edu.evbetra.wrongbook.adapter.SystemQuestionAdapter;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseFragment;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.QuestionType;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.SystemQuestionData;
import edu.evbetra.wrongbook.model.input.DeleteSystemQuestionInput;
import edu.evbetra.wrongbook.model.input.GetSystemQuestionInput;
import edu.evbetra.wrongbook.model.input.GetSystemSimilarInput;
import edu.evbetra.wrongbook.model.output.SystemQuestionOutput;
import edu.evbetra.wrongbook.widget.OptionPopupWindow;
import edu.evbetra.wrongbook.widget.timefilter.TimeFilterDialog;
import edu.evbetra.wrongbook.widget.timefilter.TimeFilterState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemQuestionFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2 {
    /**
     * Read from the arguments in onAttach. Its subject_id goes into loads, deletes and similar
     * lookups, and it picks the type list.
     */
    private SubjectData subjectData;
    private PullToRefreshListView listView;
    private SystemQuestionAdapter adapter;

    private TextView questionFilterView;
    private TextView timeFilterView;

    /**
     * Starts as type 1 from onAttach, and each dialog choice replaces it.
     */
    private TimeFilterState timeFilter;
    private OptionPopupWindow<QuestionType.Item> questionFilterPopup;
    /**
     * Null until a popup pick; while it is null, qTagId keeps the input's default.
     */
    private QuestionType.Item selectedQuestionType;
    private int pageIndex = 0;  // starts from zero

    /**
     * Passed to the adapter only in onActivityCreated, so it must be set before then.
     */
    private Callback actionListener;

    /**
     * Builds the request from the current type, page, subject and time filter, then sends it. The
     * response replaces the list on page 0 and appends on later pages.
     */
    private void loadSystemQuestions() {
        GetSystemQuestionInput getQuestionsInput = new GetSystemQuestionInput();
        //0 ：推荐，1：选择，其他：大题id
        if (selectedQuestionType != null) {
            // Matches by name text, not id: any item whose name contains the choice string sends
            // qTagId 1, whatever its own id. The recommend entry sends its id 0 through the else
            // branch.
            if (selectedQuestionType.name.contains(getResources().getString(R.string.choice_question))) { //选择题
                getQuestionsInput.qTagId = 1;
            } else {
                getQuestionsInput.qTagId = selectedQuestionType.id;
            }
        }
        // Sent 0-based, exactly as held in pageIndex.
        getQuestionsInput.page = pageIndex;
        getQuestionsInput.subjectId = subjectData.subject_id;
        getQuestionsInput.createBefore = timeFilter.getStartTime();
        getQuestionsInput.createAfter = timeFilter.getEndTime();
        // Network work runs on io and callbacks on the main thread, where the list and adapter are
        // updated.
        ApiClient.getService().getSystemQuestions(getQuestionsInput.toParams())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<SystemQuestionOutput>() {
                    @Override
                    public void onNext(SystemQuestionOutput output) {
                        // Ends the refresh indicator on every response. A non-zero retcode leaves
                        // the list unchanged and steps a later page back, so the next pull up
                        // asks for it again.
                        listView.onRefreshComplete();
                        if (output.retcode == 0) {
                            if (pageIndex == 0) {
                                adapter.setQuestions(output.data);
                            } else {
                                adapter.addQuestions(output.data);
                            }
                        } else if (pageIndex > 0) {
                            pageIndex--;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list is kept, and pageIndex steps back but never below 0.
                        listView.onRefreshComplete();
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                    }
                });
    }

    /**
     * Opens the time dialog primed with the current filter. A choice updates the filter and its
     * label, then reloads from page 0.
     */
    private void showTimeFilter() {
        new TimeFilterDialog()
                .setContext(getActivity())
                .setOnFilterSelectedListener(timeFilterState -> {
                    SystemQuestionFragment.this.timeFilter = timeFilterState;
                    timeFilterView.setText(timeFilter.getLabel(getActivity()));
                    pageIndex = 0;
                    loadSystemQuestions();
                })
                .setTimeFilter(timeFilter)
                .show(getChildFragmentManager(), TimeFilterDialog.class.getSimpleName());
    }

    /**
     * The popup is built on first open and reused afterwards. Its items come from the logged-in
     * user's type list for this subject, so loginInfo must be set by then.
     */
    private void showQuestionFilter() {
        if (questionFilterPopup == null) {
            List<QuestionType.Item> filters = WrongApplication.loginInfo.questionType.getItemsBySubject(subjectData.subject_id);
            List<QuestionType.Item> items = new ArrayList<>();
            // Synthetic recommend entry: id 0 is sent as qTagId 0, and it is given order -1 before
            // the list is sorted.
            QuestionType.Item item = new QuestionType.Item();
            item.id = 0;
            item.name = getString(R.string.recommend);
            item.order = -1;
            items.add(item);
            items.addAll(filters);
            // Sorts with QuestionType.Item's natural ordering. The list from loginInfo was copied
            // into items first, so that list itself is not reordered.
            Collections.sort(items);

            questionFilterPopup = new OptionPopupWindow<>(getActivity(), items,
                    new OptionPopupWindow.OptionSelectListener<QuestionType.Item>() {
                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onSelect(QuestionType.Item item) {
                            String questionType = item.name;
                            // The recommend pick shows the longer recommend_question label,
                            // matching the initial text; other picks show their own name.
                            if (getString(R.string.recommend).equalsIgnoreCase(questionType)) {
                                questionFilterView.setText(getString(R.string.recommend_question));
                            } else {
                                questionFilterView.setText(questionType);
                            }
                            SystemQuestionFragment.this.selectedQuestionType = item;
                            pageIndex = 0;
                            loadSystemQuestions();
                        }
                    });
        }
        // Placed below the status bar plus a fixed dimension.
        int top = StatusBarUtils.getStatusBarHeight(getActivity()) +
                getResources().getDimensionPixelSize(R.dimen.dimen_dp_88);
        questionFilterPopup.show(top);
    }

    /**
     * Reads the adapter without a check, so it is only valid after onActivityCreated.
     * getSelectedQuestions below has the same need.
     */
    public int getSelectedCount() {
        return adapter.getSelectedCount();
    }

    // pull down: reload from the first page
    @Override
    public void onPullDownToRefresh(PullToRefreshBase base) {
        pageIndex = 0;
        loadSystemQuestions();
    }

    public void setActionListener(Callback actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * A call made before the adapter exists is ignored.
     */
    public void setDeleteMode(boolean checked) {
        if (adapter != null) {
            adapter.setSelectMode(checked);
        }
    }

    public List<SystemQuestionData> getSelectedQuestions() {
        return adapter.getSelectedQuestions();
    }

    // pull up: load the next page
    @Override
    public void onPullUpToRefresh(PullToRefreshBase base) {
        // Advances before loading. A failed page steps it back again; an empty one leaves it
        // ahead by one.
        pageIndex += 1;
        loadSystemQuestions();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        questionFilterView.setText(getString(R.string.recommend_question));
        timeFilterView.setText(timeFilter.getLabel(getActivity()));
        // Built after onAttach and given every listener before being attached to the list.
        adapter = new SystemQuestionAdapter(getActivity());
        adapter.setOnSelectionChangeListener(actionListener);
        adapter.setOnSimilarClickListener(new Callback<SystemQuestionData>() {
            @Override
            public void onResult(SystemQuestionData item) {
                // The similar lookup input is built from the question's t, id and level plus the
                // subject. It is passed with the subject to the similar screen.
                GetSystemSimilarInput getSystemInput = new GetSystemSimilarInput();
                getSystemInput.t = item.t;
                getSystemInput.subject_id = subjectData.subject_id;
                getSystemInput.qid = item.id;
                getSystemInput.dlevel = item.level;

                Intent i = new Intent(getActivity(), QuestionSimilarActivity.class);
                i.putExtra("systemInput", getSystemInput);
                i.putExtra("subjectData", subjectData);
                startActivity(i);
            }
        });
        adapter.setOnVideoClickListener(new Callback<SystemQuestionData>() {
            @Override
            public void onResult(SystemQuestionData item) {
                // The lesson screen opens if either the video url or the explanation is non-empty.
                // With both empty, a toast is shown instead.
                if (TextUtils.isEmpty(item.videourl) && TextUtils.isEmpty(item.explanation)) {
                    ToastHelper.showToast(getActivity(), R.string.error_question_no_lesson);
                } else {
                    Intent i = new Intent(getActivity(), LessonDetailActivity.class);
                    i.putExtra("videoUrl", item.videourl);
                    i.putExtra("explanation", item.explanation);
                    startActivity(i);
                }
            }
        });
        adapter.setOnDeleteListener(new Callback<SystemQuestionData>() {
            @Override
            public void onResult(final SystemQuestionData question) {
                // The delete sends the subject, plus the question's t as qTagId, with the question
                // id in the path.
                DeleteSystemQuestionInput deleteSystemQuestionInput = new DeleteSystemQuestionInput();
                deleteSystemQuestionInput.subjectId = subjectData.subject_id;
                deleteSystemQuestionInput.qTagId = question.t;
                ApiClient.getService().deleteCustomQuestion(String.valueOf(question.id), deleteSystemQuestionInput.toParams())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new ApiSubscriber<BaseOutput>() {
                            @Override
                            public void onNext(BaseOutput output) {
                                // The question leaves the list only on retcode 0. Other retcodes
                                // are silent, and errors show a service toast.
                                if (output.retcode == 0) {
                                    ToastHelper.showToast(getActivity(), R.string.delete_success);
                                    adapter.removeQuestion(question);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                ToastHelper.showToast(getActivity(), R.string.error_service);
                            }
                        });
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires a serializable subjectData argument.
        subjectData = (SubjectData) getArguments().getSerializable("subjectData");
        timeFilter = new TimeFilterState();
        timeFilter.setType(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_question_filter:
                showQuestionFilter();
                break;
            case R.id.fl_time_filter:
                showTimeFilter();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the same layout as the custom list and is inflated with no parent.
        View view = inflater.inflate(R.layout.fragment_wrong_book, null);
        listView = view.findViewById(R.id.question_list);
        // BOTH turns on pull down and pull up, handled by the two OnRefreshListener2 methods.
        listView.setMode(PullToRefreshListView.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        questionFilterView = view.findViewById(R.id.tv_question_filter);
        timeFilterView = view.findViewById(R.id.tv_time_filter);

        view.findViewById(R.id.fl_question_filter).setOnClickListener(this);
        view.findViewById(R.id.fl_time_filter).setOnClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume, the first included, reloads from page 0 and replaces the list.
        pageIndex = 0;
        loadSystemQuestions();
    }
}
