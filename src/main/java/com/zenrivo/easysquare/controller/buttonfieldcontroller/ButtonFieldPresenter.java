/*
 * Presenter of a button field: it writes the title into the view and, on a tap, hands the field's
 * URL to a UrlHandler built on the edit session's action executor. attachView initializes the view
 * before the first update.
 */
package com.zenrivo.easysquare.controller.buttonfieldcontroller;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.ButtonField;
import com.zenrivo.easysquare.editsession.UrlHandler;

/**
 * A button of a form: a tap runs its URL (an action, a link or a deep link) through the edit
 * session's action executor.
 */
public class ButtonFieldPresenter extends BaseFieldPresenter<ButtonFieldView> {

    private final ButtonField fieldModel;
    private ButtonFieldView view;

    ButtonFieldPresenter(ButtonField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ButtonFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        view.updateButton(fieldModel.getTitle(), fieldModel.getIcon());
        super.updateView();
    }

    /**
     * Does nothing when the button has no URL or the presenter has no edit session.
     */
    void buttonClicked() {
        String url = fieldModel.getUrl();
        if (url != null && !url.isEmpty() && editSession != null) {
            // A new handler is built for each tap. The string resource is passed as the message
            // used for this button's error.
            new UrlHandler(editSession.actionExecutor(), view.getContext()).handleUrl(url, false, R.string.form_errorbutton1);
        }
    }
}
