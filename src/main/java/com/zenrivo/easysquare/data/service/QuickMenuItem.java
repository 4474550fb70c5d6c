/*
 * Plain mutable holder filled through its setters. Until they are called, icon and title are null
 * and the id is 0, which cannot be told apart from a real id of 0.
 */
package com.zenrivo.easysquare.data.service;

/**
 * One entry of the floating quick menu of a form: an action's icon, title and the hash of its id.
 */
public class QuickMenuItem {

    private String quickMenuItemIcon;
    private String quickMenuItemTitle;
    private int itemID;

    public String getQuickMenuItemIcon() {
        return quickMenuItemIcon;
    }

    public void setQuickMenuItemIcon(String quickMenuItemIcon) {
        this.quickMenuItemIcon = quickMenuItemIcon;
    }

    public String getQuickMenuItemTitle() {
        return quickMenuItemTitle;
    }

    public void setQuickMenuItemTitle(String quickMenuItemTitle) {
        this.quickMenuItemTitle = quickMenuItemTitle;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }
}
