/*
 * Produces one token per call to next, moving a cursor forward through the source; Parser pulls
 * tokens on demand and uses their start offsets in error messages. Whitespace only separates
 * tokens and is dropped. Once the input is used up, each further call returns another END token.
 */
package com.zenrivo.jni.nrexpressionlib;

/**
 * Splits an expression into tokens: numbers, quoted strings, names, {refname/path} lookups and
 * operator symbols.
 */
public class Lexer {

    enum Kind { NUMBER, STRING, NAME, LOOKUP, SYMBOL, END }

    /**
     * Kind, text as read, and the offset of the first character, which for strings is the opening
     * quote and for lookups the opening brace.
     */
    static class Token {
        final Kind kind;
        final String text;
        final int position;

        Token(Kind kind, String text, int position) {
            this.kind = kind;
            this.text = text;
            this.position = position;
        }
    }

    /**
     * Two-character symbols are tried first so that "<=" is not split into "<" and "="; a lone "="
     * or "&" matches none of them and is an error.
     */
    private static final String[] SYMBOLS = {"&&", "||", "==", "!=", "<=", ">=",
            "<", ">", "+", "-", "*", "/", "%", "!", "(", ")", "[", "]", ",", "."};

    private final String source;
    /**
     * Starts at 0 and only moves forward.
     */
    private int pos;

    public Lexer(String source) {
        this.source = source;
    }

    Token next() throws EvaluationError {
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
        int start = pos;
        if (pos >= source.length()) {
            return new Token(Kind.END, "", start);
        }
        char c = source.charAt(pos);
        if (Character.isDigit(c)) {
            while (pos < source.length() && Character.isDigit(source.charAt(pos))) pos++;
            // A fraction is taken only when a digit follows the dot, so "3.x" gives 3, "." and x,
            // and ".5" gives "." and 5. There is no exponent and no sign.
            if (pos + 1 < source.length() && source.charAt(pos) == '.' && Character.isDigit(source.charAt(pos + 1))) {
                pos++;
                while (pos < source.length() && Character.isDigit(source.charAt(pos))) pos++;
            }
            return new Token(Kind.NUMBER, source.substring(start, pos), start);
        }
        // true, false and null come out as ordinary names; Parser gives them their meaning.
        if (Character.isLetter(c) || c == '_') {
            while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) pos++;
            return new Token(Kind.NAME, source.substring(start, pos), start);
        }
        if (c == '\'' || c == '"') {
            return new Token(Kind.STRING, readString(c), start);
        }
        if (c == '{') {
            // The lookup runs to the first closing brace with no escaping, so a path cannot
            // contain '}'; the token text leaves out both braces.
            int end = source.indexOf('}', pos);
            if (end < 0) {
                throw new EvaluationError("missing '}' for lookup at " + start);
            }
            pos = end + 1;
            return new Token(Kind.LOOKUP, source.substring(start + 1, end), start);
        }
        for (String symbol : SYMBOLS) {
            if (source.startsWith(symbol, pos)) {
                pos += symbol.length();
                return new Token(Kind.SYMBOL, symbol, start);
            }
        }
        throw new EvaluationError("unexpected character '" + c + "' at " + start);
    }

    /**
     * A backslash escapes the quote, or another backslash; before any other character it stays,
     * so regular expressions such as '\d+' need no doubling.
     */
    private String readString(char quote) throws EvaluationError {
        // start records the opening quote for the error message; pos moves past it.
        int start = pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < source.length()) {
            char c = source.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            }
            // Example: 'it\'s' gives it's and 'a\\b' gives a\b. A backslash at the end of the
            // input is kept, and the unterminated error follows.
            if (c == '\\' && pos < source.length()
                    && (source.charAt(pos) == quote || source.charAt(pos) == '\\')) {
                c = source.charAt(pos++);
            }
            sb.append(c);
        }
        throw new EvaluationError("unterminated string at " + start);
    }
}
