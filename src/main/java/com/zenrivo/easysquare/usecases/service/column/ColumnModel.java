/*
 * Holds the tiles of one grid column under the view type TYPE. first and last mark the outer
 * columns, which ColumnRenderer uses to widen their outer padding. Callers fill the column through
 * the mutable list that getItems returns.
 */
package com.zenrivo.easysquare.usecases.service.column;

import android.text.TextUtils;

import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.usecases.service.ItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One grid column of a folder: the service tiles stacked in it.
 */
public class ColumnModel implements ItemModel {

    /**
     * The view type under which the column renderer must be registered.
     */
    public static final int TYPE = 1;

    /**
     * Both are fixed at construction; a single-column grid passes true for both.
     */
    private final boolean first;
    private final boolean last;
    /**
     * Returned live by getItems; the list is the column's only store and is never replaced.
     */
    private final List<ServiceItem> items = new ArrayList<>();

    public ColumnModel(boolean first, boolean last) {
        this.first = first;
        this.last = last;
    }

    public List<ServiceItem> getItems() {
        return items;
    }

    public boolean isFirst() {
        return first;
    }

    public boolean isLast() {
        return last;
    }

    /**
     * Index of the service in this column, -1 if it is not here.
     */
    public int getIndexInColumn(String serviceId) {
        for (int i = 0; i < items.size(); i++) {
            // Matched with TextUtils.equals, so a null id matches a tile whose id is null; the
            // first match wins.
            if (TextUtils.equals(items.get(i).getServiceId(), serviceId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
