/*
 * Lets the user pick one subject and one question type for a wrong-question record, then saves
 * that record. The record's fields arrive as ContentValues in the "outputData" extra, together
 * with an Action in "action". A subject_id or question_type_id already in those values preselects
 * the matching tile. When WrongApplication reports a login, subjects are fetched, added and
 * deleted, and the question is saved, through ApiClient; otherwise the same operations go to the
 * WrongUris content provider. Question types always come from the provider, and the selected
 * fields mirror which item in each grid has its choice flag set.
 */
package edu.evbetra.wrongbook.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.library.view.MessageDialog;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.base.BaseRecyclerAdapter;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.Action;
import edu.evbetra.wrongbook.model.ChoiceData;
import edu.evbetra.wrongbook.model.QuestionTypeData;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.input.AddQuestionInput;
import edu.evbetra.wrongbook.model.input.AddSubjectInput;
import edu.evbetra.wrongbook.model.input.DeleteSubjectInput;
import edu.evbetra.wrongbook.model.input.GetCustomSubjectsInput;
import edu.evbetra.wrongbook.model.input.ModifyQuestionInput;
import edu.evbetra.wrongbook.model.output.CustomSubjectsOutput;
import edu.evbetra.wrongbook.model.output.QuestionAddOutput;
import edu.evbetra.wrongbook.model.output.SubjectAddOutput;
import edu.evbetra.wrongbook.widget.MarginItemDecoration;
import edu.evbetra.wrongbook.widget.SubjectNameDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 错题本科目选择、类型选择
 */
public class WrongSubjectActivity extends BaseActivity {
    /**
     * Grid of SubjectData; the only adapter that can show the trailing add tile, because
     * shouldShowAddTile requires SubjectData items.
     */
    private ChoiceAdapter<SubjectData> subjectAdapter;
    private ChoiceAdapter<QuestionTypeData> questionTypeAdapter;
    private RecyclerView subjectRecycler;
    private RecyclerView questionTypeRecycler;
    private TextView editButton;
    /**
     * When true, bindItemHolder shows a delete icon on each subject whose isSystemOrProfile is
     * true; the edit button toggles it and removeSubject resets it.
     */
    private boolean editMode = false;
    /**
     * Question data passed in by the caller. It is also read for the preselected ids, and on a
     * local save it is mutated with the chosen ids and written to the provider as the row itself.
     */
    private ContentValues outputValues;
    private boolean openBookOnSave;
    /**
     * Kept in step with the choice flags: set by a tap, by preselection while loading, and cleared
     * when the selected subject is deleted during an edit.
     */
    private SubjectData selectedSubject;
    private QuestionTypeData selectedQuestionType;
    /**
     * May be null if the caller sent no action; submitQuestion then takes the add branch.
     */
    private Action action;

    /**
     * Binds ChoiceData items as selectable tiles and may append one add tile after them. Positions
     * 0 to n-1 map to items, and position n, equal to the wrapped item count, is the tile.
     */
    public class ChoiceAdapter<T extends ChoiceData> extends BaseRecyclerAdapter {
        /**
         * View type returned for the add tile position; createItemHolder checks it to inflate the
         * add layout.
         */
        private final int addTileType = 0xde;

        public ChoiceAdapter(Context context) {
            super(context);
        }

        /**
         * Returns true only when the list holds at least one SubjectData and fewer than 6 of them
         * report isSystemOrProfile, so an empty list or a question type list never gets the tile.
         * Example: 5 such subjects give a count of 5 and the tile shows; a sixth one hides it.
         */
        private boolean shouldShowAddTile() {
            boolean hasSubject = false;
            int count = 0;
            for (Object item : getItems()) {
                ChoiceData choiceData = (ChoiceData) item;
                if (choiceData instanceof SubjectData) {
                    hasSubject = true;
                    if (((SubjectData) choiceData).isSystemOrProfile()) {
                        count++;
                    }
                }
            }
            return hasSubject && count < 6;
        }

