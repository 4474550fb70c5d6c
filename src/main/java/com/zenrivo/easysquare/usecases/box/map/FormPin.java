/*
 * Wraps a FormHead as an item for the maps clustering library. The position comes from the form's
 * address, and the title and snippet from its title and subtitle. The selected flag is only stored
 * here; MapClusterRenderer reads it to colour the pin.
 */
package com.zenrivo.easysquare.usecases.box.map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.zenrivo.easysquare.data.boxlist.FormHead;

/**
 * A form of the box shown as a pin at its address.
 */
public class FormPin implements ClusterItem {

    private final FormHead form;
    private boolean selected;

    public FormPin(FormHead form) {
        this.form = form;
    }

    public FormHead getForm() {
        return form;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @NonNull
    @Override
    public LatLng getPosition() {
        // Built from the address on every call; nothing is cached in the pin.
        return new LatLng(form.getAddress().getLat(), form.getAddress().getLon());
    }

    /**
     * The form's title, empty when it has none (the sheet shows it as text).
     */
    @NonNull
    @Override
    public String getTitle() {
        return form.getTitle() != null ? form.getTitle() : "";
    }

    @Nullable
    @Override
    public String getSnippet() {
        return form.getSubtitle();
    }

    @Nullable
    @Override
    public Float getZIndex() {
        // The pin gives no z-index of its own.
        return null;
    }
}
