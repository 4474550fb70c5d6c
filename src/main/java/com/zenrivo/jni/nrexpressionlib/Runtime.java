/*
 * Keeps the call frames of expression evaluation and decides where a name comes from. call pushes
 * a frame, the callable's body runs against this Runtime, and resolve searches the frames before
 * it asks the delegate. Because every frame is searched, a body also sees names bound by the calls
 * that enclose it, and the innermost binding wins.
 */
package com.zenrivo.jni.nrexpressionlib;

import com.zenrivo.jni.nrexpressionlib.value.LookupDescription;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The evaluation stack: each call pushes a frame binding the callable's parameter names to its
 * arguments. Names not bound in any frame, lookups and print go to the delegate.
 */
public class Runtime {
    private final RuntimeDelegate delegate;
    private final ArrayDeque<Map<String, Value>> frames = new ArrayDeque<>();

    public Runtime(RuntimeDelegate delegate) {
        this.delegate = delegate;
    }

    public Value resolve(String name) {
        // ArrayDeque iterates from the innermost frame outwards.
        for (Map<String, Value> frame : frames) {
            // containsKey is used rather than a null check on get, so a parameter bound to a null
            // argument still hides a same-named outer binding or delegate symbol.
            if (frame.containsKey(name)) {
                return frame.get(name);
            }
        }
        return delegate.resolve(name);
    }

    public Value lookup(LookupDescription description) {
        return delegate.lookup(description);
    }

    public void print(String message) {
        delegate.print(message);
    }

    /**
     * Runs the callable with the given, already evaluated arguments in a new frame.
     */
    public Value call(nrx_Callable callable, List<Value> arguments) throws Exception {
        ArrayList<String> names = callable.getParameterNames();
        if (names.size() != arguments.size()) {
            // A wrong count throws before any frame is pushed, so the stack is left untouched.
            throw new EvaluationError("expected " + names.size() + " arguments, got " + arguments.size());
        }
        Map<String, Value> frame = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            // With repeated parameter names the later argument wins, since put overwrites.
            frame.put(names.get(i), arguments.get(i));
        }
        frames.push(frame);
        try {
            return callable.body(this);
        } finally {
            // The frame is popped in finally, so a throwing body leaves the stack as it was before
            // the call.
            frames.pop();
        }
    }
}
