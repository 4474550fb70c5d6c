/*
 * Lets the number presenter set the keyboard, the raw and formatted text, and the clear icon.
 */
package com.zenrivo.easysquare.controller.numberfieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;
import com.zenrivo.easysquare.data.forms.TextField;

public interface NumberFieldView extends EsqFieldView {

    void initKeyboardType(TextField.KeyboardType keyboardType);

    void updateTextView(String numberInFocus, String formattedValue);

    void updateClearIconVisibility(String text);
}
