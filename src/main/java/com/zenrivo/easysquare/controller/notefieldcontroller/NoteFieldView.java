/*
 * Lets the note presenter set the note's text.
 */
package com.zenrivo.easysquare.controller.notefieldcontroller;

import com.zenrivo.easysquare.controller.EsqFieldView;

public interface NoteFieldView extends EsqFieldView {

    void updateNoteText(String text);
}
