/*
 * Holds a double result of an expression with the arithmetic operators. Each operator returns a
 * new NumberValue built from this value and the other side's numberValue. That lets a numeric
 * string such as "2" take part, while a Bool or Null on the other side throws.
 */
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

public class NumberValue extends Value {
    private final double value;

    public NumberValue(double value) {
        this.value = value;
        valueType = ValueType.Number;
    }

    @Override
    public double numberValue() {
        return value;
    }

    @Override
    public String stringValue() {
        return toString();
    }

    /**
     * + with a string joins the text; otherwise the other side is added as a number.
     */
    @Override
    public Value add(Value otherValue) throws EvaluationError {
        // Only add looks at the other side's kind: 1 + "2" gives "12", but 1 - "2" parses the
        // string and gives -1.
        if (otherValue.valueType == ValueType.String) {
            return new StringValue(toString() + otherValue.stringValue());
        }
        return new NumberValue(value + otherValue.numberValue());
    }

    @Override
    public Value subtract(Value otherValue) throws EvaluationError {
        return new NumberValue(value - otherValue.numberValue());
    }

    @Override
    public Value multiplyWith(Value otherValue) throws EvaluationError {
        return new NumberValue(value * otherValue.numberValue());
    }

    @Override
    public Value divideBy(Value otherValue) throws EvaluationError {
        return new NumberValue(value / nonZero(otherValue.numberValue()));
    }

    @Override
    public Value modulo(Value otherValue) throws EvaluationError {
        return new NumberValue(value % nonZero(otherValue.numberValue()));
    }

    private static double nonZero(double divisor) throws EvaluationError {
        // Comparing a double with 0 also catches -0.0, so both / and % throw instead of giving
        // Infinity or NaN.
        if (divisor == 0) {
            throw new EvaluationError("division by zero");
        }
        return divisor;
    }

    @Override
    public boolean isEqualTo(Value otherValue) {
        try {
            // super rejects other kinds first, so 3 never equals the string "3".
            return super.isEqualTo(otherValue) && value == otherValue.numberValue();
        } catch (EvaluationError e) {
            return false;
        }
    }

    @Override
    public ComparisonResult compare(Value otherValue) throws EvaluationError {
        double other = otherValue.numberValue();
        // A NaN on either side fails both tests and reads as OrderedDescending.
        return resultOf(value < other ? -1 : value == other ? 0 : 1);
    }

    /**
     * Formatted as NumberFieldValue does: 15 decimals, then trailing zeros and a dangling
     * separator stripped, so 3.0 gives "3" and 0.1 + 0.2 gives "0.3".
     */
    @Override
    public String toString() {
        // String.format uses the default locale's decimal separator, hence [.,] in the pattern.
        // Zeros are stripped before the separator: 2.5 gives "2.500000000000000", then "2.5", and
        // 100 gives "100.", then "100".
        return String.format("%.15f", value).replaceAll("0+$", "").replaceAll("[.,]+$", "");
    }
}
