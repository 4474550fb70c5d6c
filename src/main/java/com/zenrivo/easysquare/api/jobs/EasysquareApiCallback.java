/*
 * Every job callback must at least handle an error message text.
 */
package com.zenrivo.easysquare.api.jobs;

/**
 * Base of the callbacks that queue jobs report to; each job's own callback adds its result.
 */
public interface EasysquareApiCallback {
    void onError(String message);
}
