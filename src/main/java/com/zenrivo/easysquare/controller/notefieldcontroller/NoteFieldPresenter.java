/*
 * Passes a note field's text to its view on attach and on every updateView, before the base
 * class's own update; nothing is written back.
 */
package com.zenrivo.easysquare.controller.notefieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.NoteField;

/**
 * Shows the (computed) text of a note field.
 */
public class NoteFieldPresenter extends BaseFieldPresenter<NoteFieldView> {

    private final NoteField fieldModel;
    private NoteFieldView view;

    NoteFieldPresenter(NoteField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(NoteFieldView view) {
        // Stored and initialised before updateView reads it.
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateNoteText(fieldModel.getText());
        super.updateView();
    }
}
