/*
 * Carries only a message and no cause. Being unchecked, it needs no throws clause in the methods
 * that throw it.
 */
package com.zenrivo.easysquare.editsession.exceptions;

/**
 * No element of the form has the uuid asked for. Unchecked, like a failed lookup in a map.
 */
public class ElementNotFoundException extends RuntimeException {

    public ElementNotFoundException(String message) {
        super(message);
    }
}
