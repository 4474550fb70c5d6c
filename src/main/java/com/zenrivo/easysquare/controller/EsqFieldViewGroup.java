/*
 * initView looks up the title and the icon in the inflated layout; when the layout lacks them,
 * they are created in code on first need. updateTitleView inserts a title at the top, and
 * initFieldIcon appends an icon at the end. isEnabled, set through updateEditableState, gates
 * touches. On a locked field, onInterceptTouchEvent shakes and swallows a lifting finger aimed at
 * a child. Touches on the row itself reach onTouchEvent, which runs the main task or shakes.
 * updateEditableState must run before updateRequiredState, as updateView does, because the
 * required colour is applied only to an editable field.
 */
package com.zenrivo.easysquare.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.animation.CycleInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.util.Utils;

/**
 * Base of every field view of a form: a vertical row holding the field's title, the field's own
 * layout (inflated by FormElementControllerFactory) and its icon. A touch runs the field's main
 * task, or plays the locked animation when the field can't be edited. The presenter is made by
 * createPresenter once the model data is set.
 */
public abstract class EsqFieldViewGroup<V extends EsqFieldView, P extends BaseFieldPresenter<V>> extends LinearLayout implements EsqFieldView {

    protected Context context;
    /**
     * Starts true, so a field counts as editable until updateEditableState says otherwise.
     */
    protected boolean isEnabled = true;
    protected P presenter;
    protected FieldIconView fieldIcon;
    private TextView titleView;
    private String sessionId;

    public EsqFieldViewGroup(Context context) {
        super(context);
        init(context);
    }

    public EsqFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EsqFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here, so the vertical orientation holds however the view is
     * created.
     */
    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
    }

    public abstract P createPresenter();

    public abstract void setModelData(BaseElement modelData);

    /**
     * Called only on ACTION_UP of a field that is currently editable.
     */
    public abstract void onTouchExecuteMainTask();

    @Override
    public abstract void updateErrorState(boolean invalid);

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void initView() {
        // Either lookup may return null when the layout lacks the id; updateTitleView and
        // initFieldIcon then create the view.
        titleView = findViewById(R.id.title_text);
        fieldIcon = findViewById(R.id.field_icon);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_UP is taken, so earlier events of the gesture still reach the children.
        // Returning true then cancels the child's gesture, and the child's click never fires.
        if (ev.getAction() == MotionEvent.ACTION_UP && !isEnabled) {
            showLockedAnimation();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Called on every lift, even for a locked field, so click listeners and accessibility
            // services are still notified.
            performClick();
            if (isEnabled) {
                onTouchExecuteMainTask();
            } else {
                showLockedAnimation();
            }
        }
        // Returning true for every action, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view; without it, the ACTION_UP would never arrive.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * A short horizontal shake tells the user that the field is locked.
     */
    public void showLockedAnimation() {
        // Offsets up to 4 dp sideways; CycleInterpolator(3) swings it between +4 dp and -4 dp
        // three times within 300 ms, ending back at rest.
        TranslateAnimation shake = new TranslateAnimation(0, Utils.dpToPx(4, context), 0, 0);
        shake.setDuration(300);
        shake.setInterpolator(new CycleInterpolator(3));
        startAnimation(shake);
    }

    @Override
    public void removeFocusFromAllViews() {
        View root = getRootView();
        // The whole window is searched because the focused widget may belong to another field
        // rather than to this group.
        View focused = root != null ? root.findFocus() : null;
        if (focused != null) {
            focused.clearFocus();
            Utils.hideKeyboard(context, focused);
        }
    }

    @Override
    public void updateTitleView(String title) {
        if (titleView == null) {
            // With no title view and no title text, nothing is created, so fields without titles
            // gain no empty row.
            if (title == null || title.isEmpty()) return;
            titleView = new TextView(context);
            // The id lets a later initView find this created view again.
            titleView.setId(R.id.title_text);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Index 0 places the title above the field's own layout.
            addView(titleView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        titleView.setText(title);
        // A title that later becomes empty hides the view instead of removing it.
        titleView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void updatePlaceholderView(String placeholder) {
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        this.isEnabled = isEditable;
        if (titleView != null) {
            // Locked fields get the greyed font colour, and editable ones the normal form colour.
            titleView.setTextColor(ContextCompat.getColor(context, isEditable ? R.color.colorFormElementFont : R.color.colorFormFontGreyed));
        }
    }

    @Override
    public void updateRequiredState(boolean isRequired) {
        // Skipped for a locked field so the greyed colour stays; for an editable one this replaces
        // the colour just set, with red while the field is required.
        if (titleView != null && isEnabled) {
            titleView.setTextColor(ContextCompat.getColor(context, isRequired ? R.color.colorRedDarkBackground : R.color.colorFormElementFont));
        }
    }

    @Override
    public void initFieldIcon(String icon, View.OnClickListener listener) {
        // An empty icon only hides an existing icon view and never creates one.
        if (icon == null || icon.isEmpty()) {
            if (fieldIcon != null) fieldIcon.setVisibility(GONE);
            return;
        }
        if (fieldIcon == null) {
            fieldIcon = new FieldIconView(context);
            fieldIcon.setId(R.id.field_icon);
            // Added without an index, so the icon comes after the title and the field's own
            // layout.
            addView(fieldIcon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        fieldIcon.setVisibility(VISIBLE);
        fieldIcon.setIcon(icon);
        // Passing null removes any listener set earlier.
        fieldIcon.setOnClickListener(listener);
    }

    /**
     * Permission results forwarded by FormActivity to the field that asked (see
     * FormViewModel.permissionListener).
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
