/*
 * Stored in Value.valueType. isEqualTo treats values of different kinds as never equal.
 */
package com.zenrivo.jni.nrexpressionlib.value;

/**
 * The kind of a value. Element is a form element that is none of the plain kinds, Undefined an
 * unknown symbol or member.
 */
public enum ValueType {
    String, Number, Date, Bool, List, Null, Callable, Element, Undefined
}
