/*
 * Root of an edit script file: the form id and a version as attributes, then the edits as inline
 * edit elements in the order they were added. The edit list is created empty on first access, so
 * it is never null.
 */
package com.zenrivo.easysquare.data.editscript;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The edits made to one form, in order, as kept in the form's edit script file.
 */
@Root(name = "editscript")
public class EditScript {

    @Attribute(name = "form", required = false)
    private String form;

    /**
     * Set only through the two-argument constructor; this class offers no getter for it.
     */
    @Attribute(name = "version", required = false)
    private String version;

    @ElementList(entry = "edit", type = Edit.class, inline = true, required = false)
    private List<Edit> edits;

    public EditScript() {
        // Empty constructor for the simple framework
    }

    public EditScript(String form, String version) {
        this.form = form;
        this.version = version;
    }

    /**
     * The id of the form the edits belong to.
     */
    public String getForm() {
        return form;
    }

    public List<Edit> getEdits() {
        if (edits == null) {
            edits = new ArrayList<>();
        }
        return edits;
    }

    public void addEdit(Edit edit) {
        getEdits().add(edit);
    }
}
