/*
 * Read-only widget for a note field. The presenter is built lazily from the model set by
 * setModelData, and initView finds the text view that updateNoteText fills. The editable,
 * required, error and touch hooks are empty, so a note never changes look or reacts to touch.
 */
package com.zenrivo.easysquare.controller.notefieldcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.NoteField;

/**
 * A note: its title and text, nothing to edit.
 */
public class NoteFieldViewGroup extends EsqFieldViewGroup<NoteFieldView, NoteFieldPresenter> implements NoteFieldView {

    private NoteField modelData;
    private TextView noteText;

    public NoteFieldViewGroup(Context context) {
        super(context);
    }

    public NoteFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public NoteFieldPresenter createPresenter() {
        // One presenter per view group, created on the first call.
        if (presenter == null) {
            presenter = new NoteFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (NoteField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        noteText = findViewById(R.id.note_text);
    }

    @Override
    public void updateNoteText(String text) {
        noteText.setText(text);
        // A null or empty text hides the view, so an empty note takes no room.
        noteText.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        // a note is read in every state
    }

    @Override
    public void updateRequiredState(boolean isRequired) {
    }

    @Override
    public void onTouchExecuteMainTask() {
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
