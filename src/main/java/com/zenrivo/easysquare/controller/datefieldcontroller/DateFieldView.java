/*
 * Lets the date presenter set the shown text and open a picker at a start time.
 */
package com.zenrivo.easysquare.controller.datefieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

public interface DateFieldView extends EsqFieldView {

    void updateDateText(String text);

    void showPicker(String pickerMode, org.threeten.bp.LocalDateTime initial, int minuteResolution);
}
