/*
 * Extends the section adapter in two ways. It keeps its own copy of the shown fields, refreshed on
 * every updateFieldList, so getFirstField answers without the parent's list. It also adds a bottom
 * margin to the last row while a floating button is shown: setHasFloatingButton rebinds only that
 * row, and onBindViewHolder then sets or clears the margin.
 */
package com.zenrivo.easysquare.usecases.sheet;

import android.view.ViewGroup;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.controller.sectioncontroller.SectionRecyclerViewAdapter;
import com.zenrivo.easysquare.data.forms.Field;

import java.util.ArrayList;

/**
 * The rows of the shown sheet (FormFragment's 12-column grid). With the floating quick menu
 * shown, the last row keeps room below it so that the button covers no field.
 */
public class SheetRecyclerViewAdapter extends SectionRecyclerViewAdapter {

    private boolean hasFloatingButton;
    private final ArrayList<Field> shownFields = new ArrayList<>();

    public SheetRecyclerViewAdapter(final ArrayList<Field> fields, final ArrayList<Integer> spanList, final FormElementControllerFactory factory, final String sessionId) {
        super(fields, spanList, factory, sessionId);
        shownFields.addAll(fields);
    }

    @Override
    public void updateFieldList(final ArrayList<Field> list) {
        // The copy is cleared first so no field of the previous sheet lingers; the caller's list
        // is copied, not kept.
        shownFields.clear();
        shownFields.addAll(list);
        super.updateFieldList(list);
    }

    public void setHasFloatingButton(boolean hasFloatingButton) {
        // An unchanged value does nothing. Otherwise only the last row is rebound, and none on an
        // empty list, where getItemCount() - 1 would be -1.
        if (this.hasFloatingButton != hasFloatingButton) {
            this.hasFloatingButton = hasFloatingButton;
            if (getItemCount() > 0) notifyItemChanged(getItemCount() - 1);
        }
    }

    @Override
    public void onBindViewHolder(final SectionFieldViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        int bottom = hasFloatingButton && position == getItemCount() - 1
                ? holder.itemView.getResources().getDimensionPixelSize(R.dimen.form_floating_button_space) : 0;
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Layout params without margins are left alone. The margin is written back only when it
        // differs: a recycled holder that was the last row (margin set) and now shows row 0 gets
        // 0, and an unchanged margin causes no relayout.
        if (params instanceof ViewGroup.MarginLayoutParams && ((ViewGroup.MarginLayoutParams) params).bottomMargin != bottom) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottom;
            holder.itemView.setLayoutParams(params);
        }
    }

    /**
     * The first row of the sheet (its first section's header), or null for an empty sheet.
     */
    public Field getFirstField() {
        return shownFields.isEmpty() ? null : shownFields.get(0);
    }
}
