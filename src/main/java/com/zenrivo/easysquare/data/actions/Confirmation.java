/*
 * Holds the single visibility attribute of a confirmation element. getVisibility turns a missing
 * attribute into the empty string, which the class rule treats as always asking.
 */
package com.zenrivo.easysquare.data.actions;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Attribute;

/**
 * Asks the user before an action runs. visibility "true" or "" always asks, "dirty" asks only
 * while the form has edits.
 */
public class Confirmation implements Serializable {

    @Attribute(name = "visibility", required = false)
    private String visibility;

    public String getVisibility() {
        return visibility == null ? "" : visibility;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class; only the stored attribute is then compared.
        if (o == null || getClass() != o.getClass()) return false;
        Confirmation other = (Confirmation) o;
        return Objects.equals(visibility, other.visibility);
    }

    @Override
    public int hashCode() {
        return Objects.hash(visibility);
    }
}
