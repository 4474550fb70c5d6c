/*
 * Holds the views of one widget row in a RecyclerView. The constructor looks up the icon, title,
 * "more" label and three tile views once by id, so binding code fills the public fields without
 * searching the view tree again. Every field is final and set only here, and a view missing from
 * the inflated layout leaves its field null.
 */
package com.zenrivo.easysquare.usecases.service.widget;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * The views of a widget service (layout item_widget_tiles): icon, title, "more" and three tiles.
 */
public class WidgetTilesHolder extends RecyclerView.ViewHolder {

    public final IconTextView widgetIcon;
    public final TextView widgetTitle;
    public final TextView widgetMore;
    public final WidgetTileView widgetFirstTileView;
    public final WidgetTileView widgetSecondTileView;
    public final WidgetTileView widgetThirdTileView;

    public WidgetTilesHolder(@NonNull View itemView) {
        super(itemView);
        widgetIcon = itemView.findViewById(R.id.widget_icon);
        widgetTitle = itemView.findViewById(R.id.widget_title);
        widgetMore = itemView.findViewById(R.id.widget_more);
        widgetFirstTileView = itemView.findViewById(R.id.widget_first_tile);
        widgetSecondTileView = itemView.findViewById(R.id.widget_second_tile);
        widgetThirdTileView = itemView.findViewById(R.id.widget_third_tile);
    }
}
