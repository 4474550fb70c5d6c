/*
 * Models a field's new value in an edit script as a list of XML items, each a string, an array or
 * a dictionary, and builds such values from form fields. Every factory method wraps a single
 * EditArray as the only item. Image and attachment fields give one single-entry dictionary per
 * resource, audio gives one dictionary, and contacts give two plain strings. Readers call
 * getRootArray, which expects the first item to be that array.
 */
package com.zenrivo.easysquare.data.editscript;

import com.zenrivo.easysquare.data.Image;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.data.forms.AudioField;
import com.zenrivo.easysquare.data.forms.ImageAddingField;
import com.zenrivo.easysquare.data.forms.ImageField;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class EditValue {

    @ElementListUnion({
            @ElementList(entry = "string", type = String.class, inline = true, required = false),
            @ElementList(entry = "array", type = EditArray.class, inline = true, required = false),
            @ElementList(entry = "dict", type = EditDict.class, inline = true, required = false)
    })
    private List<Object> changes;


    /**
     * Unlike Edit, a missing list stays null here: this returns a fresh empty list without storing
     * it, so anything added to that result is lost.
     */
    private List<Object> getChanges() {
        return changes == null ? new ArrayList<>() : changes;
    }

    /**
     * Returns an empty array when there are no items and otherwise casts the first item, so a
     * value whose first item is a string or dict throws ClassCastException.
     */
    public EditArray getRootArray() {
        if (changes == null || changes.size() == 0) {
            return new EditArray();
        }
        return (EditArray) getChanges().get(0);
    }

    /**
     * Rejects any item that is not one of the three types the union declares, and creates the list
     * on first use.
     */
    private void addChange(Object change) {
        if (! (change instanceof String || change instanceof EditArray || change instanceof EditDict)) {
            throw new IllegalStateException("There are only changes of type string / dict or array allowed");
        }
        if (changes == null) {
            changes = new ArrayList<>();
        }
        changes.add(change);
    }

    /**
     * Each image becomes a dictionary with one entry. The entry holds the resource id once the
     * image is uploaded, otherwise its local path joined to the image id by a semicolon: path
     * /x/a.jpg and id 7 give "/x/a.jpg;7". If any resource has neither an id nor a path, the
     * method returns null instead of a partial value. A field of any other subtype yields a value
     * holding an empty array.
     */
    public static EditValue editValueFromResources(final ImageAddingField imageAddingField) {
        EditValue editValue = new EditValue();
        if (editValue.changes == null) {
            editValue.changes = new ArrayList<>();
        }
        EditArray editArray = new EditArray();
        if (imageAddingField instanceof ImageField){
            for (Image image : ((ImageField) imageAddingField).getImages()) {
                EditDict editDict = new EditDict();
                EditDictElement e = new EditDictElement();
                if (image.getResourceId() != null) {
                    e.setKey("resourceId");
                    e.setValue(image.getResourceId());
                    e.setTimestamp(image.getTimestamp());
                } else if (image.getLocalDirtyFilePath() != null) {
                    e.setKey("dirtyPath");
                    e.setValue(image.getLocalDirtyFilePath() + ";" + image.getId());
                    e.setTimestamp(image.getTimestamp());
                } else {
                    return null;
                }
                editDict.addDictElement(e);
                editArray.addChange(editDict);
            }
        }
        else if (imageAddingField instanceof AttachmentField){
            // Attachment entries use the file's date as the timestamp and, unlike images, store
            // the bare local path without an id.
            for (AttachedFile file : ((AttachmentField) imageAddingField).getFiles()) {
                EditDict editDict = new EditDict();
                EditDictElement e = new EditDictElement();
                if (file.getResourceId() != null) {
                    e.setKey("resourceId");
                    e.setTimestamp(file.getDate());
                    e.setValue(file.getResourceId());
                } else if (file.getLocalDirtyFilePath() != null) {
                    e.setKey("dirtyPath");
                    e.setValue(file.getLocalDirtyFilePath());
                    e.setTimestamp(file.getDate());
                } else {
                    return null;
                }
                editDict.addDictElement(e);
                editArray.addChange(editDict);
            }
        }

        editValue.addChange(editArray);
        return editValue;
    }

    /**
     * Returns null when there is no audio or it has neither a resource id nor a local path; no
     * timestamp is set on the entry.
     */
    public static EditValue editValueFromAudio(final AudioField audioField) {
        EditValue editValue = new EditValue();
        if (editValue.changes == null) {
            editValue.changes = new ArrayList<>();
        }
        EditArray editArray = new EditArray();
        EditDict editDict = new EditDict();
        EditDictElement e = new EditDictElement();
        if (audioField.getAudio() != null && audioField.getAudio().getResourceId() != null) {
            e.setKey("resourceId");
            e.setValue(audioField.getAudio().getResourceId());
        } else if (audioField.getAudio() != null && audioField.getAudio().getLocalDirtyFilePath() != null) {
            e.setKey("dirtyPath");
            e.setValue(audioField.getAudio().getLocalDirtyFilePath());
        } else {
            return null;
        }
        editDict.addDictElement(e);
        editArray.addChange(editDict);

        editValue.addChange(editArray);
        return editValue;
    }

    /**
     * A null name or email becomes an empty string, so the array always has exactly two items,
     * name first.
     */
    public static EditValue editValueForContact(String name, String email) {
        EditArray editArray = new EditArray();
        editArray.addChange(name == null ? "" : name);
        editArray.addChange(email == null ? "" : email);

        EditValue editValue = new EditValue();
        editValue.addChange(editArray);
        return editValue;
    }
}
