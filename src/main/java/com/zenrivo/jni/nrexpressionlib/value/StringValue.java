/*
 * Holds a text result of an expression. + always joins text, ordering compares text, and
 * conversion to a number or a bool succeeds only for text that parses.
 */
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

import java.util.Objects;

public class StringValue extends Value {
    private final String value;

    public StringValue(String value) {
        this.value = value;
        valueType = ValueType.String;
    }

    public static StringValue withValue(String value) {
        return new StringValue(value);
    }

    @Override
    public String stringValue() {
        return value;
    }

    /**
     * Plain decimal text such as "3.5" converts; anything else is an error.
     */
    @Override
    public double numberValue() throws EvaluationError {
        try {
            // trim lets " 3.5 " convert. A null value throws NullPointerException here, and the
            // catch turns that into "not a number: null".
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            throw new EvaluationError("not a number: " + value);
        }
    }

    @Override
    public boolean boolValue() throws EvaluationError {
        // The check ignores case, so "TRUE" is true. Any other text, null included, throws.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        throw new EvaluationError("not a boolean: " + value);
    }

    /**
     * + joins the text of both sides.
     */
    @Override
    public Value add(Value otherValue) throws EvaluationError {
        // A Null on the right joins as the word null: "a" + null gives "anull".
        return new StringValue(value + otherValue.stringValue());
    }

    @Override
    public boolean isEqualTo(Value otherValue) {
        try {
            return super.isEqualTo(otherValue) && Objects.equals(value, otherValue.stringValue());
        } catch (EvaluationError e) {
            return false;
        }
    }

    @Override
    public ComparisonResult compare(Value otherValue) throws EvaluationError {
        // Ordering is by text, not by number: "10" against the number 9 compares "10" with "9" and
        // gives OrderedAscending.
        String other = otherValue.stringValue();
        if (value == null || other == null) {
            throw new EvaluationError("cannot compare null value");
        }
        return resultOf(value.compareTo(other));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
