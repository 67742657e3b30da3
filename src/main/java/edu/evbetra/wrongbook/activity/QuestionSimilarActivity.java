/*
 * Shows a list of questions similar to one the user picked, loaded from one of two services
 * depending on which input object arrived in the launching intent. onCreate reads subjectData,
 * customInput and systemInput from the intent extras, wires the adapter's two callbacks, and makes
 * the first load. onPullDownToRefresh and onPullUpToRefresh reload after setting pageNo to 1 or
 * raising it by one. Each item can be added to the wrong-question book through addSimilarQuestion,
 * or opened in LessonDetailActivity with its video URL and explanation. A server error, or an
 * empty first page, closes the screen.
 */
package edu.evbetra.wrongbook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.adapter.SimilarQuestionAdapter;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.SystemQuestionData;
import edu.evbetra.wrongbook.model.input.AddSimilarQuestionInput;
import edu.evbetra.wrongbook.model.input.GetCustomSimilarInput;
import edu.evbetra.wrongbook.model.input.GetSystemSimilarInput;
import edu.evbetra.wrongbook.model.output.CustomSimilarQuestionOutput;
import edu.evbetra.wrongbook.model.output.SystemSimilarQuestionOutput;

public class QuestionSimilarActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {

    /**
     * Read from the intent in onCreate; its subject_id goes into every add request.
     */
    public SubjectData subjectData;
    /**
     * Only one input is used per load: customInput wins when both are set, and systemInput is used
     * only when customInput is null.
     */
    GetCustomSimilarInput customInput;
    GetSystemSimilarInput systemInput;
    SimilarQuestionAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * Page counter starting at 1; a response for page 1 replaces the adapter's items, and any
     * higher page appends to them.
     */
    private int pageNo = 1;

    /**
     * Sends one request and applies the result to the adapter. Both branches handle the response
     * the same way and differ only in the service called and the list field read: result for
     * custom questions, questionlist for system questions.
     */
    private void loadSimilarQuestions() {
        showDefaultLoading();
        if (customInput != null) {
            ApiClient.getService().getCustomSimilarQuestions(customInput.toParams())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<CustomSimilarQuestionOutput>() {
                        @Override
                        public void onSuccess(CustomSimilarQuestionOutput baseOutput) {
                            dismissLoading();
                            listView.onRefreshComplete();
                            // A nonzero retcode shows the server's message and closes the screen,
                            // whatever page was being loaded.
                            if (baseOutput.retcode != 0) {
                                ToastHelper.showToast(QuestionSimilarActivity.this, baseOutput.msg);
                                finish();
                                return;
                            }
                            if (pageNo == 1) {
                                adapter.setItems(baseOutput.result);
                                // The items are set before the size check, so an empty first page
                                // clears the list and then closes the screen with a toast. An
                                // empty later page just appends nothing.
                                if (baseOutput.result.size() == 0) {
                                    ToastHelper.showToast(QuestionSimilarActivity.this, R.string.error_question_similar_empty);
                                    finish();
                                    return;
                                }
                            } else {
                                adapter.addItems(baseOutput.result);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            dismissLoading();
                            listView.onRefreshComplete();
                        }
                    });
        } else if (systemInput != null) {
            // A type of 1 is sent as "choice" and any other type as its number in text, for
            // example t == 3 becomes "3".
            String questionType = 1 ==  systemInput.t ? "choice" : ("" + systemInput.t);
            ApiClient.getService().getSystemSimilarQuestions(questionType , systemInput.toParams())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<SystemSimilarQuestionOutput>() {
                        @Override
                        public void onSuccess(SystemSimilarQuestionOutput baseOutput) {
                            dismissLoading();
                            listView.onRefreshComplete();
                            if (baseOutput.retcode != 0) {
                                ToastHelper.showToast(QuestionSimilarActivity.this, baseOutput.msg);
                                finish();
                                return;
                            }
                            if (pageNo == 1) {
                                adapter.setItems(baseOutput.questionlist);
                                if (baseOutput.questionlist.size() == 0) {
                                    ToastHelper.showToast(QuestionSimilarActivity.this, R.string.error_question_similar_empty);
                                    finish();
                                    return;
                                }
                            } else {
                                adapter.addItems(baseOutput.questionlist);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            dismissLoading();
                            listView.onRefreshComplete();
                        }
                    });
        }
    }

