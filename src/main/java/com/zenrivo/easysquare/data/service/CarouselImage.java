/*
 * Inline list of img entries inside a carousel, plus a key from Utils.createUUID that is not
 * mapped to XML.
 */
package com.zenrivo.easysquare.data.service;

import com.zenrivo.easysquare.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class CarouselImage implements Serializable {

    @ElementList(name = "img", entry = "img", inline = true, required = false)
    private List<CarouselImageEntry> entry;

    public String key;

    public CarouselImage() {

        this.key = Utils.createUUID();
    }

    public List<CarouselImageEntry> getEntry() {

        // When no img elements were parsed, each call returns a new empty list, so adding to it
        // does not change this object.
        if (entry == null) {
            return new ArrayList<CarouselImageEntry>();
        } else {
            return entry;
        }
    }

    public void setEntry(List<CarouselImageEntry> entry) {

        this.entry = entry;
    }
}
