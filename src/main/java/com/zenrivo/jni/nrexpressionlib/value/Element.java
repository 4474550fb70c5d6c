/*
 * Pairs a name with a Single or Multi mode. LookupDescription keeps these in path order for the
 * delegate to resolve.
 */
package com.zenrivo.jni.nrexpressionlib.value;

/**
 * One step of a refname path: Single finds the nearest element with the name, Multi every one.
 */
public class Element {

    public enum ElementType {
        Single, Multi
    }

    public String name;
    public ElementType type;

    public Element(String name, ElementType type) {
        this.name = name;
        this.type = type;
    }
}
