/*
 * Drives a section's view from its Section model and writes structural changes into the edit
 * session. attachView sets up the view once, using the model's style, collapsible flag and initial
 * state to decide whether the card has a border and starts open. toggle flips the open state and
 * mirrors it into the model. The add and remove handlers change the parent sheet's children,
 * re-index the form and record an EditChange.
 */
package com.zenrivo.easysquare.controller.sectioncontroller;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.editscript.EditChange;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.usecases.box.FormActivity;

/**
 * Presents a collapsible or border-style section: a card with its fields inside, opened and closed
 * by its header; copyable sections are copied and copies removed as by SectionHeaderPresenter.
 */
public class SectionCollapsiblePresenter extends BaseFieldPresenter<SectionCollapsibleView> {

    private final Section fieldModel;
    private SectionCollapsibleView view;
    /**
     * True while the fields inside are shown. It starts false and is set only in attachView and
     * toggle.
     */
    private boolean expanded;

    SectionCollapsiblePresenter(final Section model, final String sessionId) {
        super(model, sessionId);
        fieldModel = model;
    }

    @Override
    public void attachView(final SectionCollapsibleView view) {
        this.view = view;
        // The view factory and child views are built before any icon or layout call uses them.
        view.initViewFactory();
        view.initView();
        view.initAddIcon(fieldModel.isCopyable());
        view.initRemoveIcon(fieldModel.isCopy());
        if (!"border".equals(fieldModel.getStyle())) {
            view.hideBorder();
        }
        if (!fieldModel.getCollapsible()) {
            // a border-style section is always open
            view.hideToggleIcon();
            view.showCollapsibleLayout();
            expanded = true;
        } else if (!Boolean.TRUE.equals(fieldModel.getInitCollapsed())) {
            // Reached for a collapsible section whose initCollapsed is not exactly TRUE. Null
            // counts as open, so only an explicit true keeps the section closed with expanded left
            // false.
            view.showCollapsibleLayout();
            expanded = true;
        }
        // updateView runs last, once the view and the base presenter are both set up.
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateSubtitleView(fieldModel.getSubtitle());
        super.updateView();
    }

    void toggle() {
        if (!fieldModel.getCollapsible()) return;
        expanded = !expanded;
        // the state is kept in the model, so a redrawn sheet shows the section as it was left
        fieldModel.setInitCollapsed(!expanded);
        if (expanded) {
            view.expand();
        } else {
            view.collapse();
        }
    }

    void addCopyableSectionButtonPressed() {
        Section copyableCopy = fieldModel.makeCopyForSectionAdding();
        Sheet parentSheet = (Sheet) fieldModel.getParent();
        // The copy goes directly after this section, e.g. a section at index 2 puts its copy at
        // index 3.
        parentSheet.insertSubElementAtIndex(copyableCopy, parentSheet.getIndexOfSection(fieldModel) + 1);
        editSession.fieldValueEdited(parentSheet, EditChange.withCopySection(fieldModel));
        editSession.reIndexParentForm();
        // Only a FormActivity host is asked to redraw its form; any other host is left as it is.
        if (view.getContext() instanceof FormActivity) ((FormActivity) view.getContext()).updateFormFragment();
    }

    void removeCopyableSectionButtonPressed() {
        // Nothing happens unless the model's click guard, keyed by this section's uuid, lets the
        // click through.
        if (fieldModel.canProcessClick(fieldModel.getUuid())) {
            // A filled-out copy needs the user's confirmation, whose positive choice calls
            // removeSection. An empty copy is removed at once.
            if (fieldModel.isFilledOut()) {
                view.showDeleteConfirmationDialog();
            } else {
                removeSection();
            }
        }
    }

    void removeSection() {
        Sheet parentSheet = (Sheet) fieldModel.getParent();
        parentSheet.removeSubElement(fieldModel);
        editSession.reIndexParentForm();
        editSession.fieldValueEdited(parentSheet, EditChange.withRemoveSection(fieldModel));
    }
}
