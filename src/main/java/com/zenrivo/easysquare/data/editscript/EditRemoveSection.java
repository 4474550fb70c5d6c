/*
 * Records a REMOVE_SECTION change; the section reference exists only in memory.
 */
package com.zenrivo.easysquare.data.editscript;

import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Section;

/**
 * The removal of a section copy. Only the section's path is written; replay finds the section by
 * it.
 */
public class EditRemoveSection extends EditChange {

    /**
     * Not annotated, so never written; a change read back from XML has a null section, and replay
     * works from the path alone.
     */
    private transient Section section;

    public EditRemoveSection() {
        // Empty constructor for the simple framework
    }

    EditRemoveSection(Section section) {
        this.section = section;
    }

    @Override
    public Field getSection() {
        return section;
    }

    @Override
    public ChangeType getChangeType() {
        return ChangeType.REMOVE_SECTION;
    }
}
