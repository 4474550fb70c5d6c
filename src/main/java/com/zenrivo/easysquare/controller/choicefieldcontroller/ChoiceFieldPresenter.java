/*
 * Presenter of a choice field. updateView joins the titles of the selected choices into one line
 * of text for the view, and openChoiceList asks the form screen to show the list as the field's
 * sub content. attachView has to run first because both methods use the view.
 */
package com.zenrivo.easysquare.controller.choicefieldcontroller;

import android.content.Context;

import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.usecases.box.FormActivity;

/**
 * Shows the selected choices of a choice field; a tap opens its choice list (FormFragment shows
 * it as the field's sub content).
 */
public class ChoiceFieldPresenter extends BaseFieldPresenter<ChoiceFieldView> {

    private final ChoiceField fieldModel;
    private ChoiceFieldView view;

    ChoiceFieldPresenter(ChoiceField fieldModel, String sessionId) {
        super(fieldModel, sessionId);
        this.fieldModel = fieldModel;
    }

    @Override
    public void attachView(ChoiceFieldView view) {
        this.view = view;
        view.initView();
        super.attachView(view);
        updateView();
    }

    @Override
    protected void updateView() {
        // Titles are joined by ", ". For example, Red and Blue give "Red, Blue". No selection
        // gives an empty string, so the view's placeholder hint shows.
        StringBuilder text = new StringBuilder();
        for (Choice choice : fieldModel.getSelectedChoices()) {
            if (text.length() > 0) text.append(", ");
            text.append(choice.getTitle());
        }
        view.updateSelectionText(text.toString());
        super.updateView();
    }

    void openChoiceList() {
        Context context = view.getContext();
        // The list opens only when three conditions hold: the screen is a FormActivity, the field
        // sits directly in a Section, and that section accepts the click for this field's uuid.
        // Otherwise the tap does nothing.
        if (context instanceof FormActivity && fieldModel.getParent() instanceof Section
                && ((Section) fieldModel.getParent()).canProcessClick(fieldModel.getUuid())) {
            ((FormActivity) context).toSubContent(fieldModel.getUuid());
        }
    }
}
