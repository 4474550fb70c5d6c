package com.zenrivo.easysquare.util.simplexml;

import org.simpleframework.xml.strategy.VisitorStrategy;

/**
 * The strategy of the app's serializer: Simple XML's tree strategy, with the visitor called for
 * every element read and written.
 */
public class XMLStrategy extends VisitorStrategy {

    public XMLStrategy(XMLVisitor visitor) {
        super(visitor);
    }
}
