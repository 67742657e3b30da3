/*
 * Lists system questions with a 1-based position label, formatted content and answer, and per-row
 * video and similar buttons, plus a select mode for picking several questions. Rows tag their
 * views with the question so onClick and onLongClick can recover it: in select mode any tap
 * toggles that question in selectedQuestions, redraws and notifies the selection listener;
 * otherwise taps go to the video or similar callbacks. A confirmed long press outside select mode
 * passes the question to the delete callback, while removing a row from the list is the separate
 * removeQuestion call.
 */
package edu.evbetra.wrongbook.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.library.update.QuestionContentFormatter;
import edu.evbetra.library.view.MessageDialog;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.SystemQuestionData;
import edu.evbetra.wrongbook.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * the adapter to display the system questions
 */
public class SystemQuestionAdapter extends BaseAdapter implements View.OnClickListener,
        View.OnLongClickListener{
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Never null; the setters copy elements in rather than keep the caller's list.
     */
    private List<SystemQuestionData> questions;

    /**
     * When true, rows show their check box, hide the action container, and any tap toggles
     * selection.
     */
    private boolean selectMode = false;
    /**
     * Entries are matched by id, not by object, so a freshly loaded question with the same id
     * still shows as selected.
     */
    private List<SystemQuestionData> selectedQuestions;

    private Callback<SystemQuestionData> videoListener;
    private Callback<SystemQuestionData> similarListener;

    private Callback<SystemQuestionData> deleteListener;

    /**
     * Raw Callback that receives the toggled question on each selection change.
     */
    private Callback selectionListener;

    public SystemQuestionAdapter(Context context){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.questions = new ArrayList<>();
        this.selectedQuestions = new ArrayList<>();
    }


    /**
     * check whether the question is selected
     * @param question the question to check
     * @return true if it is selected
     */
    private boolean isSelected(SystemQuestionData question){
        // Linear scan by id; getView runs it once for each bound row.
        for(SystemQuestionData data : selectedQuestions){
            if(data.id == question.id){
                return true;
            }
        }
        return false;
    }

    /**
     * remove the selected item
     * @param question the item to remove
     */
    private void removeSelected(SystemQuestionData question){
        for(SystemQuestionData data : selectedQuestions){
            if(data.id == question.id){
                // The loop must stop right after removing: carrying on with a for-each over a list
                // just modified would throw ConcurrentModificationException. Only the first entry
                // with that id goes.
                selectedQuestions.remove(data);
                break;
            }
        }
    }


    /**
     * get the selected count of the selected questions
     */
    public int getSelectedCount(){
        return selectedQuestions.size();
    }

    public void setOnSimilarClickListener(Callback<SystemQuestionData> listener){
        this.similarListener = listener;
    }

    /**
     * Removes by equals on the object rather than by id, and leaves selectedQuestions unchanged.
     */
    public void removeQuestion(SystemQuestionData questionData){
        this.questions.remove(questionData);
        notifyDataSetChanged();
    }

    public void addQuestions(List<SystemQuestionData> questions){
        if(questions != null){
            this.questions.addAll(questions);
        }
        notifyDataSetChanged();
    }

    /**
     * selectedQuestions is not cleared here, so a selection survives leaving and re-entering
     * select mode.
     */
    public void setSelectMode(boolean mode){
        this.selectMode = mode;
        notifyDataSetChanged();
    }

    public List<SystemQuestionData> getSelectedQuestions(){
        // The live list, not a copy: a caller's changes alter which rows show as checked.
        return this.selectedQuestions;
    }


    public void setOnVideoClickListener(Callback<SystemQuestionData> listener){
        this.videoListener = listener;
    }

    public void setQuestions(List<SystemQuestionData> questions){
        this.questions.clear();
        if(questions != null){
            this.questions.addAll(questions);
        }
        notifyDataSetChanged();
    }

    public void setOnDeleteListener(Callback<SystemQuestionData> listener){
        this.deleteListener = listener;
    }

    public void setOnSelectionChangeListener(Callback listener){
        this.selectionListener = listener;
    }

    @Override
    public int getCount() {
        return questions == null ? 0 : questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The question id serves as the row id.
        return questions.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_wrong_book_system, null);
            SystemViewHolder holder = new SystemViewHolder(convertView);
            convertView.setTag(holder);
        }
        SystemViewHolder holder = (SystemViewHolder) convertView.getTag();
        SystemQuestionData question = questions.get(position);
        // Positions are 1-based: the row at position 0 is labelled with 1.
        holder.positionLabel.setText(context.getResources().getString(R.string.position_label,
                (position + 1)));
        // if the question is from the similar, it will display a similar tag
        holder.similarTag.setVisibility(question.from_type == 1 ?
                View.VISIBLE : View.GONE);
        // The similar button is shown exactly when the similar tag is hidden, so a question with
        // from_type 1 offers no similar action here.
        holder.similarAction.setVisibility(question.from_type == 1 ?
                View.GONE : View.VISIBLE);
        // Recomputed on every bind so a recycled row does not keep another question's check state.
        holder.checkBox.setSelected(isSelected(question));
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        ThreadUtils.setText(holder.questionContent, QuestionContentFormatter.formatAnswers(
                question.content, question.answer));
        holder.videoAction.setOnClickListener(this);
        holder.videoAction.setTag(question);
        holder.similarAction.setOnClickListener(this);
        holder.similarAction.setTag(question);
        holder.questionItem.setOnClickListener(this);
        holder.questionItem.setTag(question);
        holder.questionItem.setOnLongClickListener(this);
        holder.actionCheck.setOnClickListener(this);
        holder.actionCheck.setTag(question);

        // Shown only for a logged-in user outside select mode; the login state is read on each
        // bind, so a change appears at the next refresh.
        holder.actionContainer.setVisibility(WrongApplication.isLoggedIn() && !selectMode ?
                View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // In select mode every tagged view toggles selection, which keeps the video and similar
        // buttons from firing while selecting; outside select mode a tap on the check view has no
        // effect.
        if(selectMode || v.getId() == R.id.action_check){
            SystemQuestionData question = (SystemQuestionData) v.getTag();
            if(selectMode){
                if(isSelected(question)){
                    removeSelected(question);
                }else{
                    selectedQuestions.add(question);
                }
                // Redraws all rows so the toggled question's check box updates.
                notifyDataSetChanged();
                if(selectionListener != null) {
                    selectionListener.onResult(question);
                }
            }
        }else if(v.getId() == R.id.action_video){
            SystemQuestionData question = (SystemQuestionData) v.getTag();
            if(videoListener != null){
                videoListener.onResult(question);
            }
        }else if(v.getId() == R.id.action_similar){
            SystemQuestionData question = (SystemQuestionData) v.getTag();
            if(similarListener != null){
                similarListener.onResult(question);
            }
        }else if(v.getId() == R.id.item_question){
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses are ignored in select mode; the delete callback runs only after the user
        // confirms, and the dialog is dismissed afterwards.
        if(v.getId() == R.id.item_question && !selectMode){
            final SystemQuestionData data = (SystemQuestionData) v.getTag();
            new MessageDialog.Builder(context)
                    .setMessage(R.string.question_delete_message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(deleteListener != null){
                                deleteListener.onResult(data);
                            }
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
        // False reports the long press as not consumed.
        return false;
    }

    class SystemViewHolder extends RecyclerView.ViewHolder {
        TextView positionLabel, similarTag;
        View actionContainer, videoAction, similarAction, actionCheck;
        ImageView checkBox;
        TextView questionContent;
        View questionItem;      // the whole item of the question


        public SystemViewHolder(View itemView) {
            super(itemView);

            positionLabel = itemView.findViewById(R.id.position);
            similarTag = itemView.findViewById(R.id.similar_tag);
            actionCheck = itemView.findViewById(R.id.action_check);
            checkBox = itemView.findViewById(R.id.check);
            questionContent = itemView.findViewById(R.id.question_content);
            actionContainer = itemView.findViewById(R.id.action_container);
            videoAction = itemView.findViewById(R.id.action_video);
            similarAction = itemView.findViewById(R.id.action_similar);
            questionItem = itemView.findViewById(R.id.item_question);
        }
    }
}
