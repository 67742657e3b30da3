/*
 * Backs a list of similar questions: it keeps its own copy of the items, inflates one row per item
 * with a reused view holder, and shows each item's similar text. Each row's video and wrong-book
 * buttons carry their item as the view tag and send taps to this adapter's onClick, which picks
 * the button by view id and hands the item to the Callback registered for it.
 */
package edu.evbetra.wrongbook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.SimilarData;
import edu.evbetra.wrongbook.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * the adapter to display the similar questions with their video and wrong book actions
 */
public class SimilarQuestionAdapter <T extends SimilarData> extends BaseAdapter implements View.OnClickListener {
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Never null; setItems and addItems copy elements in, so later changes to a caller's list do
     * not reach the adapter.
     */
    private List<T> items;

    private Callback<T> videoListener;
    private Callback<T> wrongListener;

    public SimilarQuestionAdapter(Context context){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
    }

    public void setOnWrongClickListener(Callback<T> wrongListener){
        this.wrongListener = wrongListener;
    }

    /**
     * Appends after the current items; null adds nothing but still refreshes the list.
     */
    public void addItems(List<T> items){
        if(items != null){
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setOnVideoClickListener(Callback<T> videoListener){
        this.videoListener = videoListener;
    }

    /**
     * Replaces every item; null leaves the list empty.
     */
    public void setItems(List<T> items){
        this.items.clear();
        if(items != null){
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; the holder is kept in the
        // view's tag so recycled rows skip the findViewById lookups.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_question_similar, null);
            SimilarViewHolder holder = new SimilarViewHolder(convertView);
            convertView.setTag(holder);
        }

        SimilarViewHolder holder = (SimilarViewHolder) convertView.getTag();
        T info = items.get(position);
        ThreadUtils.setText(holder.questionContent, info.getSimilarText());
        // Listeners and tags are set again on every bind because a recycled row may have shown a
        // different item before.
        holder.videoAction.setOnClickListener(this);
        holder.videoAction.setTag(info);
        holder.wrongAction.setOnClickListener(this);
        holder.wrongAction.setTag(info);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The unchecked cast recovers the item stored in the tag by getView; a tap is ignored when
        // its listener is null.
        if(v.getId() == R.id.action_video){
            T info = (T) v.getTag();
            if(videoListener != null){
                videoListener.onResult(info);
            }
        }else if(v.getId() == R.id.action_wrong){
            T info = (T) v.getTag();
            if(wrongListener != null){
                wrongListener.onResult(info);
            }
        }
    }

    class SimilarViewHolder extends RecyclerView.ViewHolder {
        TextView questionContent;
        View videoAction, wrongAction, actionContainer;
        View questionItem;      // the whole item of the question

        public SimilarViewHolder(View itemView) {
            super(itemView);

            questionContent = itemView.findViewById(R.id.question_content);
            actionContainer = itemView.findViewById(R.id.action_container);
            videoAction = itemView.findViewById(R.id.action_video);
            wrongAction = itemView.findViewById(R.id.action_wrong);
            questionItem = itemView.findViewById(R.id.item_question);
        }
    }
}
