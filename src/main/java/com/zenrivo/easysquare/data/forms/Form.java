/*
 * Holds a form read by Simple XML: its save ids, the user name, an optional client, one root sheet
 * and its actions. After reading, prepareData links the root sheet back to this form and prepares
 * it, so sheets further down can reach the form through their parents. isDirty walks that same
 * sheet tree, through sections and nested sheets, and stops at the first image, attached file or
 * audio whose isDirty is true. setId must be called once per save, since it moves the ids along by
 * one step each time.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.actions.Action;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * A form as the server sends it: one root sheet and the form's actions. Each save gives the form
 * a new id; the previous one and the id it was first loaded with are kept.
 */
@Root(name = "form")
public class Form extends BaseElement {

    /**
     * Written only by setId, on the first save; it stays null for a form that was never saved.
     */
    @Attribute(name = "originalId", required = false)
    private String originalId;

    /**
     * Overwritten by every call to setId with the id that call replaces.
     */
    @Attribute(name = "previousId", required = false)
    private String previousId;

    /**
     * Replaced on every save with the user name given to setId.
     */
    @Attribute(name = "userName", required = false)
    private String userName;

    /**
     * May be absent from the XML, and setClient can set or replace it later.
     */
    @Element(name = "client", required = false)
    private Client client;

    @Element(name = "sheet", required = false)
    private Sheet sheet;

    /**
     * Action elements sit directly under the form element with no wrapper, so a form without
     * actions leaves this null until getActions creates it.
     */
    @ElementList(entry = "action", inline = true, required = false)
    private ArrayList<Action> actions;

    /**
     * Not part of the form's content; false only when the server answered with max-age=0.
     */
    public transient boolean shouldCache = true;

    public Form() {
        // Empty constructor for the simple framework
    }

    /**
     * Used for saving: the current id becomes the previous one, and the id the form was first
     * known by is kept as the original.
     */
    public void setId(String id, String username) {
        // Only the first save records the original. Starting from id A, setId(B) gives original A,
        // previous A, id B, and a later setId(C) gives original A, previous B, id C.
        if (originalId == null) {
            originalId = xmlId;
        }
        previousId = xmlId;
        xmlId = id;
        userName = username;
    }

    public void setXmlId(String xmlId) {
        this.xmlId = xmlId;
    }

    /**
     * The id the server stores the form under.
     */
    public String getResourceId() {
        return xmlId;
    }

    public String getPreviousId() {
        return previousId;
    }

    /**
     * Falls back to the id for a form that was never saved under a new one.
     */
    public String getOriginalId() {
        return originalId != null ? originalId : xmlId;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public ArrayList<Action> getActions() {
        // Created lazily and returned as the field itself, so anything a caller adds to it stays
        // in the form.
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * True while a resource of the form has not been uploaded yet.
     */
    public boolean isDirty() {
        // A form without a sheet counts as not dirty.
        return sheet != null && hasDirtyResource(sheet.getSections());
    }

    private static boolean hasDirtyResource(List<? extends Field> fields) {
        for (Field field : fields) {
            // Sections and nested sheets are searched recursively, and one dirty resource anywhere
            // below ends the whole walk with true.
            if (field instanceof Section && hasDirtyResource(((Section) field).getSubElements())
                    || field instanceof Sheet && hasDirtyResource(((Sheet) field).getSections())) {
                return true;
            }
            if (field instanceof ImageField) {
                for (Image image : ((ImageField) field).getImages()) {
                    if (image.isDirty()) return true;
                }
            }
            if (field instanceof AttachmentField) {
                for (AttachedFile file : ((AttachmentField) field).getFiles()) {
                    if (file.isDirty()) return true;
                }
            }
            // Audio may be missing, so it is checked for null before its state is read, while
            // image and file lists are iterated as they are.
            if (field instanceof AudioField && ((AudioField) field).getAudio() != null
                    && ((AudioField) field).getAudio().isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simple XML calls this after reading. It is called again for a form read from JSON.
     */
    @Commit
    @Override
    public void prepareData() {
        // A form without a sheet has nothing to prepare. The back link is set before the sheet
        // prepares, so it already exists during that preparation.
        if (sheet != null) {
            sheet.setParentForm(this);
            sheet.prepareData();
        }
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPForm";
    }
}
