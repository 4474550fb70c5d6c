/*
 * Presenter of a checkbox field. updateView pushes the checked state, the subtitle and the tooltip
 * to the view, and toggle flips the model and records the change. attachView must run first so
 * that the view is initialized before the first update.
 */
package com.zenrivo.easysquare.controller.checkboxfieldcontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.CheckBoxField;

/**
 * Shows a checkbox field and writes a toggle into the edit session.
 */
public class CheckBoxFieldPresenter extends BaseFieldPresenter<CheckBoxFieldView> {

    private final CheckBoxField fieldModel;
    private CheckBoxFieldView view;

    CheckBoxFieldPresenter(CheckBoxField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(CheckBoxFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateCheckedState(fieldModel.isChecked());
        view.updateSubtitleView(fieldModel.getSubtitle());
        view.updateTooltip(fieldModel.getTooltip());
        super.updateView();
    }

    /**
     * Flips the model and records the old and new values as strings. For example, unchecked
     * becomes checked as the change "false" to "true". Without an edit session only the model
     * changes.
     */
    void toggle() {
        boolean oldValue = fieldModel.isChecked();
        fieldModel.setChecked(!oldValue);
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(String.valueOf(oldValue), String.valueOf(!oldValue)));
        }
    }
}
