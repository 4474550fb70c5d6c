package com.zenrivo.easysquare.util.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenrivo.easysquare.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView that shows an icon by its name. The brand's icon font is not part of the project:
 * known names are drawn as plain Unicode symbols (placeholders), other names as their text.
 */
public class IconTextView extends AppCompatTextView {

    private static final Map<String, String> SYMBOLS = new HashMap<>();

    static {
        SYMBOLS.put("menu", "\u2630");
        SYMBOLS.put("close", "\u2715");
        SYMBOLS.put("mail", "\u2709");
        SYMBOLS.put("warning", "\u26A0");
        SYMBOLS.put("checkmark-b", "\u2713");
        SYMBOLS.put("paperplane", "\u27A4");
        SYMBOLS.put("share", "\u21EA");
        SYMBOLS.put("arrow-down", "\u25BE");
    }

    public IconTextView(Context context) {
        super(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() != null) {
            setIcon(getText().toString());
        }
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIcon(String name) {
        String symbol = SYMBOLS.get(name);
        setText(symbol != null ? symbol : name);
    }

    /**
     * The font that holds the named icon: the brand's one icon font.
     */
    public static String getFontName(String iconName) {
        return BuildConfig.fontName;
    }
}
