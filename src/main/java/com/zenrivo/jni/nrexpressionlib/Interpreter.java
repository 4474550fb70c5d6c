/*
 * Parses an expression string and evaluates it against a Runtime wrapping the delegate, with the
 * delegate holding the given uuid only during evaluation.
 */
package com.zenrivo.jni.nrexpressionlib;

import com.zenrivo.jni.nrexpressionlib.value.Value;

public class Interpreter {
	public static Value evaluateExpression(String expression,
			RuntimeDelegate delegate, String uuid) throws Exception {
		Parser parser = new Parser(new Lexer(expression));
		com.zenrivo.jni.nrexpressionlib.Runtime runtime = new com.zenrivo.jni.nrexpressionlib.Runtime(
				delegate);
		delegate.setUuid(uuid);
		try {
			return parser.parseExpression().evaluate(runtime);
		} finally {
			// Runs even when parsing or evaluation throws, so the delegate never keeps this call's
			// uuid afterward.
			delegate.resetUuid();
		}
	}
}
