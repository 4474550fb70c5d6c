/*
 * The calls SectionCollapsiblePresenter makes on a collapsible section's view: building its
 * content, opening and closing it, the subtitle, the add and remove icons, the border, the toggle
 * icon and the delete question.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

public interface SectionCollapsibleView extends EsqFieldView {

    void initViewFactory();

    void collapse();

    void expand();

    void updateSubtitleView(String subTitle);

    void showCollapsibleLayout();

    void showDeleteConfirmationDialog();

    void initAddIcon(boolean isCopyable);

    void initRemoveIcon(boolean isCopy);

    void hideBorder();

    void hideToggleIcon();
}
