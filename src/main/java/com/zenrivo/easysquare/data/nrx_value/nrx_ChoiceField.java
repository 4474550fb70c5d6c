/*
 * Exposes a choice field to expressions as a List of its selected choices, each wrapped by the
 * choice's own getNrxValue. isSelected matches those selected choices against given values by one
 * attribute.
 */
package com.zenrivo.easysquare.data.nrx_value;

import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.value.ListValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.ValueType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A choice field as a List: its selected choices, each as an nrx_Choice.
 */
public class nrx_ChoiceField extends FormElementValue<ChoiceField> {

    public nrx_ChoiceField(ChoiceField element) {
        super(element);
        valueType = ValueType.List;
    }

    @Override
    public Value performAccess(String identifier) {
        if ("promoteToValue".equals(identifier) || "selected".equals(identifier)) {
            ArrayList<Value> selected = new ArrayList<>();
            for (Choice choice : element.getSelectedChoices()) {
                selected.add(choice.getNrxValue());
            }
            return new ListValue(selected);
        }
        return super.performAccess(identifier);
    }

    /**
     * Whether the given attribute ("title", "subtitle" or "id") of a selected choice equals one
     * ("single") or each ("all") of the values.
     */
    public boolean isSelected(String mode, String attribute, ArrayList<Value> values) throws EvaluationError {
        // Reads the chosen attribute of every selected choice as a string; duplicates collapse
        // into one.
        Set<String> selected = new HashSet<>();
        for (Choice choice : element.getSelectedChoices()) {
            selected.add(choice.getNrxValue().performAccess(attribute).stringValue());
        }
        // Any mode other than "all" behaves as "single". With selected titles {A, B}: single [C,
        // B] returns true at B, all [A, C] returns false at C, all [A, B] returns true after the
        // loop, and all [] returns false.
        boolean all = "all".equals(mode);
        for (Value value : values) {
            if (selected.contains(value.stringValue()) != all) {
                return !all;
            }
        }
        return all && !values.isEmpty();
    }
}
