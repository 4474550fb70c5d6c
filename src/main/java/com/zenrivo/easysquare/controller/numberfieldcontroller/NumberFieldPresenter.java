/*
 * Keeps a number field's Double and its view in step. updateView hands the view the raw string
 * used while editing and the formatted one, which also decides the clear icon. updateNumber parses
 * typed text without the suffix and records a real change as old and new strings, empty for no
 * number; an unchanged number only redraws the view.
 */
package com.zenrivo.easysquare.controller.numberfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.NumberField;

/**
 * Shows a number field (raw while edited, formatted with its suffix otherwise) and writes a
 * changed number, computed from the typed text, into the edit session.
 */
public class NumberFieldPresenter extends BaseFieldPresenter<NumberFieldView> {

    private final NumberField fieldModel;
    private NumberFieldView view;

    NumberFieldPresenter(NumberField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(NumberFieldView view) {
        this.view = view;
        view.initView();
        // The keyboard type is set once on attach, after initView.
        view.initKeyboardType(fieldModel.getKeyboardType());
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        String formatted = fieldModel.getConcatenatedNumber();
        view.updateTextView(fieldModel.getStringForNumber(), formatted);
        view.updateClearIconVisibility(formatted);
        super.updateView();
    }

    void updateNumber(String text) {
        Double oldNumber = fieldModel.getNumber();
        // Blank text clears the number; with suffix "kg", "12 kg" is parsed as "12".
        Double newNumber = text == null || text.trim().isEmpty() ? null : fieldModel.getNumberFromText(text.replace(fieldModel.getSuffix(), "").trim());
        // Null-safe comparison where null against null counts as unchanged; redrawing restores the
        // formatted text.
        if (oldNumber == null ? newNumber == null : oldNumber.equals(newNumber)) {
            updateView();
            return;
        }
        fieldModel.setNumber(newNumber);
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(
                    oldNumber == null ? "" : String.valueOf(oldNumber), newNumber == null ? "" : String.valueOf(newNumber)));
        }
    }
}
