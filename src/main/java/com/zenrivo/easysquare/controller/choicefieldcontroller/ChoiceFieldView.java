package com.zenrivo.easysquare.controller.choicefieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

/**
 * Lets the choice presenter set the line of selected titles.
 */
public interface ChoiceFieldView extends EsqFieldView {

    void updateSelectionText(String text);
}
