/*
 * Builds a tree of Node lambdas in one pass over the tokens; each evaluate call then walks those
 * closures against a Runtime, so parsing is done only once. Each precedence level is one method
 * that calls the next stronger level and loops, so binary operators group to the left. One token
 * of lookahead sits in token, and take, accept and expect advance it. Arithmetic and comparison
 * are done by the Value operands; names, lookups and calls are done by the Runtime.
 */
package com.zenrivo.jni.nrexpressionlib;

import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.CallableValue;
import com.zenrivo.jni.nrexpressionlib.value.Element;
import com.zenrivo.jni.nrexpressionlib.value.ListValue;
import com.zenrivo.jni.nrexpressionlib.value.LookupDescription;
import com.zenrivo.jni.nrexpressionlib.value.NullValue;
import com.zenrivo.jni.nrexpressionlib.value.NumberValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;
import com.zenrivo.jni.nrexpressionlib.value.Value.ComparisonResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Recursive descent parser. Precedence, weakest first: ||, &&, == !=, < <= > >=, + -, * / %,
 * unary - and !, then calls f(...) and member access x.name on a primary: number, string,
 * true/false/null, name, {refname/path} lookup, (expression) or [list].
 */
public class Parser {

    /**
     * A parsed expression, evaluated against a Runtime.
     */
    public interface Node {
        /**
         * Can throw whatever the Value operations or the Runtime throw, not only EvaluationError.
         */
        Value evaluate(Runtime runtime) throws Exception;
    }

    private final Lexer lexer;
    /**
     * Null until parseExpression reads the first token, so the parse methods work only when
     * entered through parseExpression.
     */
    private Lexer.Token token;

    public Parser(Lexer lexer) {
        this.lexer = lexer;
    }

    /**
     * Parses the whole source as one expression.
     */
    public Node parseExpression() throws EvaluationError {
        token = lexer.next();
        Node node = parseOr();
        // Leftover tokens, as in "1 2", fail here and are not ignored.
        if (token.kind != Lexer.Kind.END) {
            throw error();
        }
        return node;
    }

    private Node parseOr() throws EvaluationError {
        Node node = parseAnd();
        while (accept("||")) {
            Node left = node, right = parseAnd();
            // Java's || short-circuits, so the right side is not evaluated when the left is true.
            // The result is always a new BoolValue, never one of the operands.
            node = rt -> new BoolValue(left.evaluate(rt).boolValue() || right.evaluate(rt).boolValue());
        }
        return node;
    }

    private Node parseAnd() throws EvaluationError {
        Node node = parseEquality();
        while (accept("&&")) {
            Node left = node, right = parseEquality();
            // The right side is evaluated only when the left side's boolValue is true.
            node = rt -> new BoolValue(left.evaluate(rt).boolValue() && right.evaluate(rt).boolValue());
        }
        return node;
    }

    private Node parseEquality() throws EvaluationError {
        Node node = parseComparison();
        // Chains group to the left: "a == b == c" compares the BoolValue of a == b with c.
        while (isSymbol("==") || isSymbol("!=")) {
            boolean equal = take().text.equals("==");
            Node left = node, right = parseComparison();
            // For "!=" equal is false, so the result is true exactly when isEqualTo is false.
            node = rt -> new BoolValue(left.evaluate(rt).isEqualTo(right.evaluate(rt)) == equal);
        }
        return node;
    }

    private Node parseComparison() throws EvaluationError {
        Node node = parseAdditive();
        while (isSymbol("<") || isSymbol("<=") || isSymbol(">") || isSymbol(">=")) {
            String op = take().text;
            Node left = node, right = parseAdditive();
            node = rt -> {
                // All four operators come from one compare result: "<=" is true for every result
                // except OrderedDescending, and ">=" for every result except OrderedAscending.
                ComparisonResult result = left.evaluate(rt).compare(right.evaluate(rt));
                switch (op) {
                    case "<":
                        return new BoolValue(result == ComparisonResult.OrderedAscending);
                    case "<=":
                        return new BoolValue(result != ComparisonResult.OrderedDescending);
                    case ">":
                        return new BoolValue(result == ComparisonResult.OrderedDescending);
                    // Only ">=" can reach here, since the loop admits just four symbols.
                    default:
                        return new BoolValue(result != ComparisonResult.OrderedAscending);
                }
            };
        }
        return node;
    }

    private Node parseAdditive() throws EvaluationError {
        Node node = parseMultiplicative();
        while (isSymbol("+") || isSymbol("-")) {
            boolean plus = take().text.equals("+");
            Node left = node, right = parseMultiplicative();
            // The left operand is evaluated first; how mixed types combine is up to the Value's
            // add and subtract.
            node = rt -> plus ? left.evaluate(rt).add(right.evaluate(rt))
                    : left.evaluate(rt).subtract(right.evaluate(rt));
        }
        return node;
    }

    private Node parseMultiplicative() throws EvaluationError {
        Node node = parseUnary();
        while (isSymbol("*") || isSymbol("/") || isSymbol("%")) {
            String op = take().text;
            Node left = node, right = parseUnary();
            node = rt -> {
                Value l = left.evaluate(rt), r = right.evaluate(rt);
                // Every operator other than "*" and "/" is "%", the only other symbol the loop
                // admits.
                return op.equals("*") ? l.multiplyWith(r) : op.equals("/") ? l.divideBy(r) : l.modulo(r);
            };
        }
        return node;
    }

