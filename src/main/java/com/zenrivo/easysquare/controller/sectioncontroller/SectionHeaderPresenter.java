/*
 * Presents a section header and handles adding and removing copies of a repeatable section within
 * its parent Sheet. Attaching sets the add icon from whether the section is copyable and the
 * remove icon from whether it is a copy. Each structural change inserts or removes the section in
 * the sheet, reports an EditChange to the edit session and reindexes the form.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.usecases.box.FormActivity;

public class SectionHeaderPresenter extends BaseFieldPresenter<SectionHeaderView> {

    private SectionHeaderView view;
    private Section fieldModel;

    SectionHeaderPresenter(final Section model, final String sessionId) {
        super(model, sessionId);
        fieldModel = model;
    }

    @Override
    public void attachView(final SectionHeaderView view) {
        this.view = view;
        view.initView();
        view.initAddIcon(fieldModel.isCopyable());
        view.initRemoveIcon(fieldModel.isCopy());
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateSubTitleTextView(fieldModel.getSubtitle());
        super.updateView();
    }

    void addCopyableSectionButtonPressed() {
        Section copyableCopy = fieldModel.makeCopyForSectionAdding();
        Sheet parentSheet = (Sheet)fieldModel.getParent();
        // The copy goes directly after this section: a section at index 2 gets its copy at index
        // 3.
        parentSheet.insertSubElementAtIndex(copyableCopy, parentSheet.getIndexOfSection(fieldModel) + 1);
        editSession.fieldValueEdited(parentSheet, EditChange.withCopySection(fieldModel));
        editSession.reIndexParentForm();
        // Only a FormActivity context is asked to refresh its form fragment; with any other
        // context, no refresh is triggered from here.
        if(view.getContext()!= null && view.getContext() instanceof FormActivity) ((FormActivity) view.getContext()).updateFormFragment();
    }

    void removeCopyableSectionButtonPressed() {
        if (fieldModel.canProcessClick(fieldModel.getUuid())) {
            // A filled-out section needs confirmation in the dialog before it is removed; an empty
            // one is removed at once.
            if (fieldModel.isFilledOut()) {
                view.showDeleteConfirmationDialog();
            } else {
                removeSection();
            }
        }
    }

    /**
     * Removes without any confirmation, so callers decide whether the user must confirm first, as
     * removeCopyableSectionButtonPressed does for filled-out sections.
     */
    void removeSection(){
        Sheet parentSheet = (Sheet)fieldModel.getParent();
        parentSheet.removeSubElement(fieldModel);
        editSession.reIndexParentForm();
        editSession.fieldValueEdited(parentSheet, EditChange.withRemoveSection(fieldModel));
    }

}
