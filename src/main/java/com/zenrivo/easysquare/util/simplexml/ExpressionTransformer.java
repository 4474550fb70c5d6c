package com.zenrivo.easysquare.util.simplexml;

import com.zenrivo.easysquare.editsession.Expression;

import org.simpleframework.xml.transform.Transform;

/**
 * Reads an expression attribute as an Expression and writes back its source.
 */
public class ExpressionTransformer implements Transform<Expression> {

    @Override
    public Expression read(String value) {
        return new Expression(value);
    }

    @Override
    public String write(Expression value) {
        return value.getExpressionSource();
    }
}
