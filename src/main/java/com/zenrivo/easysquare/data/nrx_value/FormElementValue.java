/*
 * Wraps a form element so the expression library can handle it as a Value. Each subclass sets
 * valueType and answers "promoteToValue" and its own names in performAccess. Every conversion and
 * operator here passes on to that promoted value, so a check box used in a boolean test uses its
 * checked state.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

/**
 * Exposes a form element to the expression evaluator. Conversions and operators work on the plain
 * value that performAccess("promoteToValue") gives; an element without one (a section, a sheet)
 * converts to nothing and only equals itself.
 */
public class FormElementValue<T extends BaseElement> extends Value {

    /**
     * Compared by reference in isEqualTo.
     */
    protected T element;

    public FormElementValue(T element) {
        this.element = element;
        valueType = ValueType.Element;
    }

    /**
     * Asked anew on every use and never cached, so the result always reflects the element's
     * current state.
     */
    private Value promoted() {
        return performAccess("promoteToValue");
    }

    /**
     * "empty": the element is not filled out.
     */
    @Override
    public Value performAccess(String identifier) {
        // Only FormElement instances answer "empty"; every other name, and every other element
        // type, falls through to the library's Value.
        if ("empty".equals(identifier) && element instanceof FormElement) {
            return new BoolValue(!((FormElement) element).isFilledOut());
        }
        return super.performAccess(identifier);
    }

    @Override
    public String stringValue() throws EvaluationError {
        return promoted().stringValue();
    }

    @Override
    public double numberValue() throws EvaluationError {
        return promoted().numberValue();
    }

    @Override
    public boolean boolValue() throws EvaluationError {
        return promoted().boolValue();
    }

    @Override
    public Value add(Value otherValue) throws EvaluationError {
        return promoted().add(otherValue);
    }

    @Override
    public Value subtract(Value otherValue) throws EvaluationError {
        return promoted().subtract(otherValue);
    }

    @Override
    public Value multiplyWith(Value otherValue) throws EvaluationError {
        return promoted().multiplyWith(otherValue);
    }

    @Override
    public Value divideBy(Value otherValue) throws EvaluationError {
        return promoted().divideBy(otherValue);
    }

    @Override
    public Value modulo(Value otherValue) throws EvaluationError {
        return promoted().modulo(otherValue);
    }

    @Override
    public boolean isEqualTo(Value otherValue) {
        // A wrapper around the very same element equals it before any promotion happens.
        if (otherValue instanceof FormElementValue && ((FormElementValue<?>) otherValue).element == element) {
            return true;
        }
        // Another element value is compared through its promoted value. Equality needs both the
        // base check on the raw argument and the comparison of the promoted values.
        Value other = otherValue instanceof FormElementValue ? ((FormElementValue<?>) otherValue).promoted() : otherValue;
        return super.isEqualTo(otherValue) && promoted().isEqualTo(other);
    }

    @Override
    public ComparisonResult compare(Value otherValue) throws EvaluationError {
        // Unlike isEqualTo, this passes the raw argument on and leaves any conversion to the
        // promoted value.
        return promoted().compare(otherValue);
    }
}
