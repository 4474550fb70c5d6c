/*
 * Holds a widget's tiles, which Simple XML reads from TILE elements.
 */
package com.zenrivo.easysquare.data.service;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class WidgetTiles implements Serializable {
    public static final int TYPE = 4;

    public void setWidgetTiles(List<WidgetTile> widgetTiles) {
        this.widgetTiles = widgetTiles;
    }

    public List<WidgetTile> getWidgetTiles() {
        return widgetTiles;
    }

    /**
     * Inline means TILE elements sit directly under the parent with no wrapper element; when none
     * appear, the list may stay null.
     */
    @ElementList(entry = "TILE", inline = true, required = false, name = "TILE")
    private List<WidgetTile> widgetTiles;
}
