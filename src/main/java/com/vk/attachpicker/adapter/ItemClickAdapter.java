/*
 * Base RecyclerView adapter that turns a tap on any row into a single int callback carrying the
 * row's adapter position. Subclasses opt in by passing each new holder through withClickListener.
 * The listener can be given in the constructor or replaced later with setListener.
 */
package com.vk.attachpicker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.attachpicker.widget.IntListener;
import com.vk.lists.RetryListener;

public abstract class ItemClickAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements RetryListener {
    private IntListener listener;

    protected ItemClickAdapter() {
    }

    protected ItemClickAdapter(IntListener listener) {
        this.listener = listener;
    }

    protected final VH withClickListener(final VH holder) {
        // The position is read when the tap happens, not when the holder is bound, so it follows
        // later inserts and moves. The listener field is also read at tap time: holders created
        // before setListener still report to the new listener, and a null listener makes taps do
        // nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    //noinspection ConstantConditions
                    listener.onIndexSelected(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public final void onRetry() {

    }

    public final void setListener(IntListener listener) {
        this.listener = listener;
    }
}
