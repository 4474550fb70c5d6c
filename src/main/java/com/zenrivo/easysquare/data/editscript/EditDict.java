/*
 * Holds an ordered list of key/value entries, written as inline entry elements.
 */
package com.zenrivo.easysquare.data.editscript;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * Keyed entries describing one resource, such as its resource id or local path.
 */
public class EditDict {

    @ElementList(entry = "entry", type = EditDictElement.class, inline = true, required = false)
    private List<EditDictElement> editDictionary;

    /**
     * Appends without checking the key, so duplicate keys are kept in insertion order.
     */
    public void addDictElement(EditDictElement element) {
        getEditDictionary().add(element);
    }

    public List<EditDictElement> getEditDictionary() {
        if (editDictionary == null) {
            editDictionary = new ArrayList<>();
        }
        return editDictionary;
    }
}
