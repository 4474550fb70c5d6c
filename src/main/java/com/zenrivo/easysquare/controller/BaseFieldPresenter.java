/*
 * The constructor resolves the edit session once from its id through EditSessionProvider, leaving
 * it null when no id is given. attachView stores the view, and updateView pushes the field's state
 * to it. updateView does nothing until both a view and a field are present.
 */
package com.zenrivo.easysquare.controller;

import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionProvider;

/**
 * Base of the field presenters: holds the field, the edit session it is edited in and the view,
 * and pushes the field's common state (title, placeholder, editable, required, invalid) to the
 * view.
 */
public abstract class BaseFieldPresenter<V extends EsqFieldView> {

    public EditSession editSession;
    private final FormElement formElement;
    private V baseView;

    public BaseFieldPresenter(FormElement formElement, String sessionId) {
        this.formElement = formElement;
        this.editSession = sessionId != null ? EditSessionProvider.getInstance().getEditSession(sessionId) : null;
    }

    public void attachView(V view) {
        this.baseView = view;
    }

    protected void updateView() {
        if (baseView == null || formElement == null) return;
        baseView.updateTitleView(formElement.getTitle());
        baseView.updatePlaceholderView(formElement.getPlaceholder());
        baseView.updateEditableState(formElement.isEditable());
        // The required mark stays on only while the field is still unfilled; once the field is
        // filled out, false is sent.
        baseView.updateRequiredState(formElement.isRequired() && !formElement.isFilledOut());
        // An error shows only when the field allows the invalid icon and also fails validation.
        baseView.updateErrorState(formElement.isShowInvalidIcon() && !formElement.isValid());
    }
}
