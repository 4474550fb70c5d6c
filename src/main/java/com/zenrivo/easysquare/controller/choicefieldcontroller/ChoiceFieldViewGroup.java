/*
 * Renders a choice field as one line of text, either the selected titles or a placeholder, and
 * forwards a touch to the presenter, which opens the list. The factory sets the model and session
 * before createPresenter builds the presenter once. initView finds the text view, which all the
 * update methods below depend on.
 */
package com.zenrivo.easysquare.controller.choicefieldcontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.util.widget.EsqTextView;

/**
 * A choice field: the titles of its selected choices and an arrow; a touch opens the choice list.
 */
public class ChoiceFieldViewGroup extends EsqFieldViewGroup<ChoiceFieldView, ChoiceFieldPresenter> implements ChoiceFieldView {

    /**
     * Must be set before createPresenter, which passes it to the presenter.
     */
    private ChoiceField modelData;
    private EsqTextView selectionText;

    public ChoiceFieldViewGroup(Context context) {
        super(context);
    }

    public ChoiceFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChoiceFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ChoiceFieldPresenter createPresenter() {
        // Reuses the existing presenter, so a second call does not create another one.
        if (presenter == null) {
            presenter = new ChoiceFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (ChoiceField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        selectionText = findViewById(R.id.selection_text);
    }

    @Override
    public void updateSelectionText(String text) {
        selectionText.setText(text);
    }

    @Override
    public void updatePlaceholderView(String placeholder) {
        // Set as a hint, so it shows only while no choice is selected.
        selectionText.setHint(placeholder);
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        // The text turns grey while the field cannot be edited.
        selectionText.setEditable(isEditable);
    }

    @Override
    public void updateRequiredState(boolean isRequired) {
        super.updateRequiredState(isRequired);
        // The required mark is applied to the text itself.
        selectionText.setRequired(isRequired);
    }

    @Override
    public void onTouchExecuteMainTask() {
        // Focus is cleared first so that an open text field loses it before the list opens.
        removeFocusFromAllViews();
        presenter.openChoiceList();
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
