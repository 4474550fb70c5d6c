/*
 * Turns the field's stored date into display text and turns picker input back into a stored ISO
 * string. The view's icon and touch call openPicker, its dialogs call updateDate with the chosen
 * parts, and its clear icon calls clearDate. Both writers change the model first, then report old
 * and new strings to the edit session if there is one, and skip unchanged values.
 */
package com.zenrivo.easysquare.controller.datefieldcontroller;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.DateField;
import com.zenrivo.easysquare.util.formatter.EasysquareDateFormatter;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Shows a date field in the local format of its picker mode and writes a picked date (an ISO
 * instant) into the edit session; the minutes are rounded to the field's resolution.
 */
public class DateFieldPresenter extends BaseFieldPresenter<DateFieldView> {

    private final DateField fieldModel;
    private DateFieldView view;

    DateFieldPresenter(DateField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(DateFieldView view) {
        // The view field is set before anything draws, and initView runs before updateView because
        // updateDateText writes to widgets that initView looks up.
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        // the editable state first: the clear icon shows only on an editable field
        super.updateView();
        LocalDateTime date = fieldModel.getLocaleDateTime();
        // A field without a date shows an empty text, which also hides the clear icon.
        view.updateDateText(date == null ? "" : DateTimeFormatter.ofPattern(view.getContext().getString(patternFor(fieldModel.getPickerMode()))).format(date));
        view.initFieldIcon(fieldModel.getFieldIcon(), v -> openPicker());
    }

    private static int patternFor(String pickerMode) {
        // Any mode other than DATE or TIME gets the date-and-time pattern.
        switch (pickerMode) {
            case DateField.DATE:
                return R.string.date_format_date;
            case DateField.TIME:
                return R.string.date_format_time;
            default:
                return R.string.date_format_datetime;
        }
    }

    void openPicker() {
        LocalDateTime initial = fieldModel.getLocaleDateTime();
        // With no stored date the picker opens at the current local time.
        view.showPicker(fieldModel.getPickerMode(), initial != null ? initial : LocalDateTime.now(), fieldModel.getMinuteResolution());
    }

    void updateDate(int year, int month, int day, int hour, int minute) {
        int resolution = fieldModel.getMinuteResolution();
        // Rounds to the nearest multiple of the resolution: with 15, minute 52 gives
        // round(3.47)=3, so 45, and minute 53 gives round(3.53)=4, so 60.
        int rounded = Math.round(minute / (float) resolution) * resolution;
        // Adding minutes to the full hour lets 60 roll into the next hour (10:53 becomes 11:00),
        // which LocalDateTime.of would reject as a minute.
        LocalDateTime local = LocalDateTime.of(year, month, day, hour, 0).plusMinutes(rounded);
        String oldDate = fieldModel.getDate();
        String newDate = EasysquareDateFormatter.convertDateTimeToISOString(local.getYear(), local.getMonthValue(),
                local.getDayOfMonth(), local.getHour(), local.getMinute(), 0);
        // A pick that rounds to the stored value records no edit.
        if (newDate.equals(oldDate)) return;
        fieldModel.setDate(newDate);
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldDate, newDate));
        }
    }

    void clearDate() {
        String oldDate = fieldModel.getDate();
        // An already empty date records no edit.
        if (oldDate.isEmpty()) return;
        fieldModel.setDate("");
        if (editSession != null) {
            editSession.fieldValueEdited(fieldModel, EditChange.withChangeValue(oldDate, ""));
        }
    }
}
