/*
 * Subclasses get their identity and expression runtime from here and supply the rest: each returns
 * a fixed edit-script name and may override getNrxValue and prepareData. The field initializers
 * run in every constructor, including the prototype one, so two elements can share an XML id but
 * never a uuid.
 */
package com.zenrivo.easysquare.data;

import com.zenrivo.easysquare.editsession.ModelExpressionRuntime;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import org.simpleframework.xml.Attribute;

/**
 * Base of every element read from a form: the XML id, a uuid, and the runtime that evaluates the
 * element's expressions.
 */
public abstract class BaseElement {

    @Attribute(name = "id", required = false)
    protected String xmlId;

    /**
     * Not in the XML, so every element read from XML gets a fresh uuid; a form stored as JSON keeps
     * its uuids, which its choice fields' selected chains are matched by.
     */
    protected String uuid = Utils.createUUID();

    /**
     * Set by the initializer, which also runs when Gson creates the element through its no-arg
     * constructor.
     */
    protected transient ModelExpressionRuntime expressionRuntime = ModelExpressionRuntime.getInstance();

    public BaseElement() {
    }

    /**
     * Copies the XML id; the copy keeps its own fresh uuid.
     */
    public BaseElement(BaseElement prototype) {
        xmlId = prototype.xmlId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getId() {
        return xmlId;
    }

    public void setId(String id) {
        xmlId = id;
    }

    /**
     * A plain value; form elements and choices return their own wrappers.
     */
    public Value getNrxValue() {
        // Each call makes a new Value; nothing is cached.
        return new Value();
    }

    /**
     * Called after the element is read. Subclasses link their children here.
     */
    public void prepareData() {
    }

    /**
     * A fixed name for each kind of element, e.g. "OPResource" for Resource.
     */
    public abstract String getEditScriptIdentifier();
}
