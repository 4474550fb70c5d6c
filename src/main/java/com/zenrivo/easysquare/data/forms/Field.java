/*
 * Base of every form field: it reads optional XML attributes for content copying, modification
 * recording, layout span and validity proof, and supplies defaults when they are absent. The
 * prototype constructor copies layout and recording settings but starts with fresh modification
 * data. Subclasses set the type code and override the edit script hooks, which here return false
 * or 0.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;

import org.simpleframework.xml.Attribute;

/**
 * A form element that sits in a section. It carries the modification data that the edit session
 * records, its layout span and its place in the edit script.
 */
public abstract class Field extends FormElement {

    /**
     * Name of the Java field that holds the copyContent flag; FormElement.duplicate copies it by
     * reflection.
     */
    static final String COPY_CONTENT_PROPERTY_NAME = "copyContent";

    /**
     * Type code, for example "tf" for a text field. Set by each subclass constructor; it also tells
     * the stored JSON which class to create.
     */
    protected String type;

    /**
     * Its Java name must stay equal to COPY_CONTENT_PROPERTY_NAME, since that constant is how it
     * is found by reflection.
     */
    @Attribute(name = "copyContent", required = false)
    private Boolean copyContent;

    /**
     * Only modificationRecording and modificationCount are read back through getters; the user
     * name, timestamp and position are only set.
     */
    @Attribute(name = "modificationRecording", required = false)
    private ModificationRecordingType modificationRecording;
    @Attribute(name = "modificationCount", required = false)
    private Integer modificationCount;
    @Attribute(name = "modificationUserName", required = false)
    private String modificationUsername;
    @Attribute(name = "modificationTimestamp", required = false)
    private String modificationTimestamp;
    /**
     * Boxed Floats, so a null position can be stored when none is known.
     */
    @Attribute(name = "modificationLat", required = false)
    private Float modificationLat;
    @Attribute(name = "modificationLon", required = false)
    private Float modificationLon;

    /**
     * All spans are boxed so that a missing size can fall back in getSpan(boolean).
     */
    @Attribute(name = "span", required = false)
    private Integer span;
    @Attribute(name = "span.s", required = false)
    private Integer spanS;
    @Attribute(name = "span.m", required = false)
    private Integer spanM;
    @Attribute(name = "span.l", required = false)
    private Integer spanL;

    @Attribute(name = "proofForValidity", required = false)
    private Boolean proofForValidity;

    /**
     * Not an XML attribute and transient, so a field read back from storage has it null until
     * setEditScriptPath is called.
     */
    private transient String editScriptPath;

    public Field() {
        // Empty constructor for the simple framework
    }

    /**
     * copyContent and the modification data are not copied: a copy starts unmodified.
     */
    public Field(BaseElement prototype) {
        super(prototype);
        // The prototype must be a Field, or this cast throws ClassCastException.
        Field field = (Field) prototype;
        modificationRecording = field.modificationRecording;
        span = field.span;
        spanS = field.spanS;
        spanM = field.spanM;
        spanL = field.spanL;
        proofForValidity = field.proofForValidity;
    }

    public boolean isCopyContent() {
        return copyContent != null && copyContent;
    }

    /**
     * A missing attribute records nothing.
     */
    public ModificationRecordingType getModificationRecording() {
        return modificationRecording == null ? ModificationRecordingType.NONE : modificationRecording;
    }

    /**
     * An absent count reads as 0.
     */
    public int getModificationCount() {
        return modificationCount == null ? 0 : modificationCount;
    }

    public void setModificationCount(int modificationCount) {
        this.modificationCount = modificationCount;
    }

    public void setModificationUsername(String modificationUsername) {
        this.modificationUsername = modificationUsername;
    }

    public void setModificationTimestamp(String modificationTimestamp) {
        this.modificationTimestamp = modificationTimestamp;
    }

    public void setModificationLat(Float modificationLat) {
        this.modificationLat = modificationLat;
    }

    public void setModificationLon(Float modificationLon) {
        this.modificationLon = modificationLon;
    }

    /**
     * Raw value, null when the attribute is absent; getSpan(boolean) gives a size-aware default.
     */
    public Integer getSpan() {
        return span;
    }

    /**
     * Tablets use span.m and others span.s, each falling back to span and then 0.
     */
    public int getSpan(boolean isTablet) {
        // Example: on a tablet with span.m absent and span 6, value starts null, falls back to 6
        // and 6 is returned; with both absent the result is 0.
        Integer value = isTablet ? spanM : spanS;
        if (value == null) {
            value = span;
        }
        return value == null ? 0 : value;
    }

    public boolean isProofForValidity() {
        return proofForValidity != null && proofForValidity;
    }

    public String getEditScriptPath() {
        return editScriptPath;
    }

    public void setEditScriptPath(String editScriptPath) {
        this.editScriptPath = editScriptPath;
    }

    /**
     * Returns false for every subclass that does not override it.
     */
    public boolean isSupportedByEditScript() {
        return false;
    }

    public boolean isAutoLock() {
        return false;
    }

    /**
     * 0 when the field has no layout of its own.
     */
    public int getLayoutID() {
        return 0;
    }

    public enum ModificationRecordingType {
        NONE, ALL, TRUE, EXCLUDE_LOCATION
    }
}
