/*
 * Builds the view for one row of a form. createFormElement chooses a layout: fixed layouts for
 * some field types, and otherwise the field's own layout. createSectionHeader and
 * createSectionFooter do the same for sections. bind inflates the layout and, when its root is an
 * EsqFieldViewGroup, sets the session and model, creates the presenter and attaches it once the
 * row is on the screen. A layout ID of 0 gives an empty LinearLayout.
 */
package com.zenrivo.easysquare.controller.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.BaseFieldPresenter;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.GalleryField;
import com.zenrivo.easysquare.data.forms.NoteField;
import com.zenrivo.easysquare.data.forms.PDFField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;

/**
 * Creates the view of one row of a sheet: a field's own view group (the root of its layout) with
 * its presenter (attached when the row is shown), a section header (plain, or a collapsible/border card holding the
 * section's fields) or a section footer.
 */
public class FormElementControllerFactory {

    private final Context context;

    public FormElementControllerFactory(Context context) {
        this.context = context;
    }

    public ViewGroup createFormElement(Field field, ViewGroup parent, String sessionId) {
        int layoutId;
        // These types get fixed layouts and never use their own getLayoutID, so the order of the
        // checks decides which layout a subclass receives.
        if (field instanceof Sheet) {
            layoutId = R.layout.viewgroup_formelement_sheetfield;
        } else if (field instanceof PDFField) {
            layoutId = R.layout.viewgroup_formelement_pdffield;
        } else if (field instanceof GalleryField) {
            layoutId = R.layout.viewgroup_formelement_galleryfield;
        } else if (field instanceof NoteField) {
            layoutId = R.layout.viewgroup_formelement_notefield;
        } else {
            layoutId = field.getLayoutID();
        }
        if (layoutId == 0) {
            // a field without a view of its own (e.g. a separator) keeps its place in the grid
            return new LinearLayout(context);
        }
        return bind(layoutId, field, parent, sessionId);
    }

    public ViewGroup createSectionHeader(Section section, ViewGroup parent, String sessionId) {
        // A collapsible section and a section of style "border" both use the card layout; every
        // other section gets the plain header.
        if (section.getCollapsible() || "border".equals(section.getStyle())) {
            return bind(R.layout.viewgroup_formelement_section_collapsible, section, parent, sessionId);
        }
        return bind(R.layout.viewgroup_formelement_section_header, section, parent, sessionId);
    }

    public ViewGroup createSectionFooter(Section section, ViewGroup parent, String sessionId) {
        // The footer uses the section's own layout and is inflated without attaching; no presenter
        // is bound to it.
        ViewGroup footer = (ViewGroup) LayoutInflater.from(context).inflate(section.getLayoutID(), parent, false);
        TextView footerText = footer.findViewById(R.id.footer_text);
        // A footer layout without a footer text view is returned unchanged.
        if (footerText != null) {
            String text = section.getFooter();
            footerText.setText(text);
            // A null or empty footer hides the text so it takes no space.
            footerText.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return footer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ViewGroup bind(int layoutId, Field field, ViewGroup parent, String sessionId) {
        // Not attached to the parent here; the caller adds the row itself, and the row keeps the
        // parent's layout parameters.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        if (view instanceof EsqFieldViewGroup) {
            EsqFieldViewGroup fieldView = (EsqFieldViewGroup) view;
            // The session ID and the model must be set before createPresenter, because the view
            // groups build their presenter from both.
            fieldView.setSessionId(sessionId);
            fieldView.setModelData(field);
            BaseFieldPresenter presenter = fieldView.createPresenter();
            // The views look up the screen's calculator keyboard through their root view, so the
            // presenter is attached once the row is on the screen.
            if (fieldView.isAttachedToWindow()) {
                presenter.attachView(fieldView);
            } else {
                fieldView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        // Removed before attaching, so a row that is detached and attached again
                        // does not attach its presenter a second time.
                        v.removeOnAttachStateChangeListener(this);
                        presenter.attachView(fieldView);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            return fieldView;
        }
        // A layout whose root is not a field view group is returned without a presenter.
        return (ViewGroup) view;
    }
}
