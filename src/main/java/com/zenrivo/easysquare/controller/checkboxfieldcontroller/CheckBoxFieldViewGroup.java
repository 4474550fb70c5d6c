/*
 * Renders a checkbox field through a view binding, and its presenter owns the value.
 * createPresenter builds the presenter once from the model and session, which the factory sets
 * beforehand. initView binds the child views, which every update method below depends on. The
 * editable state controls the greyed text and the lock icon, and a touch toggles the value.
 */
package com.zenrivo.easysquare.controller.checkboxfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.databinding.ViewgroupFormelementCheckboxfieldBinding;

/**
 * A checkbox field: check mark, title, subtitle, a lock while it can't be changed and the tooltip
 * button. A touch toggles it.
 */
public class CheckBoxFieldViewGroup extends EsqFieldViewGroup<CheckBoxFieldView, CheckBoxFieldPresenter> implements CheckBoxFieldView {

    /**
     * Must be set before createPresenter, which passes it to the presenter.
     */
    private CheckBoxField modelData;
    private ViewgroupFormelementCheckboxfieldBinding binding;

    public CheckBoxFieldViewGroup(Context context) {
        super(context);
    }

    public CheckBoxFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public CheckBoxFieldPresenter createPresenter() {
        if (presenter == null) {
            presenter = new CheckBoxFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (CheckBoxField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        // Binds to this view's own children after the base setup; the update methods use this
        // binding, so they need initView to have run first.
        binding = ViewgroupFormelementCheckboxfieldBinding.bind(this);
    }

    @Override
    public void updateCheckedState(boolean checked) {
        // The check mark and the empty box are icon glyphs stored as string resources.
        binding.checkIcon.setIcon(getResources().getString(checked ? R.string.form_icon_check : R.string.form_icon_unchecked));
    }

    @Override
    public void updateSubtitleView(String subtitle) {
        binding.subtitleText.setText(subtitle);
        // A null or empty subtitle hides the line so it takes no space.
        binding.subtitleText.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void updateTooltip(String tooltip) {
        boolean hasTooltip = tooltip != null && !tooltip.isEmpty();
        binding.tooltipContainer.getRoot().setVisibility(hasTooltip ? VISIBLE : GONE);
        // The listener captures this tooltip text and shows it as a long toast; it is set even
        // when the button is hidden.
        binding.tooltipContainer.tooltipButton.setOnClickListener(v -> Toast.makeText(context, tooltip, Toast.LENGTH_LONG).show());
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        // Title and subtitle turn grey while the field cannot be edited.
        binding.titleText.setEditable(isEditable);
        binding.subtitleText.setEditable(isEditable);
        // The lock icon appears exactly when the field cannot be edited.
        binding.lockIcon.setVisibility(isEditable ? GONE : VISIBLE);
    }

    @Override
    public void updateRequiredState(boolean isRequired) {
        super.updateRequiredState(isRequired);
        binding.titleText.setRequired(isRequired);
    }

    @Override
    public void onTouchExecuteMainTask() {
        // Focus is cleared first so that an open text field loses it before the value flips.
        removeFocusFromAllViews();
        presenter.toggle();
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
