/*
 * An audio field whose recording is an optional audio element; its type code is "af".
 */
package com.zenrivo.easysquare.data.forms;

import com.zenrivo.easysquare.data.BaseElement;

import org.simpleframework.xml.Element;

/**
 * A field holding one audio recording.
 */
public class AudioField extends Field {

    @Element(name = "audio", required = false)
    private Audio audio;

    public AudioField() {
        type = "af";
    }

    /**
     * The copy shares the prototype's recording.
     */
    public AudioField(BaseElement prototype) {
        super(prototype);
        // The prototype must be an AudioField, or this cast throws ClassCastException.
        audio = ((AudioField) prototype).audio;
        type = "af";
    }

    public Audio getAudio() {
        return audio;
    }

    @Override
    public String getEditScriptIdentifier() {
        // Identifier for this field class in the edit script.
        return "OPAudioField";
    }
}
