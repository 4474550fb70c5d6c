package com.zenrivo.easysquare.util.simplexml;

import com.zenrivo.easysquare.api.APIConstants;

import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Declares the forms namespace on the root element of every document written, as the server's
 * documents do. Reading ignores namespace declarations, so nothing is done there.
 */
public class XMLVisitor implements Visitor {

    @Override
    public void read(Type type, NodeMap<InputNode> node) {
    }

    @Override
    public void write(Type type, NodeMap<OutputNode> node) {
        OutputNode element = node.getNode();
        if (element.isRoot()) {
            element.getNamespaces().setReference(APIConstants.DEFAULT_NAMESPACE_REFERENCE);
        }
    }
}
