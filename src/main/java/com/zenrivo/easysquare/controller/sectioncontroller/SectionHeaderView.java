/*
 * The calls a plain section's header presenter makes on its view: the add and remove icons, the
 * subtitle and the delete question.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

public interface SectionHeaderView extends EsqFieldView {

    void initAddIcon(boolean isCopyable);

    void initRemoveIcon(boolean isCopy);

    void updateSubTitleTextView(String subTitle);

    void showDeleteConfirmationDialog();
}
