/*
 * Wraps a NumberField form element as a Number-typed expression value, so expressions can read its
 * properties and do arithmetic and comparisons on it. An empty field (null number) reads as 0.0
 * through numberValue. Each arithmetic operator builds a NumberValue from that result and forwards
 * the other operand to it.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.NumberValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

public class NumberFieldValue extends FormElementValue<NumberField> {

	public NumberFieldValue(NumberField element) {
		super(element);
		valueType = ValueType.Number;
	}
	
	@Override
	public Value performAccess(String identifier) {
		// "number" and "promoteToValue" give the numeric value, "formattedContent" gives the
		// element's concatenated number text, and "empty" tells whether no number is set; any
		// other identifier goes to the superclass.
		switch(identifier) {
			case "number":
			case "promoteToValue":
				return new NumberValue(numberValue());
			case "formattedContent":
				element.getNumber();
				return new StringValue(element.getConcatenatedNumber());
			case "empty":
				return new BoolValue(element.getNumber() == null);
			default:
				return super.performAccess(identifier);
		}
	}

	@Override
	public double numberValue() {
		return element.getNumber() == null ? 0.0 : element.getNumber().doubleValue();
	}

	/**
	 * NumberValue does the arithmetic, so an empty field acts as 0; for example, empty + 5 gives
	 * 5.
	 */
	@Override
	public Value add(Value otherValue) throws EvaluationError {
		return new NumberValue(numberValue()).add(otherValue);
	}

	@Override
	public Value subtract(Value otherValue) throws EvaluationError {
		 return new NumberValue(numberValue()).subtract(otherValue);
	}

	@Override
	public Value multiplyWith(Value otherValue) throws EvaluationError {
		return new NumberValue(numberValue()).multiplyWith(otherValue);
	}

	@Override
	public Value divideBy(Value otherValue) throws EvaluationError {
		return new NumberValue(numberValue()).divideBy(otherValue);
	}

	@Override
	public Value modulo(Value otherValue) throws EvaluationError {
		 return new NumberValue(numberValue()).modulo(otherValue);
	}
	
	@Override
	public boolean isEqualTo(Value otherValue) {
		// The superclass check runs first, and any exception while reading the other value's
		// number counts as unequal instead of propagating.
		if (!super.isEqualTo(otherValue)) {
			return false;
		}
		try {
			return numberValue() == otherValue.numberValue();	 
		} catch (Exception e) {
			return false;
		}
	}

	public String toString() {
		// Prints 15 decimals, then trims trailing zeros and then a trailing separator: 2.5 becomes
		// "2.500000000000000" and then "2.5", while 3 becomes "3." and then "3". The comma in the
		// character class covers default locales that format with a decimal comma.
		return String.format("%.15f", numberValue()).replaceAll("0+$", "").replaceAll("[.,]+$", "");
	}

	@Override
	public ComparisonResult compare(Value otherValue) throws EvaluationError {
		// Unlike the arithmetic operators, comparison rejects an empty field instead of treating
		// it as 0.
		if (element.getNumber() == null) {
			throw new EvaluationError("Cannot compare null value.");
		}
		return (numberValue() < otherValue.numberValue())
				? ComparisonResult.OrderedAscending
				: (numberValue() == otherValue.numberValue())
				? ComparisonResult.OrderedSame
				: ComparisonResult.OrderedDescending;
	}
}
