/*
 * Renders an attachment field as a list of file rows plus an add icon, and forwards taps to its
 * presenter. The factory sets the model and session, then createPresenter builds the presenter
 * once from them. When the presenter is attached it calls initView, which finds the list and the
 * icon. Each updateFiles call rebuilds every row from the given list, and both the add icon and a
 * touch on the field lead to the presenter's file picker.
 */
package com.zenrivo.easysquare.controller.attachmentfieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.AttachedFile;
import com.zenrivo.easysquare.data.forms.AttachmentField;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.List;

/**
 * An attachment field: one row per attached file (type icon, name, remove icon) and the add icon.
 */
public class AttachmentFieldViewGroup extends EsqFieldViewGroup<AttachmentFieldView, AttachmentFieldPresenter> implements AttachmentFieldView {

    /**
     * Must be set through setModelData before createPresenter, which passes it to the presenter.
     */
    private AttachmentField modelData;
    private LinearLayout fileList;
    private IconTextView addIcon;

    public AttachmentFieldViewGroup(Context context) {
        super(context);
    }

    public AttachmentFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public AttachmentFieldPresenter createPresenter() {
        // Returns the same presenter on later calls, so a second call does not create another one.
        if (presenter == null) {
            presenter = new AttachmentFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (AttachmentField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        fileList = findViewById(R.id.attachment_files);
        addIcon = findViewById(R.id.attachment_add);
        // The add icon runs the same path as a touch on the field, so the enabled and visibility
        // checks apply to both.
        addIcon.setOnClickListener(v -> onTouchExecuteMainTask());
    }

    @Override
    public void updateFiles(List<AttachedFile> files, boolean canRemove) {
        // Rows are rebuilt from scratch each time, so removed files disappear and no row is shown
        // twice.
        fileList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (AttachedFile file : files) {
            // Inflated without attaching, so that the row gets the list's layout parameters and is
            // added only once, by addView below.
            View row = inflater.inflate(R.layout.itemview_attachment, fileList, false);
            ((IconTextView) row.findViewById(R.id.attachment_type)).setIcon(file.getTypeIconName());
            ((TextView) row.findViewById(R.id.attachment_name)).setText(file.getName());
            View remove = row.findViewById(R.id.attachment_remove);
            // A non-editable field still lists its files but hides the remove buttons.
            remove.setVisibility(canRemove ? VISIBLE : GONE);
            // Each listener captures its own file, so a tap removes exactly that file from the
            // model.
            remove.setOnClickListener(v -> presenter.removeFile(file));
            fileList.addView(row);
        }
    }

    @Override
    public void updateAddIconState(boolean canAdd) {
        addIcon.setVisibility(canAdd ? VISIBLE : GONE);
    }

    @Override
    public void onTouchExecuteMainTask() {
        // A touch does nothing while the field is disabled or full, because the presenter hides
        // the icon once the maximum is reached.
        if (isEnabled && addIcon.getVisibility() == VISIBLE) {
            // Focus is cleared first so that an open text field loses it before the picker covers
            // the screen.
            removeFocusFromAllViews();
            presenter.addFiles();
        }
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
