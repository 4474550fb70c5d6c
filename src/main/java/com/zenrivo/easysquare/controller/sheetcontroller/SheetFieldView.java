/*
 * The calls a sheet row's presenter makes on its view: the subtitle, the icon and the arrow.
 */
package com.zenrivo.easysquare.controller.sheetcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

public interface SheetFieldView extends EsqFieldView {

    void updateSubTitleView(String subTitle);

    void updateIconState(String icon);

    void showOrHideArrowIndicator();
}
