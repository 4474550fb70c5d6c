/*
 * Funnels both click callbacks of an ExpandableListView into onItemClick. The group position is
 * always passed as groupId, and the fourth argument is a child position or GROUP. The boolean a
 * subclass returns is handed back to the list as "click handled".
 */
package com.zenrivo.easysquare;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * One handler for the clicks on groups and on children of an ExpandableListView. For a group,
 * onItemClick gets GROUP as groupOrChildId.
 */
abstract class OnExpandableListViewItemClickListener implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Child positions start at 0, so -1 can never be one, which is what lets it mark group clicks.
     */
    static final int GROUP = -1;

    abstract boolean onItemClick(ExpandableListView expandableListView, View v, int groupId, int groupOrChildId, long id);

    boolean isGroup(int groupOrChildId) {
        return groupOrChildId == GROUP;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return onItemClick(parent, v, groupPosition, GROUP, id);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return onItemClick(parent, v, groupPosition, childPosition, id);
    }
}
