/*
 * Inline list of CUSTOM_URL entries with position-based accessors that do not throw when the list
 * is missing or the index is out of range.
 */
package com.zenrivo.easysquare.data.service;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.simpleframework.xml.ElementList;

public class CustomUrls implements Serializable {

    @ElementList(name = "CUSTOM_URL", entry = "CUSTOM_URL", inline = true, required = false)
    private List<CustomUrl> customUrls;

    public int getCount() {
        return  customUrls != null ? customUrls.size() : 0;
    }

    @Nullable
    public String getTitle(int pos) {
        // An out-of-range position (for example -1, or 3 in a list of 3) or a missing list gives
        // "", but an existing entry without a title attribute gives null.
        return customUrls != null && pos < customUrls.size() && pos >= 0 ? customUrls.get(pos).getTitle() : "";
    }

    @Nullable
    public String getUrl(int pos) {
        return customUrls != null && pos < customUrls.size() && pos >= 0 ? customUrls.get(pos).getUrl() : "";
    }
}
