/*
 * Base of the three kinds of edit change, holding the path and class identifier that each kind
 * writes as XML attributes. The static factories pick the subclass from their arguments, and
 * callers set path and clazz afterwards, since no factory does. Subclasses report their kind
 * through getChangeType and, for section changes, the in-memory section.
 */
package com.zenrivo.easysquare.data.editscript;

import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Section;

import org.simpleframework.xml.Attribute;

/**
 * One change of an edit: the path of the changed field in the form and the field's class
 * identifier, which replay checks before applying the change.
 */
public abstract class EditChange {

    @Attribute(name = "path", required = false)
    private String path;

    /**
     * Not named "class", which Simple XML reserves for type names.
     */
    @Attribute(name = "clazz", required = false)
    private String clazz;

    /**
     * Passing two null literals would be ambiguous between the two overloads and does not compile
     * without a cast.
     */
    public static EditChange withChangeValue(EditValue oldValue, EditValue newValue) {
        return new EditChangeFieldContent(oldValue, newValue);
    }

    public static EditChange withChangeValue(String oldValue, String newValue) {
        return new EditChangeFieldContent(oldValue, newValue);
    }

    public static EditChange withCopySection(Section section) {
        return new EditCopySection(section);
    }

    public static EditChange withRemoveSection(Section section) {
        return new EditRemoveSection(section);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public abstract ChangeType getChangeType();

    /**
     * The section a copy or remove change acts on; null for a value change.
     */
    public Field getSection() {
        return null;
    }

    public enum ChangeType {
        SET, REMOVE_SECTION, COPY_SECTION
    }
}
