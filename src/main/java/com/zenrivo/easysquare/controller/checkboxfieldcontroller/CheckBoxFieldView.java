package com.zenrivo.easysquare.controller.checkboxfieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

/**
 * Lets the checkbox presenter show the check mark, the subtitle and the tooltip.
 */
public interface CheckBoxFieldView extends EsqFieldView {

    void updateCheckedState(boolean checked);

    void updateSubtitleView(String subtitle);

    void updateTooltip(String tooltip);
}
