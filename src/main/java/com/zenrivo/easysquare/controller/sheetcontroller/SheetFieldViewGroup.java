/*
 * Binds a sheet row's layout and passes its taps to SheetFieldPresenter. setModelData must come
 * before createPresenter, and showOrHideArrowIndicator also reads that model directly. initView
 * finds the subtitle, icon and arrow views that the presenter then fills.
 */
package com.zenrivo.easysquare.controller.sheetcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * A row that leads into a sub-sheet (or runs the sheet's URL): icon, title, subtitle and an arrow.
 */
public class SheetFieldViewGroup extends EsqFieldViewGroup<SheetFieldView, SheetFieldPresenter> implements SheetFieldView {

    private Sheet modelData;
    private TextView subtitleText;
    private IconTextView sheetIcon;
    private IconTextView arrowIcon;

    public SheetFieldViewGroup(Context context) {
        super(context);
    }

    public SheetFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SheetFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SheetFieldPresenter createPresenter() {
        // Built once from the model set so far; later calls return the same presenter.
        if (presenter == null) {
            presenter = new SheetFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        this.modelData = (Sheet) modelData;
    }

    @Override
    public void initView() {
        super.initView();
        subtitleText = findViewById(R.id.subtitle_text);
        sheetIcon = findViewById(R.id.sheet_icon);
        arrowIcon = findViewById(R.id.arrow_icon);
    }

    @Override
    public void updateSubTitleView(String subTitle) {
        subtitleText.setText(subTitle);
        // A null or empty subtitle hides its view.
        subtitleText.setVisibility(subTitle == null || subTitle.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void updateIconState(String icon) {
        // The icon is hidden for null or empty. setIcon runs for any non-null value, so an empty
        // string still reaches it while the icon is hidden.
        sheetIcon.setVisibility(icon == null || icon.isEmpty() ? GONE : VISIBLE);
        if (icon != null) sheetIcon.setIcon(icon);
    }

    @Override
    public void showOrHideArrowIndicator() {
        // a sheet with a URL runs it instead of opening
        arrowIcon.setVisibility(modelData.getUrl() == null || modelData.getUrl().isEmpty() ? VISIBLE : GONE);
    }

    @Override
    public void onTouchExecuteMainTask() {
        // A tap clears focus from every field before the presenter opens the sheet or runs its
        // URL.
        removeFocusFromAllViews();
        presenter.sheetButtonClicked();
    }

    @Override
    public void updateErrorState(boolean invalid) {
    }
}
