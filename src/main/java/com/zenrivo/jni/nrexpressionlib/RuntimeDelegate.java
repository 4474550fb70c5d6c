/*
 * Runtime forwards unbound names, refname lookups and print output to an implementation of this,
 * which the host supplies.
 */
package com.zenrivo.jni.nrexpressionlib;

import com.zenrivo.jni.nrexpressionlib.value.LookupDescription;
import com.zenrivo.jni.nrexpressionlib.value.Value;

/**
 * Supplies the symbols, functions and refname lookups of the host that evaluates expressions.
 */
public interface RuntimeDelegate {

    void print(String message);

    Value resolve(String symbol);

    void setUuid(String uuid);

    void resetUuid();

    Value lookup(LookupDescription description);
}
