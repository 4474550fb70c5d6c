/*
 * Every operator and conversion here throws EvaluationError naming the value's kind, so an
 * operation works only where a subclass overrides it. The evaluator can therefore handle every
 * value through this one type. isEqualTo and toString never throw: equality is a plain boolean,
 * and toString falls back to the kind's name.
 */
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

/**
 * Base of all expression values. A plain Value is an unknown symbol: it converts to nothing and
 * supports no operator. Subclasses override what their type supports.
 */
public class Value {

    public enum ComparisonResult {
        OrderedAscending, OrderedSame, OrderedDescending
    }

    /**
     * Each subclass sets this in its constructor. isEqualTo and every error message rely on it.
     */
    public ValueType valueType = ValueType.Undefined;

    public String stringValue() throws EvaluationError {
        throw new EvaluationError("cannot convert " + valueType + " to String");
    }

    public double numberValue() throws EvaluationError {
        throw new EvaluationError("cannot convert " + valueType + " to Number");
    }

    public boolean boolValue() throws EvaluationError {
        throw new EvaluationError("cannot convert " + valueType + " to Bool");
    }

    public Value add(Value otherValue) throws EvaluationError {
        throw new EvaluationError("cannot add to " + valueType);
    }

    public Value subtract(Value otherValue) throws EvaluationError {
        throw new EvaluationError("cannot subtract from " + valueType);
    }

    public Value multiplyWith(Value otherValue) throws EvaluationError {
        throw new EvaluationError("cannot multiply " + valueType);
    }

    public Value divideBy(Value otherValue) throws EvaluationError {
        throw new EvaluationError("cannot divide " + valueType);
    }

    public Value modulo(Value otherValue) throws EvaluationError {
        throw new EvaluationError("cannot take modulo of " + valueType);
    }

    /**
     * The base check only tells whether both values are of the same type; subclasses call it
     * first and then compare their contents.
     */
    public boolean isEqualTo(Value otherValue) {
        // Two plain Values are both Undefined and so count as equal. Comparing with null is always
        // false.
        return otherValue != null && valueType == otherValue.valueType;
    }

    public ComparisonResult compare(Value otherValue) throws EvaluationError {
        throw new EvaluationError("cannot compare " + valueType);
    }

    /**
     * Unknown members give an Undefined value, like unknown symbols.
     */
    public Value performAccess(String identifier) {
        // Ignores the identifier: every access gives a fresh Undefined that converts to nothing
        // and fails every operator.
        return new Value();
    }

    protected static ComparisonResult resultOf(int comparison) {
        // Only the sign counts: a compareTo result of -7 gives OrderedAscending, 0 gives
        // OrderedSame and 3 gives OrderedDescending.
        return comparison < 0 ? ComparisonResult.OrderedAscending
                : comparison == 0 ? ComparisonResult.OrderedSame : ComparisonResult.OrderedDescending;
    }

    @Override
    public String toString() {
        try {
            return stringValue();
        } catch (EvaluationError e) {
            // A plain Value prints as "Undefined" instead of throwing.
            return valueType.name();
        }
    }
}
