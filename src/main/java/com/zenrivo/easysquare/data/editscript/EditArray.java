/*
 * Holds a mixed ordered list for the edit script, written as string or dict elements depending on
 * each entry's Java type.
 */
package com.zenrivo.easysquare.data.editscript;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

/**
 * An ordered list of strings and dictionaries.
 */
public class EditArray {

    @ElementListUnion({
            @ElementList(entry = "string", type = String.class, inline = true, required = false),
            @ElementList(entry = "dict", type = EditDict.class, inline = true, required = false)
    })
    private List<Object> changes;

    public List<Object> getChanges() {
        if (changes == null) {
            changes = new ArrayList<>();
        }
        return changes;
    }

    /**
     * Only String and EditDict entries have an element mapping in the union above.
     */
    public void addChange(Object change) {
        getChanges().add(change);
    }
}
