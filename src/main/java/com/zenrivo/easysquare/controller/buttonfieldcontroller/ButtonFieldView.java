package com.zenrivo.easysquare.controller.buttonfieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

/**
 * Lets the button presenter set the button's title and icon.
 */
public interface ButtonFieldView extends EsqFieldView {

    void updateButton(String title, String icon);
}
