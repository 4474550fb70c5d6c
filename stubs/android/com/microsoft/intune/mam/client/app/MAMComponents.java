/*
 * Stand-in (stubs/) for MAMComponents of the Intune App SDK (not served here): this host has no
 * Intune service, so no component is available and get answers null.
 */
package com.microsoft.intune.mam.client.app;

public final class MAMComponents {

    private MAMComponents() {
    }

    public static <T> T get(Class<T> componentClass) {
        return null;
    }
}
