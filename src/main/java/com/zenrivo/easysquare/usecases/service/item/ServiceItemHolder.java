/*
 * Looks up the views of one service tile once, when it is created, so that ServiceItemViewRenderer
 * can rebind it without calling findViewById again. boxList receives the box rows of an expanded
 * tile, moreText and boxListIcon show the open or closed state, and progressBar is the loading
 * indicator.
 */
package com.zenrivo.easysquare.usecases.service.item;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * The views of one service tile (layout item_service_tile).
 */
public class ServiceItemHolder extends RecyclerView.ViewHolder {

    public final IconTextView icon;
    public final TextView title;
    public final TextView notification;
    public final LinearLayout boxList;
    public final TextView moreText;
    public final IconTextView boxListIcon;
    /**
     * Each field is the view found under its id in the inflated layout; a layout missing an id
     * leaves that field null.
     */
    public final ProgressBar progressBar;

    public ServiceItemHolder(@NonNull View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.service_icon);
        title = itemView.findViewById(R.id.service_title);
        notification = itemView.findViewById(R.id.service_notification);
        boxList = itemView.findViewById(R.id.service_box_list);
        moreText = itemView.findViewById(R.id.service_more_text);
        boxListIcon = itemView.findViewById(R.id.service_box_list_icon);
        progressBar = itemView.findViewById(R.id.service_progress);
    }
}
