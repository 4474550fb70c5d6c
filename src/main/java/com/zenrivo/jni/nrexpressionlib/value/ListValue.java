/*
 * Holds a list of expression values that equals another list only when both have the same length
 * and pairwise equal elements.
 */
package com.zenrivo.jni.nrexpressionlib.value;

import java.util.ArrayList;
import java.util.List;

public class ListValue extends Value {
    public ArrayList<Value> elements;

    public ListValue(ArrayList<Value> elements) {
        this.elements = elements;
        valueType = ValueType.List;
    }

    public List<Value> sequence() {
        // Returns the backing list itself, so changes made through it change this value.
        return elements;
    }

    @Override
    public boolean isEqualTo(Value otherValue) {
        // The size check rejects [1, 2] against [1, 2, 3] without looking at any element. Two
        // empty lists are equal.
        if (!super.isEqualTo(otherValue) || !(otherValue instanceof ListValue)
                || ((ListValue) otherValue).elements.size() != elements.size()) {
            return false;
        }
        for (int i = 0; i < elements.size(); i++) {
            if (!elements.get(i).isEqualTo(((ListValue) otherValue).elements.get(i))) {
                return false;
            }
        }
        return true;
    }
}
