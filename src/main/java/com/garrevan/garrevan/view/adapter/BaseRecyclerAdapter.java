/*
 * Gives RecyclerView a list-backed adapter. The item count is dataList's size, and each create and
 * bind call is forwarded to an abstract hook along with the item at that position.
 */
package com.garrevan.garrevan.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over dataList; subclasses create and bind holders per item.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Any change must be followed by a notify call, since getItemCount and binding read this list
     * directly.
     */
    protected List<T> dataList = new ArrayList<>();

    public abstract RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType);

    public abstract void onBindHolder(RecyclerView.ViewHolder holder, int position, T item);

    public abstract void onBindHolderPayloads(RecyclerView.ViewHolder holder, int position, T item, List<Object> payloads);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindHolder(holder, position, dataList.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView binds through this overload, passing an empty list for a full bind, and
        // this override does not call the two-argument version. So onBindHolderPayloads must
        // handle empty payloads itself, for example by calling onBindHolder.
        onBindHolderPayloads(holder, position, dataList.get(position), payloads);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
