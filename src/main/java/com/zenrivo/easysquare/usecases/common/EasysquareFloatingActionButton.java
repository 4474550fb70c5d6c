/*
 * A vertical LinearLayout that inflates a container of item rows above one main button.
 * setQuickMenuItems rebuilds the rows from a copied list and closes the menu. The main button
 * opens and closes that container or, with exactly one item, reports that item at once. Every
 * report goes through notifyClick, which closes the menu and then passes the item's id to the
 * listener, if one is set.
 */
package com.zenrivo.easysquare.usecases.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.QuickMenuItem;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating quick menu of a form, at the bottom end of the form: a round button that opens the
 * quick actions (icon and title each) above it; a tap on one reports its id and closes the menu.
 * A single quick action runs directly from the button.
 */
public class EasysquareFloatingActionButton extends LinearLayout {

    private final List<QuickMenuItem> quickMenuItems = new ArrayList<>();
    private final LinearLayout itemContainer;
    private final FloatingActionButton mainButton;
    private FloatingActionButtonListener listener;
    /**
     * Whether the item container is visible; it changes only through setOpen, so the flag and the
     * container always agree.
     */
    private boolean open;

    public EasysquareFloatingActionButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        LayoutInflater.from(context).inflate(R.layout.view_floating_quick_menu, this, true);
        itemContainer = findViewById(R.id.quick_menu_items);
        mainButton = findViewById(R.id.quick_menu_button);
        mainButton.setOnClickListener(v -> {
            // With no items the button still toggles, showing an empty container.
            if (quickMenuItems.size() == 1) {
                notifyClick(quickMenuItems.get(0));
            } else {
                setOpen(!open);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // placed at the bottom end of the form's layout
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only a ConstraintLayout parent gets the bottom-end anchoring and margins; other parents
        // keep the params they gave.
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) params;
            p.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            p.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            int margin = getResources().getDimensionPixelSize(R.dimen.form_primary_margin);
            p.setMargins(margin, margin, margin, margin);
            // Set again so the parent lays out the view with the changed constraints.
            setLayoutParams(p);
        }
    }

    public void setFloatingActionButtonClickedListener(FloatingActionButtonListener listener) {
        this.listener = listener;
    }

    public void setQuickMenuItems(List<QuickMenuItem> items) {
        quickMenuItems.clear();
        // A copy, so later changes to the caller's list don't change what a click reports.
        quickMenuItems.addAll(items);
        itemContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (QuickMenuItem item : quickMenuItems) {
            View row = inflater.inflate(R.layout.itemview_quick_menu, itemContainer, false);
            ((TextView) row.findViewById(R.id.quick_menu_title)).setText(item.getQuickMenuItemTitle());
            IconTextView icon = row.findViewById(R.id.quick_menu_icon);
            // Without an icon, the row keeps whatever the layout gives the icon view.
            if (item.getQuickMenuItemIcon() != null) icon.setIcon(item.getQuickMenuItemIcon());
            // Each row captures its own item, so its click reports that item's id.
            row.setOnClickListener(v -> notifyClick(item));
            itemContainer.addView(row);
        }
        // A rebuilt menu always starts closed.
        setOpen(false);
    }

    private void notifyClick(QuickMenuItem item) {
        // The menu is closed whether or not a listener is set.
        setOpen(false);
        if (listener != null) {
            listener.onActionButtonClick(item.getItemID());
        }
    }

    private void setOpen(boolean open) {
        this.open = open;
        itemContainer.setVisibility(open ? VISIBLE : GONE);
    }
}
