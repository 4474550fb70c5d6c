/*
 * Creates and binds service tiles for ColumnRenderer and tracks which single service is expanded
 * together with its box list. bindView rebuilds the expanded state from boxListData and
 * expandedServiceId, so an expansion survives rebinding. expandCardView and collapseCardView
 * update that shared state and the visible holder directly, then notify the optional callback. Box
 * rows carry their Box under TAG_MODEL so the shared boxClickListener can tell which one was
 * tapped.
 */
package com.zenrivo.easysquare.usecases.service.item;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.usecases.service.StaggeredServicesActivity;
import com.zenrivo.easysquare.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a service tile. The tile of the selected service is expanded: it lists the service's boxes,
 * each row tagged with its Box and handed to the box click listener.
 */
public class ServiceItemViewRenderer {

    private final StaggeredServicesActivity context;
    private final View.OnClickListener boxClickListener;
    /**
     * Boxes of the expanded service; always a fresh ArrayList, never null.
     */
    private List<Box> boxListData = new ArrayList<>();
    /**
     * At most one tile is expanded at a time; null means none.
     */
    private String expandedServiceId;

    public ServiceItemViewRenderer(StaggeredServicesActivity context, View.OnClickListener boxClickListener) {
        this.context = context;
        this.boxClickListener = boxClickListener;
    }

    public ServiceItemHolder createViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_service_tile, parent, false);
        return new ServiceItemHolder(view);
    }

    public void bindView(@NonNull ServiceItem model, @NonNull ServiceItemHolder holder) {
        // Under these keys the click listeners get the holder and the ServiceItem back from the
        // clicked view.
        holder.itemView.setTag(StaggeredServicesActivity.TAG_HOLDER, holder);
        holder.itemView.setTag(StaggeredServicesActivity.TAG_MODEL, model);

        holder.title.setText(model.getTitle());
        holder.icon.setIcon(model.getIcon() != null ? model.getIcon() : "");
        // Falls back to the default bubble colours when parseColor can't use the service's colour
        // value.
        holder.icon.setTextColor(Utils.parseColor(context, model.getIconColor(),
                ContextCompat.getColor(context, R.color.colorServiceBubbleIconDefault)));
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        bubble.setColor(Utils.parseColor(context, model.getIconBackgroundColor(),
                ContextCompat.getColor(context, R.color.colorServiceBubbleBGIconDefault)));
        holder.icon.setBackground(bubble);
        // Binding clears any loading state, showing the arrow in place of the progress bar.
        holder.progressBar.setVisibility(View.GONE);
        holder.boxListIcon.setVisibility(View.VISIBLE);

        // A tile is expanded only if it is the selected service and has at least one box; the
        // selected service with an empty list is drawn collapsed.
        if (TextUtils.equals(model.getServiceId(), expandedServiceId) && !boxListData.isEmpty()) {
            fillBoxList(holder, boxListData);
            showExpanded(holder, model, true);
        } else {
            holder.boxList.removeAllViews();
            showExpanded(holder, model, false);
        }
    }

    /**
     * Stores the boxes first, so later binds of this service redraw it expanded even when no
     * holder is given now.
     */
    public void expandCardView(ServiceItemHolder holder, ServiceItem item, List<Box> boxes, String serviceId,
                               @Nullable StaggeredServicesActivity.StaggeredCallBack callBack) {
        setBoxListData(boxes, serviceId);
        // holder or item may be null when the tile is not on screen; then only the stored state
        // changes.
        if (holder != null && item != null) {
            holder.progressBar.setVisibility(View.GONE);
            holder.boxListIcon.setVisibility(View.VISIBLE);
            fillBoxList(holder, boxes);
            showExpanded(holder, item, true);
        }
        if (callBack != null) {
            callBack.onTaskEnded();
        }
    }

    public void collapseCardView(ServiceItemHolder holder, ServiceItem item, boolean sameService,
                                 @Nullable StaggeredServicesActivity.StaggeredCallBack callBack) {
        // The shared state is cleared only when the given item is the expanded one, so collapsing
        // another tile keeps the current expansion.
        if (item != null && TextUtils.equals(item.getServiceId(), expandedServiceId)) {
            boxListData = new ArrayList<>();
            expandedServiceId = null;
        }
        if (holder != null && item != null) {
            holder.boxList.removeAllViews();
            showExpanded(holder, item, false);
        }
        if (callBack != null) {
            callBack.onTaskEnded();
        }
    }

    public void setBoxListData(List<Box> boxes, String serviceId) {
        // Copied, so later changes to the caller's list don't alter what bindView draws; null
        // gives an empty list.
        boxListData = boxes != null ? new ArrayList<>(boxes) : new ArrayList<>();
        expandedServiceId = serviceId;
    }

    private void showExpanded(ServiceItemHolder holder, ServiceItem item, boolean expanded) {
        holder.boxList.setVisibility(expanded ? View.VISIBLE : View.GONE);
        String text = expanded ? item.getTileOpenedStateText() : item.getTileClosedStateText();
        holder.moreText.setText(text != null ? text : "");
        // A null openTile falls back to the "arrow-down" icon.
        holder.boxListIcon.setIcon(item.getOpenTile() != null ? item.getOpenTile() : "arrow-down");
        // Expanded tiles turn the arrow by 180 degrees instead of changing the icon.
        holder.boxListIcon.setRotation(expanded ? 180 : 0);
    }

    private void fillBoxList(ServiceItemHolder holder, List<Box> boxes) {
        holder.boxList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Box box : boxes) {
            View row = inflater.inflate(R.layout.item_service_box, holder.boxList, false);
            ((TextView) row.findViewById(R.id.box_title)).setText(box.getTitle());
            TextView subtitle = row.findViewById(R.id.box_subtitle);
            subtitle.setText(box.getSubtitle());
            subtitle.setVisibility(TextUtils.isEmpty(box.getSubtitle()) ? View.GONE : View.VISIBLE);
            // The click listener reads the Box back from this tag.
            row.setTag(StaggeredServicesActivity.TAG_MODEL, box);
            row.setOnClickListener(boxClickListener);
            holder.boxList.addView(row);
        }
    }
}
