/*
 * The calls TextFieldPresenter makes on its view: the line count and keyboard type once at attach,
 * then the shown text and the clear icon's visibility.
 */
package com.zenrivo.easysquare.controller.textfieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;
import com.zenrivo.easysquare.data.forms.TextField;

public interface TextFieldView extends EsqFieldView {

    void initLineCount(int lineCount);

    void initKeyboardType(TextField.KeyboardType keyboardType);

    void updateTextView(String text);

    void updateClearIconVisibility(String text);
}
