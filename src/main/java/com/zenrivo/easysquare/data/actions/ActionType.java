/*
 * Base of the action kinds. Each subclass sets its type code in its constructor and adds its own
 * attributes and equality.
 */
package com.zenrivo.easysquare.data.actions;

import java.io.Serializable;

/**
 * What an action does. The type code names the kind, for example "cfat" for closing a form; the
 * stored JSON uses it to create the right class.
 */
public abstract class ActionType implements Serializable {

    protected String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sets the type code of this class.
     */
    public abstract void setDerivedType();
}
