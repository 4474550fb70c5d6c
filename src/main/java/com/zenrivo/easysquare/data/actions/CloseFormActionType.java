package com.zenrivo.easysquare.data.actions;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;

/**
 * The server action sent when a form is closed.
 */
public class CloseFormActionType extends ServerActionType {

    private static final String JSON_FORCE_SAVE = "forceSave";
    private static final String JSON_SHOW_DISCARD_QUESTION = "showDiscardQuestion";

    @Attribute(name = "forceSave", required = false)
    private Boolean forceSave;

    @Attribute(name = "showDiscardQuestion", required = false)
    private Boolean showDiscardQuestion;

    public CloseFormActionType() {
        type = "cfat";
    }

    /**
     * Without it the edits are discarded and the action is sent without the form.
     */
    public boolean forceSave() {
        return forceSave != null && forceSave;
    }

    /**
     * Asks before discarding edits unless the attribute is false.
     */
    public boolean showDiscardQuestion() {
        return showDiscardQuestion == null || showDiscardQuestion;
    }

    /**
     * Reads the flags that toJSONObject wrote; a flag that was not set stays unset.
     */
    void readFlags(JSONObject json) {
        forceSave = json.has(JSON_FORCE_SAVE) ? json.optBoolean(JSON_FORCE_SAVE) : null;
        showDiscardQuestion = json.has(JSON_SHOW_DISCARD_QUESTION) ? json.optBoolean(JSON_SHOW_DISCARD_QUESTION) : null;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = super.toJSONObject();
        json.put(JSON_FORCE_SAVE, forceSave);
        json.put(JSON_SHOW_DISCARD_QUESTION, showDiscardQuestion);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        CloseFormActionType other = (CloseFormActionType) o;
        return Objects.equals(forceSave, other.forceSave) && Objects.equals(showDiscardQuestion, other.showDiscardQuestion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), forceSave, showDiscardQuestion);
    }
}
