/*
 * Builds an AlertDialog around a plain DatePicker, with one listener for a picked date and one for
 * clearing it. withDate fixes the start date, and setMaxDate may be called before create. create
 * reads both values.
 */
package com.zenrivo.easysquare.usecases.common;

import android.content.Context;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.zenrivo.easysquare.R;

/**
 * Builds a date dialog: withDate gives the first date shown (month 1 to 12), setMaxDate the latest
 * one that can be picked. OK reports the date (time 0:00), the neutral button clears it.
 */
public class DateTimePickerDialogBuilder {

    private final Context context;
    private final int year;
    private final int month;
    private final int day;
    /**
     * A value of -1 means there is no latest date. Any value of 0 or more is passed to
     * DatePicker.setMaxDate, which takes milliseconds since the epoch.
     */
    private long maxDate = -1;

    private DateTimePickerDialogBuilder(Context context, int year, int month, int day) {
        this.context = context;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static DateTimePickerDialogBuilder withDate(Context context, int year, int month, int day) {
        return new DateTimePickerDialogBuilder(context, year, month, day);
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public AlertDialog create(final DateTimePickerDialogListener listener) {
        final DatePicker picker = new DatePicker(context);
        // DatePicker counts months from 0, so March given as 3 becomes 2 here and is turned back
        // into 3 when OK is pressed.
        picker.updateDate(year, month - 1, day);
        if (maxDate >= 0) {
            picker.setMaxDate(maxDate);
        }
        // The picker's values are read when OK is pressed, not when the dialog is built, and hour
        // and minute are always reported as 0. The cancel button has no listener and only closes
        // the dialog.
        return new AlertDialog.Builder(context)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        listener.onDateTimeSet(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth(), 0, 0))
                .setNeutralButton(R.string.date_clear, (dialog, which) -> listener.onClearDate())
                .setNegativeButton(R.string.action_cancel, null)
                .create();
    }

    public interface DateTimePickerDialogListener {
        void onDateTimeSet(int year, int month, int dayOfMonth, int hour, int minute);

        void onClearDate();
    }
}
