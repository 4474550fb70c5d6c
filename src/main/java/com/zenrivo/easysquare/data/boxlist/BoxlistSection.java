/*
 * Wraps one section's ordered list of boxes, created empty on first access.
 */
package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class BoxlistSection implements Serializable {

    @ElementList(entry = "box", type = Box.class, inline = true, required = false)
    private ArrayList<Box> boxes;

    public List<Box> getBoxes() {
        if (boxes == null) {
            boxes = new ArrayList<>();
        }
        return boxes;
    }

    @Override
    public boolean equals(Object o) {
        // Two sections are equal when their boxes are equal in the same order; the instanceof test
        // also accepts subclasses.
        return this == o || o instanceof BoxlistSection && getBoxes().equals(((BoxlistSection) o).getBoxes());
    }

    @Override
    public int hashCode() {
        return getBoxes().hashCode();
    }
}
