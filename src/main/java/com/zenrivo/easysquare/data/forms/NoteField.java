/*
 * Describes a read-only note: its text and optional style come from XML, the prototype constructor
 * copies both, and getNrxValue hands the note to expressions as a NoteFieldValue.
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.nrx_value.NoteFieldValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * A read-only note shown in the form.
 */
public class NoteField extends Field {

    @Text(required = false)
    private String text;

    @Attribute(name = "style", required = false)
    private NoteStyle style;

    public NoteField() {
        // Both constructors set the type code "nf". The copy constructor sets it after
        // super(prototype), so the code always belongs to this class.
        type = "nf";
    }

    public NoteField(BaseElement prototype) {
        super(prototype);
        NoteField noteField = (NoteField) prototype;
        text = noteField.text;
        style = noteField.style;
        type = "nf";
    }

    public String getText() {
        // A missing text reads as "" and a missing style as DEFAULT, so callers never get null
        // from either getter.
        return text == null ? "" : text;
    }

    public NoteStyle getStyle() {
        return style == null ? NoteStyle.DEFAULT : style;
    }

    @Override
    public Value getNrxValue() {
        return new NoteFieldValue(this);
    }

    @Override
    public String getEditScriptIdentifier() {
        return "OPNoteField";
    }

    /**
     * Read and written in lowercase through UpperCaseTransformer.
     */
    public enum NoteStyle {
        DEFAULT, INFO, WARNING, ERROR
    }
}
