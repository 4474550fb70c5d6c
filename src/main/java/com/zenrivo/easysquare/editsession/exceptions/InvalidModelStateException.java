/*
 * Unchecked and message-only, so it can leave any method without a throws clause, and it carries
 * no cause.
 */
package com.zenrivo.easysquare.editsession.exceptions;

/**
 * The app's stored state cannot be used, for example a user directory that cannot be created.
 */
public class InvalidModelStateException extends RuntimeException {

    public InvalidModelStateException(String message) {
        super(message);
    }
}
