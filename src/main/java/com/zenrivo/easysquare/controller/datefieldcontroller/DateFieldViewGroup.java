/*
 * Android widget half of the date field. The presenter is built lazily from the model given to
 * setModelData, so that call comes first; initView looks up the text and clear icon that
 * updateDateText and the clear listener use. A touch asks the presenter for the picker, and
 * showPicker chains a date dialog into a time dialog as the mode needs, handing the final parts to
 * presenter.updateDate.
 */
package com.zenrivo.easysquare.controller.datefieldcontroller;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.util.widget.EsqTextView;
import com.zenrivo.easysquare.util.widget.IconTextView;

import org.threeten.bp.LocalDateTime;

/**
 * A date field: the date as text and a clear icon; a touch opens the date and/or time picker of
 * the field's picker mode.
 */
public class DateFieldViewGroup extends EsqFieldViewGroup<DateFieldView, DateFieldPresenter> implements DateFieldView {

    private DateField modelData;
    private EsqTextView dateText;
    private IconTextView clearIcon;

    public DateFieldViewGroup(Context context) {
        super(context);
    }

    public DateFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public DateFieldPresenter createPresenter() {
        // One presenter per view group, built on the first call from the model set before.
        if (presenter == null) {
            presenter = new DateFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (DateField) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        dateText = findViewById(R.id.date_text);
        clearIcon = findViewById(R.id.clear_icon);
        clearIcon.setOnClickListener(v -> {
            // A clear tap does nothing while the field is disabled.
            if (isEnabled) presenter.clearDate();
        });
    }

    @Override
    public void updateDateText(String text) {
        dateText.setText(text);
        // The clear icon shows only when there is a date and the field is enabled.
        clearIcon.setVisibility(text.isEmpty() || !isEnabled ? GONE : VISIBLE);
    }

    @Override
    public void updatePlaceholderView(String placeholder) {
        dateText.setHint(placeholder);
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        dateText.setEditable(isEditable);
        if (fieldIcon != null) fieldIcon.setEditable(isEditable);
    }

    @Override
    public void updateRequiredState(boolean isRequired) {
        super.updateRequiredState(isRequired);
        dateText.setRequired(isRequired);
    }

    @Override
    public void showPicker(String pickerMode, LocalDateTime initial, int minuteResolution) {
        // TIME mode skips the date dialog and keeps the day of the initial value.
        if (DateField.TIME.equals(pickerMode)) {
            showTimePicker(initial.getYear(), initial.getMonthValue(), initial.getDayOfMonth(), initial);
            return;
        }
        // DatePickerDialog counts months from 0, hence minus one going in and plus one coming out:
        // March is 2 in the dialog and 3 here.
        new DatePickerDialog(context, (picker, year, month, day) -> {
            if (DateField.DATE.equals(pickerMode)) {
                // DATE mode stores midnight of the picked day.
                presenter.updateDate(year, month + 1, day, 0, 0);
            } else {
                // In the date-and-time mode the picked day is carried into the time dialog.
                showTimePicker(year, month + 1, day, initial);
            }
        }, initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth()).show();
    }

    private void showTimePicker(int year, int month, int day, LocalDateTime initial) {
        // The clock style follows the device's 12/24-hour setting.
        new TimePickerDialog(context, (picker, hour, minute) -> presenter.updateDate(year, month, day, hour, minute),
                initial.getHour(), initial.getMinute(), DateFormat.is24HourFormat(context)).show();
    }

    @Override
    public void onTouchExecuteMainTask() {
        // Focus is cleared from the other fields before the picker opens.
        removeFocusFromAllViews();
        presenter.openPicker();
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
