/*
 * Carries the path's steps in order to RuntimeDelegate.lookup by way of Runtime.lookup.
 * getElements hands out the stored list itself.
 */
package com.zenrivo.jni.nrexpressionlib.value;

import java.util.ArrayList;

/**
 * A refname path such as {a/*b}, handed to the RuntimeDelegate to find form elements.
 */
public class LookupDescription {
    private final ArrayList<Element> elements;

    public LookupDescription(ArrayList<Element> elements) {
        this.elements = elements;
    }

    public ArrayList<Element> getElements() {
        return elements;
    }
}
