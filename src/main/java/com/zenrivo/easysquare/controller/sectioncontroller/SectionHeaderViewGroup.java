/*
 * Binds a plain section's header layout and passes taps on its add and remove icons to
 * SectionHeaderPresenter. setModelData must come before createPresenter, which builds the
 * presenter from the model. initView then finds the title, subtitle and icon views that the
 * presenter's init and update calls fill. The delete dialog's confirm button leads back into the
 * presenter's removeSection.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * The header row of a plain section: title, subtitle, and the add (copyable section) and remove
 * (copy) icons.
 */
public class SectionHeaderViewGroup extends EsqFieldViewGroup<SectionHeaderView, SectionHeaderPresenter> implements SectionHeaderView {

    private Section modelData;
    private TextView titleText;
    private TextView subtitleText;
    private IconTextView addIcon;
    private IconTextView removeIcon;

    public SectionHeaderViewGroup(Context context) {
        super(context);
    }

    public SectionHeaderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeaderViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SectionHeaderPresenter createPresenter() {
        if (presenter == null) {
            // Created once and reused, so a later setModelData does not reach a presenter that
            // already exists.
            presenter = new SectionHeaderPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (Section) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        titleText = findViewById(R.id.title_text);
        subtitleText = findViewById(R.id.subtitle_text);
        addIcon = findViewById(R.id.copyable_icon_add);
        removeIcon = findViewById(R.id.copyable_icon_remove);
    }

    @Override
    public void updateTitleView(String title) {
        titleText.setText(title);
        // A null or empty title hides the title view instead of leaving a blank line.
        titleText.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void updateSubTitleTextView(String subTitle) {
        subtitleText.setText(subTitle);
        subtitleText.setVisibility(subTitle == null || subTitle.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void initAddIcon(boolean isCopyable) {
        addIcon.setVisibility(isCopyable ? VISIBLE : GONE);
        // The listener is set whatever isCopyable is, but a GONE icon receives no taps.
        addIcon.setOnClickListener(v -> {
            // Taps are ignored while the field is disabled. Focus leaves all fields before the
            // presenter changes the sheet's structure.
            if (isEnabled) {
                removeFocusFromAllViews();
                presenter.addCopyableSectionButtonPressed();
            }
        });
    }

    @Override
    public void initRemoveIcon(boolean isCopy) {
        removeIcon.setVisibility(isCopy ? VISIBLE : GONE);
        removeIcon.setOnClickListener(v -> {
            if (isEnabled) {
                removeFocusFromAllViews();
                presenter.removeCopyableSectionButtonPressed();
            }
        });
    }

    @Override
    public void showDeleteConfirmationDialog() {
        // Confirming deletes through the presenter. Cancel has no listener, so it only closes the
        // dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.section_deletetitle)
                .setMessage(R.string.section_deletetext)
                .setPositiveButton(R.string.choice_menutitledelete, (d, w) -> presenter.removeSection())
                .setNegativeButton(R.string.signature_cancel, null)
                .create();
        dialog.show();
        // Called after show. A touch outside then leaves the dialog open, while the back key still
        // cancels it, as the builder's default allows.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onTouchExecuteMainTask() {
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
