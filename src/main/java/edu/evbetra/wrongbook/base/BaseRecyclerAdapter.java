/*
 * Generic RecyclerView adapter base that keeps its items in an internal ArrayList and leaves view
 * creation and binding to subclasses. Every mutator refreshes the whole list with
 * notifyDataSetChanged instead of item-level notifications. Subclasses read context, inflater and
 * listener directly; the listener is only stored here, and calling it is up to subclasses.
 */
package edu.evbetra.wrongbook.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T, G extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<G> {

    protected Context context;
    protected LayoutInflater inflater;

    private List<T> items;
    protected OnItemClickListener<T> listener;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, not a copy, so edits through it skip notifyDataSetChanged.
     */
    public List<T> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.listener = listener;
    }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<T> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first equal element; an absent item still triggers a full refresh.
     */
    public void remove(T item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
        }
        notifyDataSetChanged();
    }

    public void replaceAll(List<T> list) {
        // Clearing before addAll means one refresh covers both steps, since only addAll notifies.
        items.clear();
        addAll(list);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }
}
