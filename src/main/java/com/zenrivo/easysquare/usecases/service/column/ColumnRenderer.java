/*
 * Draws a ColumnModel as a vertical LinearLayout of child views that it rebuilds on every bind.
 * Widget services with data get a widget tile from its own WidgetTilesViewRenderer. All other
 * services get a tile from the shared ServiceItemViewRenderer, which also tracks the expanded
 * tile. The two click listeners passed in are attached to each child as it is created.
 */
package com.zenrivo.easysquare.usecases.service.column;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.usecases.service.ViewRenderer;
import com.zenrivo.easysquare.usecases.service.item.ServiceItemHolder;
import com.zenrivo.easysquare.usecases.service.item.ServiceItemViewRenderer;
import com.zenrivo.easysquare.usecases.service.widget.WidgetTilesHolder;
import com.zenrivo.easysquare.usecases.service.widget.WidgetTilesViewRenderer;

/**
 * Draws a grid column: its service tiles stacked, widget services as widget tiles.
 */
public class ColumnRenderer extends ViewRenderer<ColumnModel, ColumnRenderer.ColumnHolder> {

    private final View.OnClickListener serviceClickListener;
    private final View.OnClickListener widgetClickListener;
    /**
     * Shared with the activity, so the expanded-tile state stays consistent across all columns.
     */
    private final ServiceItemViewRenderer itemRenderer;
    private final WidgetTilesViewRenderer widgetRenderer;

    public ColumnRenderer(int type, StaggeredServicesActivity context, View.OnClickListener serviceClickListener,
                          View.OnClickListener widgetClickListener, ServiceItemViewRenderer itemRenderer) {
        super(type, context);
        this.serviceClickListener = serviceClickListener;
        this.widgetClickListener = widgetClickListener;
        this.itemRenderer = itemRenderer;
        // Built by this class and bound directly, not registered with the adapter.
        this.widgetRenderer = new WidgetTilesViewRenderer(context);
    }

    @NonNull
    @Override
    public ColumnHolder createViewHolder(@NonNull ViewGroup parent) {
        return new ColumnHolder(LayoutInflater.from(context).inflate(R.layout.item_service_column, parent, false));
    }

    @Override
    public void bindView(@NonNull ColumnModel model, @NonNull ColumnHolder holder) {
        // A recycled holder still holds the previous column's children, so it is cleared before
        // refilling.
        holder.column.removeAllViews();
        int margin = context.getResources().getDimensionPixelSize(R.dimen.service_grid_margin);
        // Outer edges get the full margin and inner edges half. For example, with a 16 px margin
        // and three columns, the paddings are 16/8, 8/8 and 8/16, so every gap between columns
        // also adds up to 16 px.
        holder.column.setPadding(model.isFirst() ? margin : margin / 2, 0, model.isLast() ? margin : margin / 2, 0);
        for (ServiceItem item : model.getItems()) {
            // A widget service whose widget data is null falls back to the plain tile.
            if (item.isWidget() && item.getWidgetData() != null) {
                WidgetTilesHolder widgetHolder = new WidgetTilesHolder(
                        LayoutInflater.from(context).inflate(R.layout.item_widget_tiles, holder.column, false));
                widgetRenderer.bindView(item, widgetHolder);
                widgetHolder.itemView.setOnClickListener(widgetClickListener);
                holder.column.addView(widgetHolder.itemView);
            } else {
                // Each tile is inflated fresh per bind; there is no pooling of child views.
                ServiceItemHolder itemHolder = itemRenderer.createViewHolder(holder.column);
                itemRenderer.bindView(item, itemHolder);
                itemHolder.itemView.setOnClickListener(serviceClickListener);
                holder.column.addView(itemHolder.itemView);
            }
        }
    }

    public static class ColumnHolder extends RecyclerView.ViewHolder {

        final LinearLayout column;

        ColumnHolder(@NonNull View itemView) {
            super(itemView);
            // The holder expects item_service_column's root view to be a LinearLayout.
            column = (LinearLayout) itemView;
        }
    }
}
