/*
 * Shows one subject's user-added wrong questions in a pull-to-refresh list, filtered by question
 * type and time range, and lets the user delete them or open similar questions. Where data comes
 * from depends on login: signed-out users read and delete rows through the app's content provider
 * in pages of ten, and signed-in users call the API. The 1-based pageIndex is shared by both
 * paths. Pull down, filter changes and onResume reset it to 1 and replace the list, while pull up
 * advances it and appends. Lifecycle order matters: onAttach reads the subject and default time
 * filter, onCreateView wires the views, and onActivityCreated builds the adapter and loads the
 * type list before onResume does the first load.
 */
package edu.evbetra.wrongbook.account;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import edu.evbetra.wrongbook.activity.QuestionSimilarActivity;
import edu.evbetra.wrongbook.adapter.WrongQuestionAdapter;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseFragment;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.QuestionTypeData;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.input.DeleteQuestionInput;
import edu.evbetra.wrongbook.model.input.GetCustomSimilarInput;
import edu.evbetra.wrongbook.model.input.GetQuestionsInput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput.QuestionData;
import edu.evbetra.wrongbook.widget.OptionPopupWindow;
import edu.evbetra.wrongbook.widget.timefilter.TimeFilterDialog;
import edu.evbetra.wrongbook.widget.timefilter.TimeFilterState;

import java.util.ArrayList;
import java.util.List;

public class CustomQuestionFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2 {
    /**
     * Read from the fragment arguments in onAttach. Its subject_id scopes the local query, the
     * server request and the similar lookup.
     */
    private SubjectData subjectData;
    private PullToRefreshListView listView;
    private WrongQuestionAdapter adapter;

    private TextView questionFilterView;
    private TextView timeFilterView;
    private OptionPopupWindow<QuestionTypeData> questionFilterPopup;
    /**
     * Filled from the content provider in onActivityCreated and copied into the type popup the
     * first time it opens. The popup is built only once, so it keeps the list it saw then.
     */
    private List<QuestionTypeData> questionTypes;
    /**
     * Created in onAttach with type 1 and replaced by each dialog choice. Its start and end times
     * bound both the local query and the server request.
     */
    private TimeFilterState timeFilter;
    /**
     * Null until the user picks from the popup. The recommend entry carries id 0, which the local
     * query treats as no type filter.
     */
    private QuestionTypeData selectedQuestionType;
    /**
     * 1-based page number. It is reset to 1 before any load that should replace the list, and a
     * value above 1 makes the result append instead.
     */
    private int pageIndex = 1;

    /**
     * Only handed to the adapter in onActivityCreated, so it must be set before then to take
     * effect.
     */
    private Callback actionListener;

    /**
     * Reads every question type row from the content provider, in the order it returns them, into
     * a new list. A null or empty cursor leaves the list empty, and finally closes the cursor even
     * if building a QuestionTypeData throws.
     */
    private void loadQuestionTypes() {
        questionTypes = new ArrayList<>();
        Cursor questionTypeCursor = null;
        try {
            questionTypeCursor = getActivity().getContentResolver().query(
                    WrongUris.QuestionTypeColumns.CONTENT_URI,
                    null, null, null, null);
            if (questionTypeCursor != null && questionTypeCursor.moveToFirst()) {
                do {
                    questionTypes.add(new QuestionTypeData(questionTypeCursor));
                } while (questionTypeCursor.moveToNext());
            }
        } finally {
            if (questionTypeCursor != null) {
                questionTypeCursor.close();
            }
        }
    }

    /**
     * Rows per page in the local query only; the server request sends just the page number.
     */
    private static final int PAGE_SIZE = 10;

