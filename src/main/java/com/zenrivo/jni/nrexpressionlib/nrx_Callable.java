/*
 * Runtime.call checks the argument count against getParameterNames, binds the arguments in a fresh
 * frame and only then runs body.
 */
package com.zenrivo.jni.nrexpressionlib;

import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayList;

/**
 * A function that an expression can call. The arguments are bound to the parameter names in
 * order, and the body reads them with {@link Runtime#resolve(String)}.
 */
public interface nrx_Callable {

    ArrayList<String> getParameterNames();

    Value body(Runtime stack) throws Exception;
}
