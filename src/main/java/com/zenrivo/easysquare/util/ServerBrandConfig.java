/*
 * Keeps one lazily created, synchronized instance whose public fields start as null or false and
 * are written and read directly. phoneNumberEditable is a boxed Boolean, so it stays null until
 * assigned.
 */
package com.zenrivo.easysquare.util;

import com.zenrivo.easysquare.data.onboarding.BrandSettings;

/**
 * The brand settings that the server sent (GET /brandparameter), as the app reads them at run time.
 */
public class ServerBrandConfig {

    private static ServerBrandConfig instance;

    public BrandSettings.RegistrationMethods regMethod;
    public Boolean phoneNumberEditable;
    public boolean allowAccountDeletion;
    public String msTenantId;

    public static synchronized ServerBrandConfig getInstance() {
        if (instance == null) {
            instance = new ServerBrandConfig();
        }
        return instance;
    }
}
