/*
 * A calculator keypad of 20 buttons in a 5-column grid that writes into whichever field last
 * handed it an InputConnection. Each button sends its label to onKey. The = key clears focus on
 * the attached EditText, and every other key goes through the InputConnection. A field must call
 * setInputConnection, and setEditText for =, before its keys have any effect.
 */
package com.zenrivo.easysquare.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The calculator keyboard of the form screen (R.id.custom_keyboard): digits, the decimal
 * separator, operators and brackets are typed into the attached field, ⌫ deletes, = ends the
 * input (the field commits and computes its value when it loses focus).
 */
public class NumberFieldKeyboard extends GridLayout {

    /**
     * The erase-left symbol that labels the delete key; onKey matches the key by this label.
     */
    private static final String DELETE = "\u232B";
    private static final String DONE = "=";

    private InputConnection inputConnection;
    private EditText editText;

    public NumberFieldKeyboard(Context context) {
        this(context, null);
    }

    public NumberFieldKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Five columns, so the 20 keys fill four rows in the order written below.
        setColumnCount(5);
        // The decimal key shows the separator of the device's default locale, for example ',' in
        // German or '.' in English, and inserts that same character.
        char separator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        String[] keys = {"7", "8", "9", "/", DELETE,
                "4", "5", "6", "*", "(",
                "1", "2", "3", "-", ")",
                "0", "00", String.valueOf(separator), "+", DONE};
        for (String key : keys) {
            Button button = new Button(context);
            button.setText(key);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(v -> onKey(key));
            // A weight of 1 on both axes, together with a width of 0, makes all columns and rows
            // share the grid's space equally instead of sizing to their labels.
            LayoutParams params = new LayoutParams(spec(UNDEFINED, 1f), spec(UNDEFINED, 1f));
            params.width = 0;
            addView(button, params);
        }
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    private void onKey(String key) {
        // = is handled before the InputConnection check, so it still ends the input when no
        // connection is set.
        if (DONE.equals(key)) {
            if (editText != null) editText.clearFocus();
            return;
        }
        if (inputConnection == null) return;
        if (DELETE.equals(key)) {
            // A flag of 0 asks for the selected text as plain text without styling; null or empty
            // means there is no selection.
            CharSequence selected = inputConnection.getSelectedText(0);
            if (selected == null || selected.length() == 0) {
                // With no selection, removes the single character before the cursor and nothing
                // after it.
                inputConnection.deleteSurroundingText(1, 0);
            } else {
                // Committing an empty string replaces the selection, which deletes the whole
                // selected range in one press.
                inputConnection.commitText("", 1);
            }
        } else {
            // Inserts the label at the cursor, or over the selection, and puts the cursor after
            // it. "00" inserts two characters at once.
            inputConnection.commitText(key, 1);
        }
    }
}
