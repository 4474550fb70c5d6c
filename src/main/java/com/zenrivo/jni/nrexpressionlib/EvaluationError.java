package com.zenrivo.jni.nrexpressionlib;

/**
 * A syntax error, or a value that cannot be converted or combined as the expression asks.
 */
public class EvaluationError extends Exception {

    public EvaluationError(String message) {
        super(message);
    }
}
