/*
 * Presents a sheet form element: attachView initialises the view and pushes the model's subtitle,
 * icon, arrow and validity into it through updateView. A click either passes the element's URL to
 * a UrlHandler built on the current edit session's action executor, or, when the URL is empty,
 * lets the parent Section decide whether the hosting FormActivity navigates into the sheet's
 * sub-content. When a tooltip hides, the edit session is asked to redraw the element.
 */
package com.zenrivo.easysquare.controller.sheetcontroller;

import android.content.Context;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.editsession.ActionExecutorImpl;
import com.zenrivo.easysquare.editsession.EditSessionProvider;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.editsession.UrlHandler;
import com.zenrivo.easysquare.usecases.box.FormActivity;

public class SheetFieldPresenter extends BaseFieldPresenter<SheetFieldView> {

    private final Sheet fieldModel;
    private SheetFieldView view;


    /**
     * Keeps the sheet as a typed field for sheet-specific getters; the base presenter receives the
     * same object with the session id.
     */
    SheetFieldPresenter(Sheet sheet, String sessionId) {
        super(sheet, sessionId);
        fieldModel = sheet;
    }

    @Override
    public void attachView(SheetFieldView sheetFieldView) {
        // The view is stored and initialised before anything else, because updateView at the end
        // dereferences it and writes into its widgets.
        view = sheetFieldView;
        view.initView();
        super.attachView(sheetFieldView);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateSubTitleView(fieldModel.getSubtitle());
        view.updateIconState(fieldModel.getComputedIcon());
        view.showOrHideArrowIndicator();
        super.updateView();
        // Required state is the inverse of validity, so an invalid sheet is shown as required.
        view.updateRequiredState(!fieldModel.isValid());
    }

    /**
     * Both branches cast the view's context to FormActivity, so this expects the view to live in
     * that activity.
     */
    void sheetButtonClicked() {
        Context context = view.getContext();
        String buttonUrl = fieldModel.getUrl();

        if (!buttonUrl.isEmpty()) {
            FormActivity activity = (FormActivity) context;
            ActionExecutorImpl actionExecutor  = null;

            // The executor comes from the activity's form edit session when one exists, otherwise
            // from the session looked up by the view's session id; if neither applies, the click
            // does nothing.
            if (activity.formViewModel.getFormEditSession() != null) {
                actionExecutor = (ActionExecutorImpl) activity.formViewModel.getFormEditSession().actionExecutor();
            } else if (view.getSessionId() != null) {
                actionExecutor = (ActionExecutorImpl) EditSessionProvider.getInstance().getEditSession(view.getSessionId()).actionExecutor();
            }

            if (actionExecutor != null) {
                UrlHandler urlHandler = new UrlHandler(actionExecutor, context);
                urlHandler.handleUrl(buttonUrl, false, R.string.form_errorbutton1);
            }
        } else {
            // With no URL the parent is expected to be a Section, which decides by the sheet's
            // uuid whether the click may open the sub-content.
            Section parentView = (Section)fieldModel.getParent();
            if (parentView.canProcessClick(fieldModel.getUuid())) {
                FormActivity formActivity = (FormActivity) context;
                formActivity.toSubContent(fieldModel.getUuid());
            }
        }
    }


    public void onTooltipHidden() {
        // Assumes the inherited edit session is a FormEditSession; otherwise the cast throws.
        FormEditSession editSession = (FormEditSession) this.editSession;
        editSession.onRequestRedrawOf(fieldModel);
    }
}
