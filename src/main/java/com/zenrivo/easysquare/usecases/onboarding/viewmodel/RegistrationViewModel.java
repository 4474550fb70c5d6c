/*
 * Keeps the registration screen's e-mail input and three consent flags across configuration
 * changes. Each value is stored exactly as passed, with no validation.
 */
package com.zenrivo.easysquare.usecases.onboarding.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Holds what the user entered on the registration screen, so it survives a configuration change:
 * the e-mail address and the consents that the screen shows.
 */
public class RegistrationViewModel extends ViewModel {

    /**
     * Starts empty rather than null, so getEmail is non-null until setEmail(null) is called; the
     * three flags start false.
     */
    private String email = "";
    private boolean delivery;
    private boolean privacy;
    private boolean electronicDelivery;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public void setPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    public boolean isElectronicDelivery() {
        return electronicDelivery;
    }

    public void setElectronicDelivery(boolean electronicDelivery) {
        this.electronicDelivery = electronicDelivery;
    }
}