        @Override
        public int getItemCount() {
            // Counts the add tile as one extra row; with 4 subjects and the tile shown this
            // returns 5.
            return super.getItemCount() + (shouldShowAddTile() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // The first position past the real items is the add tile; every other position defers
            // to the base type.
            return position == super.getItemCount() ? addTileType : super.getItemViewType(position);
        }

        /**
         * Shared by all item tiles. The tapped view's tag holds the ChoiceData set in
         * bindItemHolder, so the listener receives the data object rather than the view.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(view.getTag());
                }
            }
        };

        public void bindItemHolder(SubjectViewHolder holder, int position) {
            // The add tile only gets a click handler on its itemLayout; no item is read for it,
            // since its position has no backing item.
            if (getItemViewType(position) == addTileType) {
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSubjectNameDialog();
                    }
                });
            } else {
                ChoiceData choiceData = (ChoiceData) getItem(position);
                // Both the container and the label take their selected state from the item's
                // choice flag, so a notifyDataSetChanged after changing flags redraws the
                // selection.
                holder.itemLayout.setSelected(choiceData.isChoice());
                holder.nameView.setSelected(choiceData.isChoice());
                holder.nameView.setText(choiceData.toString());
                holder.nameView.setOnClickListener(itemClickListener);
                // The tag is what itemClickListener forwards, so it is set on every bind because
                // RecyclerView reuses holders for other items.
                holder.nameView.setTag(choiceData);
                // Hidden by default so a reused holder never keeps a delete icon from a previous
                // item.
                holder.deleteView.setVisibility(View.GONE);
                if (choiceData instanceof SubjectData) {
                    if (((SubjectData) choiceData).isSystemOrProfile() && editMode) {
                        holder.deleteView.setVisibility(View.VISIBLE);
                        holder.deleteView.setTag(choiceData);
                        // The activity's onClick handles R.id.delete and reads the subject back
                        // from this tag.
                        holder.deleteView.setOnClickListener(WrongSubjectActivity.this);
                    }
                }
            }
        }


        public SubjectViewHolder createItemHolder(ViewGroup parent, int type) {
            View itemView;
            if (type == addTileType) {
                itemView = inflater.inflate(R.layout.item_wrong_subject_new, null);
            } else {
                itemView = inflater.inflate(R.layout.item_wrong_subject, null);
            }
            return new SubjectViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((SubjectViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }


    /**
     * Caches a tile's label, delete icon and container. The add tile layout is inflated into this
     * same holder type, and bindItemHolder only touches itemLayout for it.
     */
    class SubjectViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView deleteView;
        private View itemLayout;

        public SubjectViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            deleteView = view.findViewById(R.id.delete);
            itemLayout = view.findViewById(R.id.item_subject);
        }
    }

