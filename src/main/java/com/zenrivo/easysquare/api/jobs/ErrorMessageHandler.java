/*
 * Resolves two fixed string resources through the context it was given: one for connection
 * failures and one for answers that could not be parsed. The texts follow that context's locale.
 */
package com.zenrivo.easysquare.api.jobs;

import android.content.Context;

import com.zenrivo.easysquare.R;

/**
 * The user-facing texts that queue jobs report to their callbacks when a call fails.
 */
public class ErrorMessageHandler {

    private final Context context;

    public ErrorMessageHandler(Context context) {
        this.context = context;
    }

    public String getCommonErrorMessageForNetworkErrors() {
        return context.getString(R.string.confirmation_errorconnection);
    }

    public String getCommonErrorMessageForParsingFailed() {
        return context.getString(R.string.form_errorform);
    }
}
