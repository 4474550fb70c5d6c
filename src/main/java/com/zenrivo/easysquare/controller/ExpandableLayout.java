/*
 * Shows or hides its content by scaling its measured height by a fraction from 0 to 1, either at
 * once or animated over 300 ms from the current fraction. expand and collapse both go through
 * setExpanded, which cancels any running animation and then drives setExpansion. setExpansion
 * stores the fraction, derives the state from it, hides the view when it is fully collapsed and
 * requests a new layout. onMeasure then measures the children normally and keeps only the expanded
 * share of their height.
 */
package com.zenrivo.easysquare.controller;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A container that opens and closes its content vertically, animated or at once, and reports the
 * fraction and state (0 collapsed, 1 collapsing, 2 expanding, 3 expanded) while it moves.
 */
public class ExpandableLayout extends FrameLayout {

    public static final int COLLAPSED = 0;
    public static final int COLLAPSING = 1;
    public static final int EXPANDING = 2;
    public static final int EXPANDED = 3;

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final long DURATION = 300;

    /**
     * Current fraction, from 0 (closed) to 1 (open); onMeasure reads it on every layout pass.
     */
    private float expansion;
    /**
     * Starts COLLAPSED, so the view counts as closed until expand is first called, even though its
     * fraction of 0 does not change its visibility before then.
     */
    private int state = COLLAPSED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        // A move in progress counts as its target, so calling expand during an expansion does
        // nothing, while calling collapse reverses it.
        return state == EXPANDING || state == EXPANDED;
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    private void setExpanded(boolean expand, boolean animate) {
        // Asking for the side the layout is already on, or already moving toward, is ignored, so
        // no second animation or listener report starts.
        if (expand == isExpanded()) return;
        // Stops the old animation so that two animators do not write the fraction in turn; the new
        // one starts from wherever the old one stopped.
        if (animator != null) animator.cancel();
        float target = expand ? 1f : 0f;
        if (animate) {
            // Starts from the current fraction, not from the far end. For example, collapsing
            // stopped at 0.4 and then expanding animates 0.4 to 1 over the full 300 ms.
            animator = ValueAnimator.ofFloat(expansion, target);
            animator.setDuration(DURATION);
            animator.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue(), expand ? EXPANDING : COLLAPSING));
            animator.start();
            // the state is reported at once, the fraction follows
            setExpansion(expansion, expand ? EXPANDING : COLLAPSING);
        } else {
            // Without animation the target is set in one step, so the state ends up COLLAPSED or
            // EXPANDED at once.
            setExpansion(target, expand ? EXPANDING : COLLAPSING);
        }
    }

    private void setExpansion(float expansion, int movingState) {
        this.expansion = expansion;
        // The fraction decides the end states, and in between the direction of the move decides.
        // Expanding from 0 gives EXPANDING rather than COLLAPSED, so the view becomes visible.
        // Collapsing from 1 stays EXPANDED until the first frame below 1. Reaching 0 while
        // collapsing gives COLLAPSED.
        state = expansion == 0f && movingState != EXPANDING ? COLLAPSED : expansion == 1f ? EXPANDED : movingState;
        // GONE only when fully collapsed, so the view takes no space in its parent and receives no
        // touches.
        setVisibility(state == COLLAPSED ? View.GONE : View.VISIBLE);
        // A new layout pass is needed so that onMeasure applies the new fraction.
        requestLayout();
        if (listener != null) {
            // the listener sees the direction of the move, also at its end
            listener.onExpansionUpdate(expansion, movingState);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // The children keep their measured width, and the height is scaled and rounded. For
        // example, content 200 px tall at a fraction of 0.25 measures 50 px, and at 0.4 it
        // measures 80 px.
        setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
    }
}
