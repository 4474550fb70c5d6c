/*
 * Adds no behavior to the sheet adapter: the constructor passes fields, spans, factory and session
 * id straight through, so the row list, floating-button margin and first-field lookup all come
 * from the parent.
 */
package com.zenrivo.easysquare.usecases.sheet;

import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.data.forms.Field;

import java.util.ArrayList;

/**
 * The rows of a chat sheet: the same rows as a plain sheet, without separators (FormFragment
 * clears them) and scrolled to the newest entry at the bottom.
 */
public class ChatSheetRecyclerViewAdapter extends SheetRecyclerViewAdapter {

    public ChatSheetRecyclerViewAdapter(final ArrayList<Field> fields, final ArrayList<Integer> spanList, final FormElementControllerFactory factory, final String sessionId) {
        super(fields, spanList, factory, sessionId);
    }
}
