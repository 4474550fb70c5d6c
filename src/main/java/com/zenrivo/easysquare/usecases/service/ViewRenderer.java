/*
 * Base class for the per-type renderers that StaggeredServiceAdapter calls: createViewHolder
 * inflates a holder for the type and bindView fills it from the model. The adapter casts its
 * holders and models unchecked, so M and VH must match the type the renderer is registered under.
 */
package com.zenrivo.easysquare.usecases.service;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one type of ItemModel in the StaggeredServiceAdapter.
 */
public abstract class ViewRenderer<M extends ItemModel, VH extends RecyclerView.ViewHolder> {

    /**
     * The adapter's registration key, returned unchanged from getType.
     */
    private final int type;
    protected final StaggeredServicesActivity context;

    protected ViewRenderer(int type, StaggeredServicesActivity context) {
        this.type = type;
        this.context = context;
    }

    public int getType() {
        return type;
    }

    public abstract void bindView(@NonNull M model, @NonNull VH holder);

    @NonNull
    public abstract VH createViewHolder(@NonNull ViewGroup parent);
}
