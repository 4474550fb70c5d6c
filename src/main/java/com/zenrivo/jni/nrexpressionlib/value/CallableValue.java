/*
 * Two function values are equal only when they are the same object, even if they wrap the same
 * callable.
 */
package com.zenrivo.jni.nrexpressionlib.value;

import com.zenrivo.jni.nrexpressionlib.nrx_Callable;

/**
 * A function value; a call expression runs it through the Runtime.
 */
public class CallableValue extends Value {
    public final nrx_Callable callable;

    public CallableValue(nrx_Callable callable) {
        this.callable = callable;
        valueType = ValueType.Callable;
    }

    @Override
    public boolean isEqualTo(Value otherValue) {
        return this == otherValue;
    }
}
