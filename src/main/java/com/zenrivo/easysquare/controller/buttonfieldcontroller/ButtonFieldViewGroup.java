/*
 * Renders a button field, and its presenter decides what a tap does. The factory sets the model
 * and session, then createPresenter builds the presenter once from them. The presenter calls
 * initView, which wires the click listener, and then updateButton. The title is shown only as the
 * button's text, and a non-editable button is drawn at half opacity.
 */
package com.zenrivo.easysquare.controller.buttonfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.ButtonField;

/**
 * A button field in one of its styles (the layout of the style); the title is the button's text.
 */
public class ButtonFieldViewGroup extends EsqFieldViewGroup<ButtonFieldView, ButtonFieldPresenter> implements ButtonFieldView {

    /**
     * Must be set before createPresenter, which builds the presenter from it.
     */
    private ButtonField modelData;
    private Button button;

    public ButtonFieldViewGroup(Context context) {
        super(context);
    }

    public ButtonFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ButtonFieldPresenter createPresenter() {
        if (presenter == null) {
            presenter = new ButtonFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (ButtonField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        button = findViewById(R.id.form_button);
        // A disabled button plays the locked animation instead of running its action.
        button.setOnClickListener(v -> {
            if (isEnabled) {
                // Focus is cleared before the action runs, so an open text field loses it first.
                removeFocusFromAllViews();
                presenter.buttonClicked();
            } else {
                showLockedAnimation();
            }
        });
    }

    /**
     * Intentionally empty, so the title appears only on the button, where updateButton places it.
     */
    @Override
    public void updateTitleView(String title) {
        // the title is the button's text
    }

    @Override
    public void updateButton(String title, String icon) {
        // The icon argument is not used here; only the title is shown.
        button.setText(title);
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        // Half opacity marks a button that cannot be edited.
        button.setAlpha(isEditable ? 1f : 0.5f);
    }

    @Override
    public void onTouchExecuteMainTask() {
        // A touch on the row runs the button's action directly through the presenter.
        presenter.buttonClicked();
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
