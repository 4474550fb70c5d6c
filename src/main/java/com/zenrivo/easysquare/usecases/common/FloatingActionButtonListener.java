/*
 * Callbacks from the form's quick menu; onActionButtonClick receives the id of the tapped item.
 */
package com.zenrivo.easysquare.usecases.common;

/**
 * Receives the taps on the floating quick menu of a form.
 */
public interface FloatingActionButtonListener {

    void onActionButtonClick(int actionId);

    void onSaveFormAction();
}
