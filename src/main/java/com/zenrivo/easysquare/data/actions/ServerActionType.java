/*
 * Holds a form command for the server, read from XML attributes through Simple XML annotations and
 * carried through JSON by toJSONObject and fromJson. fromJson picks the class by the type code, so
 * JSON written by a close-form action comes back as a CloseFormActionType with its own flags. The
 * Boolean attributes stay null when the XML leaves them out, and the getters read null as false.
 */
package com.zenrivo.easysquare.data.actions;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;

/**
 * Sends a command for the form to the server.
 */
public class ServerActionType extends ActionType {

    /**
     * Keys shared by toJSONObject and fromJson; the type key carries the code that the inherited
     * type field holds.
     */
    private static final String JSON_TYPE = "type";
    private static final String JSON_COMMAND = "command";
    private static final String JSON_WAIT_FOR_RESPONSE = "waitForResponse";
    private static final String JSON_LOCKS_FORM = "locksForm";
    private static final String JSON_ACTION_PARAMS = "actionParams";

    @Attribute(name = "command", required = false)
    private String command;

    @Attribute(name = "waitForResponse", required = false)
    private Boolean waitForResponse;

    @Attribute(name = "locksForm", required = false)
    private Boolean locksForm;

    /**
     * Parameters from the q part of an oppc link; not part of the XML.
     */
    private String actionParams;

    /**
     * The subclass constructor runs after this one, so CloseFormActionType overwrites the "sat"
     * set here with its own code.
     */
    public ServerActionType() {
        setDerivedType();
    }

    /**
     * A null object gives null. The type code decides whether a close-form action is created, with
     * its own flags.
     */
    public static ServerActionType fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // optString gives an empty string for a missing key, so only the exact code "cfat" gives a
        // close-form action; any other code gives a plain one.
        ServerActionType actionType = "cfat".equals(json.optString(JSON_TYPE))
                ? new CloseFormActionType() : new ServerActionType();
        actionType.command = json.optString(JSON_COMMAND, null);
        // optBoolean gives false for a missing key, so a read action holds false rather than null;
        // the getters read both alike, equals does not.
        actionType.waitForResponse = json.optBoolean(JSON_WAIT_FOR_RESPONSE);
        actionType.locksForm = json.optBoolean(JSON_LOCKS_FORM);
        actionType.actionParams = json.optString(JSON_ACTION_PARAMS, null);
        if (actionType instanceof CloseFormActionType) {
            ((CloseFormActionType) actionType).readFlags(json);
        }
        return actionType;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_TYPE, type);
        json.put(JSON_COMMAND, command);
        // The getters write false for an unset flag, so unset and false come back the same from
        // fromJson.
        json.put(JSON_WAIT_FOR_RESPONSE, isWaitForResponse());
        json.put(JSON_LOCKS_FORM, isLocksForm());
        // put with a null value leaves the key out, and fromJson then reads null back through the
        // default of optString.
        json.put(JSON_ACTION_PARAMS, actionParams);
        return json;
    }

    public String getCommand() {
        return command;
    }

    public boolean isWaitForResponse() {
        return waitForResponse != null && waitForResponse;
    }

    public boolean isLocksForm() {
        return locksForm != null && locksForm;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    @Override
    public void setDerivedType() {
        type = "sat";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerActionType other = (ServerActionType) o;
        // actionParams and the type code take no part here; the getClass check keeps a plain
        // action unequal to a close-form one with the same fields.
        return Objects.equals(command, other.command) && Objects.equals(waitForResponse, other.waitForResponse) && Objects.equals(locksForm, other.locksForm);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal actions hash alike.
        return Objects.hash(command, waitForResponse, locksForm);
    }
}