    private void loadQuestions() {
        Cursor cursor = null;
        try {
            // Paging is done by appending LIMIT and OFFSET to the sort order, newest first. For
            // pageIndex 3 this gives time DESC LIMIT 10 OFFSET 20, which is rows 21 to 30.
            String sortOrder = "time DESC LIMIT " + PAGE_SIZE + " OFFSET " + (pageIndex - 1) * PAGE_SIZE;
            // Filters are joined with AND onto the subject clause as literal numbers, so no
            // selection arguments are passed to the query.
            StringBuffer selectClause = new StringBuffer("subject_id = " + subjectData.subject_id);
            // A type id of 0 or below, as the recommend entry has, adds no type condition.
            if(selectedQuestionType != null && selectedQuestionType.questionTypeId > 0){
                selectClause.append(" AND question_type_id = " + selectedQuestionType.questionTypeId);
            }
            // Both time bounds are inclusive.
            if (timeFilter != null) {
                selectClause.append(" AND time >= " + timeFilter.getStartTime());
                selectClause.append(" AND time <= " + timeFilter.getEndTime());
            }
            // Runs synchronously on the calling thread. The view URI must supply the columns that
            // are read below by name.
            cursor = getActivity().getContentResolver().query(WrongUris.QuestionColumns.QUESTION_VIEW_URI, null, selectClause.toString(), null, sortOrder);
            List<QuestionData> questions = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    QuestionData questionData = new QuestionData();
                    questionData.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    questionData.question_img = cursor.getString(cursor.getColumnIndex("question_image"));
                    questionData.question_handled_img = cursor.getString(cursor.getColumnIndex("question_handle_image"));
                    questionData.answer_img = cursor.getString(cursor.getColumnIndex("answer_image"));
                    questionData.answer_text = cursor.getString(cursor.getColumnIndex("answer_text"));
                    questionData.remark_text = cursor.getString(cursor.getColumnIndex("remark_text"));
                    questionData.create_time = cursor.getLong(cursor.getColumnIndex("time"));
                    questionData.subject_id = cursor.getInt(cursor.getColumnIndex("subject_id"));
                    questionData.question_type = cursor.getInt(cursor.getColumnIndex("question_type_id"));
                    questions.add(questionData);
                } while (cursor.moveToNext());
            }
            // Page 1 replaces the adapter content, so refreshes and filter changes clear older
            // rows. Any later page appends, and an empty page appends nothing.
            if (pageIndex == 1) {
                adapter.setQuestions(questions);
            } else {
                adapter.addQuestions(questions);
            }
        } finally {
            // Posted, so the refresh header is ended on a later pass of the UI thread rather than
            // inside the pull callback that started this load. Being in finally, it still runs
            // when the query throws.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Opens the time dialog primed with the current filter. A chosen state replaces the filter and
     * its label, then reloads from page 1.
     */
    private void showTimeFilter() {
        new TimeFilterDialog()
                .setContext(getActivity())
                .setOnFilterSelectedListener(timeFilterState -> {
                    CustomQuestionFragment.this.timeFilter = timeFilterState;
                    timeFilterView.setText(timeFilter.getLabel(getActivity()));
                    pageIndex = 1;
                    loadData();
                })
                .setTimeFilter(timeFilter)
                .show(getChildFragmentManager(), TimeFilterDialog.class.getSimpleName());
    }

    /**
     * The popup is built lazily on first open, with a synthetic recommend entry of id 0 ahead of
     * the loaded types, and is reused afterwards. It is placed below the status bar plus a fixed
     * dimension.
     */
    private void showQuestionFilter() {
        if (questionFilterPopup == null) {
            List<QuestionTypeData> filters = new ArrayList<>();
            filters.add(new QuestionTypeData(0, getString(R.string.recommend)));
            filters.addAll(questionTypes);
            questionFilterPopup = new OptionPopupWindow<>(getActivity(), filters,
                    new OptionPopupWindow.OptionSelectListener<QuestionTypeData>() {
                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onSelect(QuestionTypeData item) {
                            String questionType = item.questionTypeName;
                            // Choosing recommend shows the longer recommend_question label, the
                            // same text set in onActivityCreated. Any other type shows its own
                            // name.
                            if (getString(R.string.recommend).equalsIgnoreCase(questionType)) {
                                questionFilterView.setText(getString(R.string.recommend_question));
                            } else {
                                questionFilterView.setText(questionType);
                            }
                            CustomQuestionFragment.this.selectedQuestionType = item;
                            pageIndex = 1;
                            loadData();
                        }
                    });
        }
        int top = StatusBarUtils.getStatusBarHeight(getActivity()) +
                getResources().getDimensionPixelSize(R.dimen.dimen_dp_88);
        questionFilterPopup.show(top);
    }

    /**
     * Routes by login state: signed-out users read from the local provider, and signed-in users
     * request the current page from the API. Callers set pageIndex first, which decides whether
     * the result replaces or extends the list.
     */
    public void loadData() {
        if (!WrongApplication.isLoggedIn()) {
            loadQuestions();
        } else {
            GetQuestionsInput getQuestionsInput = new GetQuestionsInput();
            // With no pick yet, the request keeps the input's default question type. After a pick,
            // choosing recommend sends 0.
            if(selectedQuestionType != null){
                getQuestionsInput.questionType = selectedQuestionType.questionTypeId;
            }
            getQuestionsInput.page = pageIndex;
            getQuestionsInput.subjectId = subjectData.subject_id;
            getQuestionsInput.startTime = timeFilter.getStartTime();
            getQuestionsInput.endTime = timeFilter.getEndTime();
            // The request runs on the io scheduler and its callbacks on the main thread, so the
            // list and adapter are touched only on the UI thread.
            ApiClient.getService().getCustomQuestions(getQuestionsInput.toParams())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<CustomQuestionOutput>() {
                        @Override
                        public void onNext(CustomQuestionOutput output) {
                            // The refresh indicator is ended whether or not retcode is 0. A
                            // non-zero retcode leaves the list as it was and steps a later page
                            // back, so the next pull up asks for it again.
                            listView.onRefreshComplete();
                            if (output.retcode == 0) {
                                if (pageIndex == 1) {
                                    adapter.setQuestions(output.data);
                                } else {
                                    adapter.addQuestions(output.data);
                                }
                            } else if (pageIndex > 1) {
                                pageIndex--;
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the list stays as it was. Stepping back only above page 1
                            // keeps pageIndex at least 1.
                            listView.onRefreshComplete();
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                        }
                    });
        }
    }

    // pull down: reload from the first page
    @Override
    public void onPullDownToRefresh(PullToRefreshBase base) {
        pageIndex = 1;
        loadData();
    }

    public void setActionListener(Callback actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Null-guarded so the host can call it before the adapter exists; in that case the toggle is
     * dropped.
     */
    public void setDeleteMode(boolean checked) {
        if (adapter != null) {
            adapter.setSelectMode(checked);
        }
    }

    /**
     * Unlike setDeleteMode, this reads the adapter without a check, so it needs onActivityCreated
     * to have run. getSelectedQuestions below has the same need.
     */
    public int getSelectedCount() {
        return adapter.getSelectedCount();
    }

    // pull up: load the next page
    @Override
    public void onPullUpToRefresh(PullToRefreshBase base) {
        // Advances before loading. If that page fails, loadData steps pageIndex back; if it comes
        // back empty, pageIndex stays advanced.
        pageIndex++;
        loadData();
    }

    public List<QuestionData> getSelectedQuestions() {
        return adapter.getSelectedQuestions();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        questionFilterView.setText(getString(R.string.recommend_question));
        timeFilterView.setText(timeFilter.getLabel(getActivity()));
        // The adapter needs subjectData, so it is built here, after onAttach, and its listeners
        // are attached before it goes on the list.
        adapter = new WrongQuestionAdapter(getActivity(), subjectData);
        adapter.setOnSelectionChangeListener(actionListener);
        adapter.setOnSimilarClickListener(new Callback<QuestionData>() {
            @Override
            public void onResult(QuestionData item) {
                // Similar lookup is refused with a toast when isSystemOrProfile is true for the
                // subject, before any input is built.
                if (subjectData.isSystemOrProfile()) {
                    ToastHelper.showToast(getActivity(), R.string.error_custom_subject_no_similar);
                    return;
                }
                GetCustomSimilarInput getCustomSimilarInput = new GetCustomSimilarInput();
                // Uses the first image of the question, so the question must have at least one
                // image.
                getCustomSimilarInput.url = item.getImageList().get(0);
                getCustomSimilarInput.subject_id = subjectData.subject_id;
                getCustomSimilarInput.question_type = item.question_type;

                Intent i = new Intent(getActivity(), QuestionSimilarActivity.class);
                i.putExtra("customInput", getCustomSimilarInput);
                i.putExtra("subjectData", subjectData);
                startActivity(i);
            }
        });
        adapter.setOnDeleteListener(new Callback<QuestionData>() {
            @Override
            public void onResult(final QuestionData question) {
                // Deletion follows the same login split as loading.
                if (WrongApplication.isLoggedIn()) {
                    DeleteQuestionInput deleteQuestionInput = new DeleteQuestionInput();
                    ApiClient.getService().deleteQuestion(String.valueOf(question.id), deleteQuestionInput.toParams())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new ApiSubscriber<BaseOutput>() {
                                @Override
                                public void onNext(BaseOutput output) {
                                    // The row leaves the list only when the server reports retcode
                                    // 0. Another retcode shows nothing, and an error shows a
                                    // service toast.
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
                } else {
                    // When signed out, the row is deleted by _id through the provider and removed
                    // from the list straight away, whatever the delete count.
                    getActivity().getContentResolver().delete(WrongUris.QuestionColumns.CONTENT_URI,
                            "_id = ?",
                            new String[]{String.valueOf(question.id)});
                    adapter.removeQuestion(question);
                }
            }
        });
        listView.setAdapter(adapter);
        // Runs after the adapter is attached and before onResume, so the type popup has a list by
        // the time the user can open it.
        loadQuestionTypes();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires a serializable subjectData argument, which every later step reads.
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
        // Inflated without a parent, so layout parameters from the container are not applied.
        View view = inflater.inflate(R.layout.fragment_wrong_book, null);
        listView = view.findViewById(R.id.question_list);
        // BOTH enables pull down and pull up, which call this fragment's two OnRefreshListener2
        // methods.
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
        // Every resume, the first included, reloads from page 1, which replaces whatever pages
        // were loaded before.
        pageIndex = 1;
        loadData();
    }
}