    private Node parseUnary() throws EvaluationError {
        // Unary minus is 0 - operand, and the recursion lets signs stack: "--2" is 0 - (0 - 2) =
        // 2. It binds tighter than "*", so "-2*3" is (0 - 2) * 3.
        if (accept("-")) {
            Node operand = parseUnary();
            return rt -> new NumberValue(0).subtract(operand.evaluate(rt));
        }
        if (accept("!")) {
            Node operand = parseUnary();
            return rt -> new BoolValue(!operand.evaluate(rt).boolValue());
        }
        return parsePostfix();
    }

    private Node parsePostfix() throws EvaluationError {
        Node node = parsePrimary();
        while (true) {
            // Postfix steps chain to the left: "a.b(1).c" reads b from a, calls that with 1, then
            // reads c from the result.
            if (accept(".")) {
                // Only a name can follow the dot, so "a.1" is a parse error.
                if (token.kind != Lexer.Kind.NAME) {
                    throw error();
                }
                String member = take().text;
                Node target = node;
                node = rt -> target.evaluate(rt).performAccess(member);
            } else if (accept("(")) {
                List<Node> arguments = parseList(")");
                Node callee = node;
                node = rt -> {
                    Value function = callee.evaluate(rt);
                    // Checked at evaluation time, because the callee's value exists only then.
                    if (!(function instanceof CallableValue)) {
                        throw new EvaluationError("not a function");
                    }
                    // The arguments are evaluated in the caller's frame, before the call's own.
                    List<Value> values = new ArrayList<>();
                    for (Node argument : arguments) {
                        values.add(argument.evaluate(rt));
                    }
                    return rt.call(((CallableValue) function).callable, values);
                };
            } else {
                return node;
            }
        }
    }

    private Node parsePrimary() throws EvaluationError {
        Lexer.Token t = token;
        switch (t.kind) {
            case NUMBER:
                take();
                // The lexer's digits with an optional fraction always parse here, e.g. "12.50"
                // gives 12.5; a very long run of digits becomes Infinity instead of failing.
                double number = Double.parseDouble(t.text);
                return rt -> new NumberValue(number);
            case STRING:
                take();
                // t.text already has its quotes removed and its escapes resolved by the lexer.
                return rt -> new StringValue(t.text);
            case LOOKUP:
                take();
                // The path is split at parse time, so a bad path such as {a//b} fails while
                // parsing, not during evaluation.
                LookupDescription description = lookupDescription(t.text);
                return rt -> rt.lookup(description);
            case NAME:
                take();
                // true, false and null are reserved; any other name is resolved by the Runtime on
                // every evaluation.
                switch (t.text) {
                    case "true":
                    case "false":
                        boolean bool = t.text.equals("true");
                        return rt -> new BoolValue(bool);
                    case "null":
                        return rt -> new NullValue();
                    default:
                        return rt -> rt.resolve(t.text);
                }
            // Reached for symbol and END tokens; a parenthesised expression returns its inner node
            // without a wrapper.
            default:
                if (accept("(")) {
                    Node inner = parseOr();
                    expect(")");
                    return inner;
                }
                if (accept("[")) {
                    List<Node> items = parseList("]");
                    return rt -> {
                        ArrayList<Value> values = new ArrayList<>();
                        for (Node item : items) {
                            values.add(item.evaluate(rt));
                        }
                        return new ListValue(values);
                    };
                }
                // For example a ")" or "," here, or END as in "1 +".
                throw error();
        }
    }

    /**
     * Comma separated expressions up to the closing symbol, which is consumed.
     */
    private List<Node> parseList(String close) throws EvaluationError {
        List<Node> nodes = new ArrayList<>();
        // "[]" and "f()" give an empty list; a trailing comma, as in "[1,]", fails because parseOr
        // then meets the closing symbol.
        if (accept(close)) {
            return nodes;
        }
        do {
            nodes.add(parseOr());
        } while (accept(","));
        expect(close);
        return nodes;
    }

    /**
     * "a/*b" gives the steps a (Single) and b (Multi).
     */
    private LookupDescription lookupDescription(String path) throws EvaluationError {
        ArrayList<Element> elements = new ArrayList<>();
        // The -1 limit keeps trailing empty parts, so {a/} gives an empty step and an error and is
        // not read as {a}; {} fails the same way.
        for (String step : path.split("/", -1)) {
            step = step.trim();
            Element.ElementType type = Element.ElementType.Single;
            if (step.startsWith("*")) {
                type = Element.ElementType.Multi;
                step = step.substring(1).trim();
            }
            if (step.isEmpty()) {
                throw new EvaluationError("empty refname in {" + path + "}");
            }
            elements.add(new Element(step, type));
        }
        return new LookupDescription(elements);
    }

    private boolean isSymbol(String symbol) {
        return token.kind == Lexer.Kind.SYMBOL && token.text.equals(symbol);
    }

    private Lexer.Token take() throws EvaluationError {
        Lexer.Token t = token;
        // Reading the next token can throw the lexer's EvaluationError.
        token = lexer.next();
        return t;
    }

    private boolean accept(String symbol) throws EvaluationError {
        if (isSymbol(symbol)) {
            take();
            return true;
        }
        return false;
    }

    private void expect(String symbol) throws EvaluationError {
        if (!accept(symbol)) {
            throw error();
        }
    }

    private EvaluationError error() {
        // The message names the lookahead token and its offset, e.g. "unexpected ')' at 4".
        return new EvaluationError(token.kind == Lexer.Kind.END ? "unexpected end of expression"
                : "unexpected '" + token.text + "' at " + token.position);
    }
}
