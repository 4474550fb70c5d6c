/*
 * Holds SignatureActivity's button states, signed, cleared and cache flags, and cached file path
 * across activity recreation.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import androidx.lifecycle.ViewModel;

public class SignatureViewModel extends ViewModel {
    public int saveButtonState;
    public int doneButtonState;

    public boolean firstTime = true;
    public boolean uncached;
    public boolean userSigned;
    public boolean userCleared;

    public String path;
}