    /**
     * Fetches the subject list from the server while a loading indicator shows. The request runs
     * on the io scheduler and the result is handled on the main thread, so the adapter and views
     * are only touched there.
     */
    private void loadSubjects() {
        showDefaultLoading();
        GetCustomSubjectsInput subjectsInput = new GetCustomSubjectsInput();
        ApiClient.getService().getCustomSubjects(subjectsInput.toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<CustomSubjectsOutput>() {
                    @Override
                    public void onSuccess(CustomSubjectsOutput output) {
                        dismissLoading();
                        // A non-zero retcode leaves the grid unchanged with no message.
                        if (output.retcode == 0) {
                            List<SubjectData> subjectDataList = new ArrayList<>();
                            subjectDataList.addAll(output.getSubjects());
                            // Sorts ascending by subject_id, with a null entry placed first.
                            // Example: ids 5, 2, 9 end up as 2, 5, 9.
                            Collections.sort(subjectDataList, new Comparator<SubjectData>() {
                                @Override
                                public int compare(SubjectData t, SubjectData t2) {
                                    return t == null ? -1 : t2 == null ? 1 : t.subject_id < t2.subject_id ? -1 : 1;
                                }
                            });

                            // The id comes from the caller's values; without one nothing is
                            // preselected. A match sets both selectedSubject and the item's choice
                            // flag.
                            Integer selectedSubjectId = outputValues.getAsInteger("subject_id");
                            for (SubjectData subjectData : subjectDataList) {
                                if (selectedSubjectId != null && subjectData.subject_id == selectedSubjectId) {
                                    selectedSubject = subjectData;
                                    subjectData.setChoice(true);
                                }
                            }

                            // Appended to whatever the adapter already holds, not replacing it.
                            subjectAdapter.addAll(subjectDataList);
                            // Run after the list is filled, since the button's visibility depends
                            // on the loaded items.
                            updateEditButtonVisibility();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissLoading();
                    }

                });
    }

    /**
     * Deletes a subject through the API when logged in, or from the provider otherwise. The tile
     * is dropped through removeSubject only after the deletion succeeds.
     */
    private void deleteSubject(final SubjectData subjectData) {
        if (WrongApplication.isLoggedIn()) {
            showDefaultLoading();
            DeleteSubjectInput deleteSubjectInput = new DeleteSubjectInput();
            deleteSubjectInput.subjectId = subjectData.subject_id;
            // The request carries only the subject id.
            ApiClient.getService().deleteQuestions(deleteSubjectInput.toParams())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<BaseOutput>() {
                        @Override
                        public void onSuccess(BaseOutput output) {
                            dismissLoading();
                            // A server refusal shows its message and keeps the tile.
                            if (output.retcode != 0) {
                                ToastHelper.showToast(WrongSubjectActivity.this, output.msg);
                            } else {
                                removeSubject(subjectData);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            dismissLoading();
                        }
                    });
        } else {
            // Locally, the questions under the subject are deleted first, then the subject row.
            // The tile is removed only if at least one subject row was deleted; the count from the
            // question deletion is not checked.
            getContentResolver().delete(WrongUris.QuestionColumns.CONTENT_URI, "subject_id = " + subjectData.subject_id, null);
            if (getContentResolver().delete(WrongUris.SubjectColumns.CONTENT_URI, "subject_id = " + subjectData.subject_id, null) > 0) {
                removeSubject(subjectData);
            }
        }
    }

    /**
     * Adds a subject named in the dialog, rejecting a name that matches an existing tile ignoring
     * case, for example "Math" when "math" exists.
     */
    private void addSubject(final String name) {
        if (isSubjectNameTaken(name)) {
            ToastHelper.showToast(this, R.string.error_subject_same_name);
            return;
        }
        if (WrongApplication.isLoggedIn()) {
            addSubjectRemote(name);
        } else {
            // The local id is the current millisecond time cast to int, which keeps only its low
            // 32 bits and so can be negative. The same id goes into the row and into the new tile.
            int subjectId = (int) System.currentTimeMillis();
            ContentValues contentValues = new ContentValues();
            contentValues.put("subject_id", subjectId);
            contentValues.put("name", name);
            contentValues.put("is_profile", 1);
            Uri result = getContentResolver().insert(WrongUris.SubjectColumns.CONTENT_URI, contentValues);
            // The tile is added only when the provider returns a row uri; the edit button is
            // refreshed either way.
            if (result != null) {
                subjectAdapter.add(new SubjectData(subjectId, name, 1, 0));
            }
            updateEditButtonVisibility();
        }
    }

    /**
     * Reads every subject row from the provider, marks the one whose id matches the caller's
     * subject_id, and replaces the adapter contents.
     */
    private void loadSubjectsLocal() {
        List<SubjectData> subjectDataList = new ArrayList<>();
        Cursor cursor = null;
        Integer selectedSubjectId = outputValues.getAsInteger("subject_id");
        try {
            cursor = getContentResolver().query(WrongUris.SubjectColumns.CONTENT_URI, null, null, null, null);
            // A null cursor or an empty table leaves the list empty, which clears the grid and
            // hides the edit button.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SubjectData subjectData = new SubjectData(cursor, false);
                    if (selectedSubjectId != null && subjectData.subject_id == selectedSubjectId) {
                        selectedSubject = subjectData;
                        subjectData.setChoice(true);
                    }
                    subjectDataList.add(subjectData);
                } while (cursor.moveToNext());

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        subjectAdapter.replaceAll(subjectDataList);
        updateEditButtonVisibility();
    }

    /**
     * Leaves edit mode before removing, so the remaining subjects lose their delete icons on the
     * refresh that follows.
     */
    private void removeSubject(SubjectData subjectData) {
        editMode = false;
        editButton.setText(R.string.edit);
        // When editing a question whose own subject is deleted, the screen falls back to adding.
        // The action becomes ADD, the selection is cleared, and a RESULT_CANCELED carrying the new
        // action is set, so the caller gets it even if the user backs out.
        if (action == Action.EDIT) {
            if (selectedSubject != null && subjectData.subject_id == selectedSubject.subject_id) {
                action = Action.ADD;
                selectedSubject = null;
                Intent intent = new Intent();
                intent.putExtra("action", action);
                setResult(RESULT_CANCELED, intent);
            }
        }
        subjectAdapter.remove(subjectData);
        // The edit button goes once no deletable subject is left.
        updateEditButtonVisibility();
        // A full refresh is used because removing a subject can also make the add tile reappear.
        subjectAdapter.notifyDataSetChanged();
    }

    /**
     * Compares against every adapter item ignoring case; the cast assumes the subject adapter
     * holds only SubjectData.
     */
    private boolean isSubjectNameTaken(String name) {
        for (Object item : subjectAdapter.getItems()) {
            SubjectData subjectData = (SubjectData) item;
            if (subjectData.subject_name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the subject on the server and adds a tile with the id the server returns. On a
     * non-zero retcode its message is shown and nothing is added.
     */
    private void addSubjectRemote(final String name) {
        showDefaultLoading();
        AddSubjectInput addSubjectInput = new AddSubjectInput();
        addSubjectInput.name = name;
        ApiClient.getService().addSubject(addSubjectInput.toParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<SubjectAddOutput>() {
                    @Override
                    public void onSuccess(SubjectAddOutput output) {
                        dismissLoading();
                        if (output.retcode != 0) {
                            ToastHelper.showToast(WrongSubjectActivity.this, output.getMsg());
                        } else {
                            subjectAdapter.add(new SubjectData(output.subject_id, name, 1, 0));
                            updateEditButtonVisibility();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        dismissLoading();
                    }

                });
    }

    /**
     * Shows the edit button only when some subject reports isSystemOrProfile, since only those
     * subjects get delete icons; with no subjects it is hidden.
     */
    private void updateEditButtonVisibility() {
        boolean hasSystemOrProfile = false;
        for (Object item : subjectAdapter.getItems()) {
            SubjectData subjectData = (SubjectData) item;
            if (subjectData.isSystemOrProfile()) {
                hasSystemOrProfile = true;
                break;
            }
        }
        editButton.setVisibility(hasSystemOrProfile ? View.VISIBLE : View.GONE);
    }

    /**
     * Always loads types from the provider, whether or not the user is logged in, and preselects
     * the one matching the caller's question_type_id.
     */
    private void loadQuestionTypes() {
        List<QuestionTypeData> questionTypeDataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            Integer selectedQuestionTypeId = outputValues.getAsInteger("question_type_id");
            cursor = getContentResolver().query(WrongUris.QuestionTypeColumns.CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    QuestionTypeData questionTypeData = new QuestionTypeData(cursor);
                    if (selectedQuestionTypeId != null && questionTypeData.questionTypeId == selectedQuestionTypeId) {
                        questionTypeData.setChoice(true);
                        selectedQuestionType = questionTypeData;
                    }
                    questionTypeDataList.add(questionTypeData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The type grid never shows an add tile, because it holds no SubjectData.
        questionTypeAdapter.replaceAll(questionTypeDataList);
    }

    private void showSubjectNameDialog() {
        SubjectNameDialog dialog = new SubjectNameDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCallback(new Callback<String>() {
            @Override
            public void onResult(String targetSubject) {
                addSubject(targetSubject);
            }
        });
        dialog.show();
    }

    /**
     * Both a subject and a question type must be chosen before anything is saved; if either is
     * missing, a toast is the only effect.
     */
    private void saveWrongBook() {
        if (selectedSubject == null) {
            ToastHelper.showToast(this, R.string.error_subject_empty);
            return;
        }

        if (selectedQuestionType == null) {
            ToastHelper.showToast(this, R.string.error_question_type_empty);
            return;
        }

        if (WrongApplication.isLoggedIn()) {
            submitQuestion();

        } else {
            // The chosen ids and status 1 are written into the caller's values, which then become
            // the stored question row.
            outputValues.put("subject_id", selectedSubject.subject_id);
            outputValues.put("question_type_id", selectedQuestionType.questionTypeId);
            outputValues.put("status", 1);
            boolean result = false;
            if (action == Action.EDIT) {
                // An edit requires an _id in the values, since it is unboxed to an int to pick the
                // row to update.
                int id = outputValues.getAsInteger("_id");
                result = getContentResolver().update(WrongUris.QuestionColumns.CONTENT_URI, outputValues, "_id =?", new String[]{String.valueOf(id)}) > 0;
            } else {
                // Only an insert adds the current time to the values.
                outputValues.put("time", System.currentTimeMillis());
                result = getContentResolver().insert(WrongUris.QuestionColumns.CONTENT_URI, outputValues) != null;
            }
            // On success the screen closes with RESULT_OK; a failed write keeps it open with an
            // error toast.
            if (result) {
                ToastHelper.showToast(this, R.string.wrong_book_save_success);
                if (openBookOnSave) {
                    Intent intent = new Intent(this, WrongBookActivity.class);
                    intent.putExtra("subjectData", selectedSubject);
                    startActivity(intent);
                }
                setResult(RESULT_OK);
                finish();
            } else {
                ToastHelper.showToast(this, R.string.wrong_book_save_fail);
            }
        }
    }

    /**
     * Sends the question to the server. Any action other than EDIT goes to addQuestion, while EDIT
     * goes to addSimilarQuestion with the question's _id; both copy the same image and text fields
     * from outputValues.
     */
    private void submitQuestion() {
        showDefaultLoading();
        if (action == null || action != Action.EDIT) {
            AddQuestionInput questionInput = new AddQuestionInput();
            questionInput.subjectId = selectedSubject.subject_id;
            questionInput.questionType = selectedQuestionType.questionTypeId;
            questionInput.questionImg = outputValues.getAsString("question_image");
            questionInput.questionHandledImg = outputValues.getAsString("question_handle_image");
            questionInput.remarkText = outputValues.getAsString("remark_text");
            questionInput.answerImg = outputValues.getAsString("answer_image");
            questionInput.answerText = outputValues.getAsString("answer_text");
            ApiClient.getService().addQuestion(questionInput.toParams())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<QuestionAddOutput>() {
                        @Override
                        public void onSuccess(QuestionAddOutput output) {
                            dismissLoading();
                            // A non-zero retcode only dismisses the loading indicator and keeps
                            // the screen open without a message.
                            if (output.retcode == 0) {
                                ToastHelper.showToast(WrongSubjectActivity.this, R.string.wrong_book_save_success);
                                // Only an explicit ADD opens WrongBookActivity for the chosen
                                // subject; a null action saves without opening it.
                                if (action == Action.ADD) {
                                    Intent intent = new Intent(WrongSubjectActivity.this, WrongBookActivity.class);
                                    intent.putExtra("subjectData", selectedSubject);
                                    startActivity(intent);
                                }
                                setResult(RESULT_OK);
                                finish();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            dismissLoading();
                        }

                    });
        } else {
            ModifyQuestionInput modifyQuestionInput = new ModifyQuestionInput();
            modifyQuestionInput.subjectId = selectedSubject.subject_id;
            modifyQuestionInput.questionType = selectedQuestionType.questionTypeId;
            // The _id from the caller's values identifies the question being modified.
            modifyQuestionInput.questionId = outputValues.getAsInteger("_id");
            modifyQuestionInput.questionImg = outputValues.getAsString("question_image");
            modifyQuestionInput.questionHandledImg = outputValues.getAsString("question_handle_image");
            modifyQuestionInput.remarkText = outputValues.getAsString("remark_text");
            modifyQuestionInput.answerImg = outputValues.getAsString("answer_image");
            modifyQuestionInput.answerText = outputValues.getAsString("answer_text");
            ApiClient.getService().addSimilarQuestion(modifyQuestionInput.toParams())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<QuestionAddOutput>() {
                        @Override
                        public void onSuccess(QuestionAddOutput output) {
                            dismissLoading();
                            if (output.retcode == 0) {
                                ToastHelper.showToast(WrongSubjectActivity.this, R.string.wrong_book_save_success);
                                if (openBookOnSave) {
                                    Intent intent = new Intent(WrongSubjectActivity.this, WrongBookActivity.class);
                                    intent.putExtra("subjectData", selectedSubject);
                                    startActivity(intent);
                                }
                                setResult(RESULT_OK);
                                finish();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            dismissLoading();
                        }

                    });
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the edit toggle, the save button and the delete icons set up in bindItemHolder;
        // other ids go to the base class.
        switch (view.getId()) {
            case R.id.action_edit:
                editMode = !editMode;
                editButton.setText(editMode ? R.string.done : R.string.edit);
                // Rebinding all tiles shows or hides the delete icons for the new mode.
                subjectAdapter.notifyDataSetChanged();
                break;
            case R.id.action_save:
                saveWrongBook();
                break;
            case R.id.delete:
                // The icon's tag is the subject set in bindItemHolder; deletion starts only after
                // the user confirms in the dialog.
                final SubjectData subjectData = (SubjectData) view.getTag();
                MessageDialog.Builder builder = new MessageDialog.Builder(this);
                builder.setMessage(getString(R.string.delete_subject_message, subjectData.subject_name));
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteSubject(subjectData);
                    }
                });
                builder.create().show();
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * Builds two three-column grids and wires single-choice selection, then reads the caller's
     * extras. It then loads subjects from the server or the provider depending on login, and
     * question types from the provider.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_subject);
        subjectRecycler = findViewById(R.id.subject_recycler);
        subjectRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        subjectRecycler.addItemDecoration(new MarginItemDecoration(this));
        subjectAdapter = new ChoiceAdapter<>(this);
        subjectRecycler.setAdapter(subjectAdapter);
        subjectAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<SubjectData>() {
            @Override
            public void onItemClick(SubjectData object) {
                // Clearing every flag before setting the tapped one keeps exactly one subject
                // chosen.
                for (Object item : subjectAdapter.getItems()) {
                    SubjectData subjectData = (SubjectData) item;
                    subjectData.setChoice(false);
                }
                selectedSubject = object;
                selectedSubject.setChoice(true);
                subjectAdapter.notifyDataSetChanged();
            }
        });

        questionTypeRecycler = findViewById(R.id.question_type_recycler);
        questionTypeRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        questionTypeRecycler.addItemDecoration(new MarginItemDecoration(this));
        questionTypeAdapter = new ChoiceAdapter<>(this);
        questionTypeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<QuestionTypeData>() {
            @Override
            public void onItemClick(QuestionTypeData object) {
                for (Object item : questionTypeAdapter.getItems()) {
                    QuestionTypeData questionTypeData = (QuestionTypeData) item;
                    questionTypeData.setChoice(false);
                }
                selectedQuestionType = object;
                selectedQuestionType.setChoice(true);
                questionTypeAdapter.notifyDataSetChanged();
            }
        });
        questionTypeRecycler.setAdapter(questionTypeAdapter);
        editButton = findViewById(R.id.action_edit);
        editButton.setOnClickListener(this);
        findViewById(R.id.action_save).setOnClickListener(this);
        // The load calls below read these values, so a missing extra ends the screen before any
        // loading starts.
        outputValues = getIntent().getParcelableExtra("outputData");
        action = (Action) getIntent().getSerializableExtra("action");
        // As on the server, a new question opens its subject's notebook once saved.
        openBookOnSave = action == Action.ADD;
        if (outputValues == null) {
            ToastHelper.showToast(this, R.string.error_image_empty);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (WrongApplication.isLoggedIn()) {
            loadSubjects();
        } else {
            loadSubjectsLocal();
        }
        // Question types load after subjects; when logged in, the subject request may still be
        // running at this point, since it is asynchronous.
        loadQuestionTypes();
    }
}
