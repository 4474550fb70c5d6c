/*
 * Implemented by EsqFieldViewGroup and driven by the field presenters, for example
 * BaseFieldPresenter.updateView. getContext matches View's own method, so a View subclass
 * satisfies it without extra code.
 */
package com.zenrivo.easysquare.controller;

import android.content.Context;
import android.view.View;

/**
 * What every field presenter may ask of its view: the common title, placeholder, editable,
 * required and error states, the field icon and the session the view belongs to.
 */
public interface EsqFieldView {

    Context getContext();

    void initView();

    String getSessionId();

    void removeFocusFromAllViews();

    void updateTitleView(String title);

    void updatePlaceholderView(String placeholder);

    void updateEditableState(boolean isEditable);

    void updateRequiredState(boolean isRequired);

    void updateErrorState(boolean invalid);

    void initFieldIcon(String icon, View.OnClickListener listener);
}
