/*
 * Holds a true or false result of an expression, and equals only another Bool with the same flag.
 */
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.EvaluationError;

public class BoolValue extends Value {
    private final boolean value;

    public BoolValue(boolean value) {
        this.value = value;
        valueType = ValueType.Bool;
    }

    @Override
    public boolean boolValue() {
        return value;
    }

    /**
     * "true" or "false", which visibility and the other string properties rely on.
     */
    @Override
    public String stringValue() {
        return String.valueOf(value);
    }

    @Override
    public boolean isEqualTo(Value otherValue) {
        try {
            // super rejects other kinds first, so true never equals the string "true". The catch
            // is only there because boolValue declares EvaluationError.
            return super.isEqualTo(otherValue) && value == otherValue.boolValue();
        } catch (EvaluationError e) {
            return false;
        }
    }
}
