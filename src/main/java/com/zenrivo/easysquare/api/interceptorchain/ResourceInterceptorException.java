/*
 * An unchecked exception carrying only a message, so code that throws it need not declare it.
 */
package com.zenrivo.easysquare.api.interceptorchain;

/**
 * A resource that the interceptors could not read, store or send.
 */
public class ResourceInterceptorException extends RuntimeException {

    public ResourceInterceptorException(String message) {
        super(message);
    }
}
