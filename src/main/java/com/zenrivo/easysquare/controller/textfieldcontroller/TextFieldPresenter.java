/*
 * Connects a TextField model to its view. attachView sets the line count and keyboard type, then
 * updateView shows the text and the clear icon. updateText takes the user's edits back into the
 * model and the edit session.
 */
package com.zenrivo.easysquare.controller.textfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.TextField;

/**
 * Shows a text field's text and writes a changed text into the edit session.
 */
public class TextFieldPresenter extends BaseFieldPresenter<TextFieldView> {

    private final TextField fieldModel;
    private TextFieldView view;

    TextFieldPresenter(TextField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(TextFieldView view) {
        this.view = view;
        view.initView();
        // the line count comes first, the keyboard type reads the lines
        view.initLineCount(fieldModel.getMultiLines());
        view.initKeyboardType(fieldModel.getKeyboardType());
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateTextView(fieldModel.getText());
        view.updateClearIconVisibility(fieldModel.getText());
        super.updateView();
    }

    void updateText(String text) {
        String oldText = fieldModel.getText();
        // Null or unchanged text is dropped, so the same edit is never recorded twice. For
        // example, old "a" and new "a" returns here, while old null and new "" goes on.
        if (text == null || text.equals(oldText)) return;
        fieldModel.setText(text);
        // a scanned code reaches the model first; the field shows it before it loses its focus
        view.updateTextView(text);
        // Without an edit session the model still changes, but no EditChange is recorded.
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldText, text));
        }
    }
}
