/*
 * Converts to null text and to false, but not to a number, so arithmetic on it throws from Value.
 * toString still prints null.
 */
package com.zenrivo.jni.nrexpressionlib.value;

/**
 * The null literal and the result of a lookup without a match: its text is null and it counts as
 * false.
 */
public class NullValue extends Value {

    public NullValue() {
        valueType = ValueType.Null;
    }

    @Override
    public String stringValue() {
        return null;
    }

    @Override
    public boolean boolValue() {
        return false;
    }

    @Override
    public String toString() {
        return "null";
    }
}
