/*
 * Base RecyclerView adapter that keeps its own item list, inflates each row from the layout a
 * subclass names, and passes the inflated view to the subclass to wrap in its ViewHolder. Binding
 * is left to subclasses.
 */
package edu.evbetra.library.adapter;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The constructor and replaceItems copy element references into this list, so later changes to
     * the caller's collection are not seen here. A null collection leaves the list empty.
     */
    protected List<T> items = new ArrayList<>();

    public BaseListAdapter(Collection<T> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * 创建ViewHolder
     */
    protected abstract VH createViewHolder(View itemView);

    public void replaceItems(Collection<T> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        // This is a full refresh, because the old and new contents are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Parent is still passed
        // so the layout root's params are resolved.
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false));
    }
}
