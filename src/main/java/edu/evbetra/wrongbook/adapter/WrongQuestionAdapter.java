/*
 * Lists the user's own wrong-book questions for one subject, showing a 1-based position, up to
 * three image thumbnails and a similar button per row, with a select mode for picking several
 * questions. Each row's views carry their question as a tag; onClick toggles selection in select
 * mode, otherwise opens WrongEditActivity in edit mode for a tap on the row or the check view, or
 * hands the question to the similar callback. A confirmed long press passes the question to the
 * delete callback, while removeQuestion is the separate call that drops a row.
 */
package edu.evbetra.wrongbook.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evbetra.library.view.MessageDialog;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.WrongApplication;
import edu.evbetra.wrongbook.activity.WrongEditActivity;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.Action;
import edu.evbetra.wrongbook.model.SubjectData;
import edu.evbetra.wrongbook.model.output.CustomQuestionOutput;
import edu.evbetra.wrongbook.widget.WrongImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * the adapter to display the questions that the user added
 */
public class WrongQuestionAdapter extends BaseAdapter implements View.OnClickListener,
        View.OnLongClickListener{
    private Context context;
    private List<CustomQuestionOutput.QuestionData> questions;
    /**
     * When its isSystemOrProfile is true, the row actions are hidden whatever the login state or
     * mode.
     */
    private SubjectData subject;

    private boolean selectMode = false;
    /**
     * Compared by id, so a reloaded question with the same id still shows as checked.
     */
    private List<CustomQuestionOutput.QuestionData> selectedQuestions;

    private LayoutInflater inflater;

    // the similar button click listener for the wrong question items
    private Callback<CustomQuestionOutput.QuestionData> similarListener;

    private Callback<CustomQuestionOutput.QuestionData> deleteListener;

    /**
     * Raw Callback called with the toggled question after each selection change.
     */
    private Callback selectionListener;

    public WrongQuestionAdapter(Context context, SubjectData subject){
        this.context = context;
        this.subject = subject;
        this.inflater = LayoutInflater.from(context);
        this.questions = new ArrayList<>();
        this.selectedQuestions = new ArrayList<>();
    }
    /**
     * whether the custom question item is selected
     * @param question the item to check
     * @return true if the question is selected
     */
    private boolean isSelected(CustomQuestionOutput.QuestionData question){
        // Linear scan by id, run once for each bound row in getView.
        for(CustomQuestionOutput.QuestionData data : selectedQuestions){
            if(data.id == question.id){
                return true;
            }
        }
        return false;
    }

    /**
     * remove the selected item from the list, if it is selected
     * @param question the item to remove
     */
    private void removeSelected(CustomQuestionOutput.QuestionData question){
        for(CustomQuestionOutput.QuestionData data : selectedQuestions){
            if(data.id == question.id){
                // Breaking right after the removal is required, because continuing a for-each over
                // a list just modified would throw ConcurrentModificationException.
                selectedQuestions.remove(data);
                break;
            }
        }
    }

    /**
     * get the count of the selected items
     */
    public int getSelectedCount(){
        return selectedQuestions.size();
    }

    public void setOnSimilarClickListener(Callback<CustomQuestionOutput.QuestionData> listener){
        this.similarListener = listener;
    }

    /**
     * Removes by equals on the object rather than by id, and leaves selectedQuestions unchanged.
     */
    public void removeQuestion(CustomQuestionOutput.QuestionData questionData){
        this.questions.remove(questionData);
        notifyDataSetChanged();
    }

    /**
     * Appends after the current questions; null only refreshes.
     */
    public void addQuestions(List<CustomQuestionOutput.QuestionData> questions){
        if(questions != null){
            this.questions.addAll(questions);
        }
        notifyDataSetChanged();
    }

    /**
     * The selection is kept when the mode changes, so it reappears when select mode is turned back
     * on.
     */
    public void setSelectMode(boolean mode){
        this.selectMode = mode;
        notifyDataSetChanged();
    }

    public List<CustomQuestionOutput.QuestionData> getSelectedQuestions(){
        // The live list, not a copy: a caller's changes alter which rows show as checked.
        return selectedQuestions;
    }

    public void setOnDeleteListener(Callback<CustomQuestionOutput.QuestionData> listener){
        this.deleteListener = listener;
    }

    public void setQuestions(List<CustomQuestionOutput.QuestionData> questions){
        // Replaces all questions but does not clear selectedQuestions.
        this.questions.clear();
        if(questions != null){
            this.questions.addAll(questions);
        }
        notifyDataSetChanged();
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
        return this.questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The question id serves as the row id.
        return questions.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_wrong_book_custom, null);
            WrongViewHolder holder = new WrongViewHolder(convertView);
            convertView.setTag(holder);
        }

        WrongViewHolder holder = (WrongViewHolder) convertView.getTag();
        CustomQuestionOutput.QuestionData question = this.questions.get(position);
        holder.positionLabel.setText(context.getResources()
                .getString(R.string.position_label, position + 1));
        holder.checkBox.setSelected(isSelected(question));
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // Three fixed slots show the first three image URLs in order: with two images, image1 and
        // image2 show them and image3 is hidden, and images past the third are not shown. Each
        // branch also sets visibility so a recycled row does not keep an earlier question's
        // images.
        if(question.getImages().size() > 0){
            WrongImageView.ImageInfo info = new WrongImageView.ImageInfo();
            info.url = question.getImages().get(0);
            holder.image1.setData(info);
            holder.image1.setVisibility(View.VISIBLE);
        }else{
            holder.image1.setVisibility(View.GONE);
        }
        if(question.getImages().size() > 1){
            WrongImageView.ImageInfo info = new WrongImageView.ImageInfo();
            info.url = question.getImages().get(1);
            holder.image2.setData(info);
            holder.image2.setVisibility(View.VISIBLE);
        }else{
            holder.image2.setVisibility(View.GONE);
        }
        if(question.getImages().size() > 2){
            WrongImageView.ImageInfo info = new WrongImageView.ImageInfo();
            info.url = question.getImages().get(2);
            holder.image3.setData(info);
            holder.image3.setVisibility(View.VISIBLE);
        }else{
            holder.image3.setVisibility(View.GONE);
        }
        holder.similarAction.setOnClickListener(this);
        holder.similarAction.setTag(question);
        holder.questionItem.setOnClickListener(this);
        holder.questionItem.setOnLongClickListener(this);
        holder.questionItem.setTag(question);
        holder.checkAction.setOnClickListener(this);
        holder.checkAction.setTag(question);
        // Actions need a logged-in user and no select mode; the subject check below then forces
        // them hidden for system or profile subjects, so it must run after this line.
        holder.actionContainer.setVisibility(WrongApplication.isLoggedIn() && !selectMode
                ? View.VISIBLE : View.GONE);
        if(subject.isSystemOrProfile()){
            // hide the action container for the system subject
            holder.actionContainer.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // In select mode every tap toggles selection; outside it a tap on the check view opens the
        // editor just as a tap on the row does.
        if(selectMode || v.getId() == R.id.action_check){
            CustomQuestionOutput.QuestionData question = (CustomQuestionOutput.QuestionData) v.getTag();
            if(selectMode){
                if(isSelected(question)){
                    removeSelected(question);
                }else{
                    selectedQuestions.add(question);
                }
                notifyDataSetChanged();
                if(selectionListener != null) {
                    selectionListener.onResult(question);
                }
            }else{
                // edit the question
                Intent intent = new Intent(context, WrongEditActivity.class);
                // Both edit paths build the same two extras: the question under outputData and
                // Action.EDIT under action.
                intent.putExtra("outputData", question);
                intent.putExtra("action", Action.EDIT);
                context.startActivity(intent);
            }
        }else if(v.getId() == R.id.action_similar){
            CustomQuestionOutput.QuestionData question = (CustomQuestionOutput.QuestionData) v.getTag();
            if(similarListener != null){
                similarListener.onResult(question);
            }
        }else if(v.getId() == R.id.item_question){
            CustomQuestionOutput.QuestionData question = (CustomQuestionOutput.QuestionData) v.getTag();
            // edit the question
            Intent intent = new Intent(context, WrongEditActivity.class);
            intent.putExtra("outputData", question);
            intent.putExtra("action", Action.EDIT);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only row long presses outside select mode open the delete confirmation; returning true
        // there consumes the long press, so releasing it does not also fire the row's click and
        // open the editor.
        if(v.getId() == R.id.item_question && !selectMode){
            final CustomQuestionOutput.QuestionData data = (CustomQuestionOutput.QuestionData) v.getTag();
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
            return true;
        }
        return false;
    }

    class WrongViewHolder extends RecyclerView.ViewHolder{
        TextView positionLabel;
        View checkAction;
        ImageView checkBox;
        WrongImageView image1, image2, image3;
        View actionContainer, similarAction;
        View questionItem;      // the whole item of the question

        public WrongViewHolder(View itemView) {
            super(itemView);

            positionLabel = itemView.findViewById(R.id.position);
            checkAction = itemView.findViewById(R.id.action_check);
            checkBox = itemView.findViewById(R.id.check);
            image1 = itemView.findViewById(R.id.image1);
            image2 = itemView.findViewById(R.id.image2);
            image3 = itemView.findViewById(R.id.image3);
            actionContainer = itemView.findViewById(R.id.action_container);
            similarAction = itemView.findViewById(R.id.action_similar);
            questionItem = itemView.findViewById(R.id.item_question);
        }
    }
}