    /**
     * Resets to page 1 so the response replaces the list instead of appending to it.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        pageNo = 1;
        loadSimilarQuestions();
    }

    /**
     * Raises the page before loading so the response is appended; pageNo is not lowered again when
     * the request fails.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        pageNo++;
        loadSimilarQuestions();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_similar);
        listView = findViewById(R.id.similar_list);
        listView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        adapter = new SimilarQuestionAdapter<>(this);
        // Builds an AddSimilarQuestionInput from whichever item type was tapped; the response only
        // produces a toast and leaves the list unchanged.
        adapter.setOnWrongClickListener(new Callback() {
            @Override
            public void onResult(Object o) {// 错题本
                AddSimilarQuestionInput input = new AddSimilarQuestionInput();
                input.subjectId = subjectData.subject_id;
                if (o instanceof CustomSimilarQuestionOutput.CustomSimilarQuestionData) {
                    CustomSimilarQuestionOutput.CustomSimilarQuestionData data = (CustomSimilarQuestionOutput.CustomSimilarQuestionData) o;
                    input.questionId = data.id;
                    // Reverses the mapping in loadSimilarQuestions: a custom item of type
                    // "choice", in any case, is sent as "1", and any other type is sent unchanged.
                    input.questionType = "choice".equalsIgnoreCase(data.type) ? "1" : data.type;
                } else if (o instanceof SystemQuestionData) {
                    input.questionId = String.valueOf(((SystemQuestionData) o).id);
                    // System items take their type from systemInput.t, which is set because such
                    // items are only loaded when systemInput is non-null.
                    input.questionType = String.valueOf(systemInput.t);
                }
                ApiClient.getService().addSimilarQuestion(input.toParams()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new ApiSubscriber<BaseOutput>() {
                            @Override
                            public void onSuccess(BaseOutput baseOutput) {
                                if (baseOutput.retcode != 0) {
                                    ToastHelper.showToast(QuestionSimilarActivity.this, baseOutput.getMsg());
                                } else {
                                    ToastHelper.showToast(QuestionSimilarActivity.this, R.string.add_similar_question_success);
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                ToastHelper.showToast(QuestionSimilarActivity.this, R.string.add_similar_question_fail);
                            }
                        });
            }
        });
        // Opens LessonDetailActivity when the item has a video URL or an explanation, and shows a
        // toast when both are empty. Both extras are passed even if one of them is empty.
        adapter.setOnVideoClickListener(new Callback() {
            @Override
            public void onResult(Object o) {// 课程详情
                if (o instanceof CustomSimilarQuestionOutput.CustomSimilarQuestionData) {
                    CustomSimilarQuestionOutput.CustomSimilarQuestionData data = (CustomSimilarQuestionOutput.CustomSimilarQuestionData)o;
                    if (TextUtils.isEmpty(data.videourl) && TextUtils.isEmpty(data.explanation)) {
                        ToastHelper.showToast(QuestionSimilarActivity.this, R.string.error_question_no_lesson);
                        return;
                    }
                    Intent intent = new Intent(QuestionSimilarActivity.this, LessonDetailActivity.class);
                    intent.putExtra("videoUrl", data.videourl);
                    intent.putExtra("explanation", data.explanation);
                    startActivity(intent);
                } else if (o instanceof SystemQuestionData) {
                    SystemQuestionData data = (SystemQuestionData)o;
                    if (TextUtils.isEmpty(data.videourl) && TextUtils.isEmpty(data.explanation)) {
                        ToastHelper.showToast(QuestionSimilarActivity.this, R.string.error_question_no_lesson);
                        return;
                    }
                    Intent intent = new Intent(QuestionSimilarActivity.this, LessonDetailActivity.class);
                    intent.putExtra("videoUrl", data.videourl);
                    intent.putExtra("explanation", data.explanation);
                    startActivity(intent);
                }
            }
        });
        listView.setAdapter(adapter);
        // The extras are read after the adapter is attached but before the first load, which needs
        // customInput or systemInput to make a request.
        subjectData = (SubjectData) getIntent().getSerializableExtra("subjectData");
        customInput = (GetCustomSimilarInput) getIntent().getSerializableExtra("customInput");
        systemInput = (GetSystemSimilarInput) getIntent().getSerializableExtra("systemInput");
        loadSimilarQuestions();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

}
