/*
 * A compound view for one widget tile: it inflates its layout into itself and exposes a setter for
 * each part. showTile and showEmptyTile toggle the value, unit, subtitle and icon together, so an
 * empty tile shows only its title. The setters and the visibility toggles are independent, so
 * callers can set text before or after choosing the state.
 */
package com.zenrivo.easysquare.usecases.service.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.service.WidgetIcon;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.widget.IconTextView;

/**
 * One tile of a widget service: title, value with unit, subtitle and icon; an empty tile shows only
 * its title.
 */
public class WidgetTileView extends LinearLayout {

    private final TextView title;
    private final TextView value;
    private final TextView unit;
    private final TextView subTitle;
    private final IconTextView icon;

    public WidgetTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaching to this view nests the layout's contents inside this LinearLayout, so the
        // lookups below find views within it.
        LayoutInflater.from(context).inflate(R.layout.view_widget_tile, this, true);
        title = findViewById(R.id.widget_tile_title);
        value = findViewById(R.id.widget_tile_value);
        unit = findViewById(R.id.widget_tile_unit);
        subTitle = findViewById(R.id.widget_tile_subtitle);
        icon = findViewById(R.id.widget_tile_icon);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setConsumptionValue(String text) {
        value.setText(text);
    }

    public void setConsumptionUnit(String text) {
        unit.setText(text);
    }

    public void setSubTitle(String text) {
        subTitle.setText(text);
    }

    /**
     * The icon background is a plain oval built in code, filled with the widget icon's colour.
     */
    public void setIcon(WidgetIcon widgetIcon) {
        icon.setIcon(widgetIcon.getIconName());
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        // A background colour that parseColor can't use falls back to 0, a fully transparent
        // bubble.
        bubble.setColor(Utils.parseColor(getContext(), widgetIcon.getBgColor(), 0));
        icon.setBackground(bubble);
    }

    public void showTile() {
        setFilled(true);
    }

    public void showEmptyTile() {
        setFilled(false);
    }

    /**
     * Title visibility is never changed here, so it stays visible in both states.
     */
    private void setFilled(boolean filled) {
        int visibility = filled ? View.VISIBLE : View.GONE;
        value.setVisibility(visibility);
        unit.setVisibility(visibility);
        subTitle.setVisibility(visibility);
        icon.setVisibility(visibility);
    }
}
