/*
 * Feeds a section's fields into a RecyclerView, inflating the same row layout for each item and
 * filling its base_row container with a controller view built by FormElementControllerFactory.
 * Section items get a header or footer controller, and every other field gets a form element
 * controller. The adapter keeps its own copies of the field list and a parallel span list, both
 * replaced wholesale through the update methods, along with the session id given to every
 * controller. Row tags carry the field's UUID, or a fixed marker for empty section headers, and
 * getPosition maps a UUID back to its list position.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Section;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SectionRecyclerViewAdapter extends RecyclerView.Adapter<SectionRecyclerViewAdapter.SectionFieldViewHolder> {

    /**
     * The adapter's own copy of the fields; elements are copied in, so later changes to a caller's
     * list do not show until updateFieldList.
     */
    ArrayList<Field> fields = new ArrayList<>();
    /**
     * One span per position, in parallel with fields. It may be shorter than fields, in which case
     * getSpan reports 0.
     */
    private final ArrayList<Integer> spanList = new ArrayList<>();
    FormElementControllerFactory factory;
    protected String sessionId;

    public SectionRecyclerViewAdapter(final ArrayList<Field> subelements, final List<Integer> spanlist, final FormElementControllerFactory factory, final String sessionId) {
        fields.addAll(subelements);
        this.sessionId = sessionId;
        this.spanList.addAll(spanlist);
        this.factory = factory;
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    @Override
    public SectionFieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every item uses the same row layout regardless of viewType, and its content is built in
        // onBindViewHolder.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_row, parent, false);
        return new SectionFieldViewHolder(view);
    }

    public static class SectionFieldViewHolder extends RecyclerView.ViewHolder {
        LinearLayout baseRow;

        SectionFieldViewHolder(final View itemView) {
            super(itemView);

            baseRow = itemView.findViewById(R.id.base_row);
        }
    }

    @Override
    public void onBindViewHolder(final SectionFieldViewHolder holder, final int position) {

        final Field field = fields.get(position);
        if (holder.baseRow != null) {
            // A recycled row still holds the previous item's controller, so the row is cleared
            // before the new one is added.
            holder.baseRow.removeAllViews();
            ViewGroup controller;
            // Empty section headers get a shared marker tag instead of their UUID, so they cannot
            // be told apart by tag.
            if (field instanceof Section && ((Section) field).isSectionHeader() && ((Section) field).isSectionHeaderEmpty()) {
                holder.itemView.setTag("empty header");
            } else {
                holder.itemView.setTag(field.getUuid());
            }

            if (field instanceof Section) {
                Section section = (Section) field;

                // A Section that is not a header is rendered as a footer.
                controller = section.isSectionHeader() ? factory.createSectionHeader(section, holder.baseRow, sessionId)
                        : factory.createSectionFooter(section, holder.baseRow, sessionId);
            } else {
                controller = factory.createFormElement(field, holder.baseRow, sessionId);
            }
            // A new controller is created on every bind; none is reused between binds.
            holder.baseRow.addView(controller);
        }
    }



    private static void setBottomMargin(final View view, int bottomMarginInPixels) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMarginInPixels);
            view.requestLayout();
        }
    }

    public void updateFieldList(final ArrayList<Field> list) {
        fields.clear();
        fields.addAll(list);
        // Exceptions from the notify call are only logged, and the new list stays in place.
        try {
            notifyDataSetChanged();
        } catch(Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Unlike updateFieldList, this does not notify the RecyclerView, so the new spans apply the
     * next time getSpan is called.
     */
    public void updateSpanList(final ArrayList<Integer> spans) {
        spanList.clear();
        spanList.addAll(spans);
    }

    /**
     * Only controllers created by later binds receive the new id.
     */
    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Positions past the end of the span list give 0: with 3 spans, position 3 returns 0.
     */
    public int getSpan(final int position) {
        if (position < spanList.size()) {
            return spanList.get(position);
        }
        return 0;
    }

    /**
     * Linear search returning the position of the first field whose UUID equals uuid, or -1 when
     * none matches; with UUIDs a, b, c, looking up c gives 2.
     */
    public int getPosition(final String uuid) {
        int index = -1;
        for (Field f : fields) {
            if (f.getUuid().equals(uuid)) {
                index = fields.indexOf(f);
                break;
            }
        }
        return index;
    }
}
