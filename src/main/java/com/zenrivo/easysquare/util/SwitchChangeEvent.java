/*
 * Carries the switch's new checked state to EventBus subscribers in a public mutable field.
 */
package com.zenrivo.easysquare.util;

/**
 * EventBus event: the test-version switch changed.
 */
public class SwitchChangeEvent {

    public boolean switchIsChecked;

    public SwitchChangeEvent(boolean switchIsChecked) {
        this.switchIsChecked = switchIsChecked;
    }
}
