/*
 * Holds the map application attribute. The constructor stamps the type code "omat" through
 * setDerivedType, and equality rests on the application alone.
 */
package com.zenrivo.easysquare.data.actions;

import java.util.Objects;

import org.simpleframework.xml.Attribute;

/**
 * Shows the form head's address on a map, in the application named, e.g. "comgooglemaps".
 */
public class OpenMapActionType extends ActionType {

    @Attribute(name = "application", required = false)
    private String application;

    public OpenMapActionType() {
        setDerivedType();
    }

    public String getApplication() {
        return application;
    }

    @Override
    public void setDerivedType() {
        type = "omat";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check fixes the type code, so only application is compared. Two actions with
        // no application attribute are equal.
        if (o == null || getClass() != o.getClass()) return false;
        OpenMapActionType other = (OpenMapActionType) o;
        return Objects.equals(application, other.application);
    }

    @Override
    public int hashCode() {
        return Objects.hash(application);
    }
}
