/*
 * Adapts an insertion-ordered map from group caption ids to lists of child caption ids for an
 * ExpandableListView. The constructor copies the map's keys once into a list, so group positions
 * follow the map's insertion order. Children are looked up in the map again on every call. Rows
 * are recycled through convertView, and their text is set from the string resource ids the map
 * holds.
 */
package com.zenrivo.easysquare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The drawer's entries: groups and their children, each given by the id of its caption string.
 * A group row holds the caption (child 0) and the expand indicator (child 1), shown only for
 * groups with children.
 */
public class EsqExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<Integer> groups;
    private final LinkedHashMap<Integer, List<Integer>> groupsAndStrings;

    public EsqExpandableListAdapter(Context context, LinkedHashMap<Integer, List<Integer>> groupsAndStrings, ExpandableListView expandableListView) {
        this.context = context;
        this.groupsAndStrings = groupsAndStrings;
        // The key list is a snapshot: groups added to the map later are never counted, while edits
        // to an existing group's child list show at once.
        this.groups = new ArrayList<>(groupsAndStrings.keySet());
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group key must map to a list, possibly empty; an empty list gives zero children,
        // which also hides that group's indicator.
        return groupsAndStrings.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupsAndStrings.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and change when the order changes; hasStableIds returning false
        // tells the list not to rely on them.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_drawer_group, parent, false);
        }
        ((TextView) ((ViewGroup) convertView).getChildAt(0)).setText((int) getGroup(groupPosition));
        IconTextView indicator = (IconTextView) ((ViewGroup) convertView).getChildAt(1);
        indicator.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.GONE);
        // The rotation is set on every bind because a recycled row may still carry another group's
        // rotation; turning the same icon by 180 degrees marks the expanded state.
        indicator.setRotation(isExpanded ? 180 : 0);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child layout's root is itself a TextView, which is why the whole row is cast to
        // TextView when the text is set.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_drawer_child, parent, false);
        }
        ((TextView) convertView).setText((int) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child accepts clicks, so the child click listener is reached for all of them.
        return true;
    }
}
