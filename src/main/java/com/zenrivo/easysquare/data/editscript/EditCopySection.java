/*
 * Records a COPY_SECTION change; the section reference exists only in memory.
 */
package com.zenrivo.easysquare.data.editscript;

import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Section;

/**
 * A copy of a copyable section, placed after it. Only the section's path is written; replay
 * finds the section by it.
 */
public class EditCopySection extends EditChange {

    /**
     * Not annotated, so never written; after reading from XML it is null and getSection returns
     * null.
     */
    private transient Section section;

    public EditCopySection() {
        // Empty constructor for the simple framework
    }

    EditCopySection(Section section) {
        this.section = section;
    }

    @Override
    public Field getSection() {
        return section;
    }

    @Override
    public ChangeType getChangeType() {
        return ChangeType.COPY_SECTION;
    }
}
