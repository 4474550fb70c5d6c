/*
 * Read-only holder filled by the XML parser, with no setters. Title and tiles are each null when
 * their element is missing from WIDGET_DATA.
 */
package com.zenrivo.easysquare.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * The WIDGET_DATA of a widget service: its title and tiles.
 */
public class WidgetData implements Serializable {

    @Element(name = "TITLE", required = false)
    private String title;

    @Element(name = "TILES", required = false)
    private WidgetTiles tiles;

    public String getTitle() {
        return title;
    }

    public WidgetTiles getTiles() {
        return tiles;
    }
}
