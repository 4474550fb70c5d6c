/*
 * Subclasses implement both methods. onResponse may receive null, so a handler must check the
 * answer before using it.
 */
package com.zenrivo.easysquare;

import androidx.annotation.Nullable;

/**
 * Result of an asynchronous request: the answer, or an error text.
 */
public abstract class ESQCallback<T> {

    public abstract void onResponse(@Nullable T response);

    public abstract void onFailure(String errorMessage);
}
