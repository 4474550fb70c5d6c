/*
 * A server request for a resource named by resourceId, with a send type that says whether the log
 * or the resource itself is wanted.
 */
package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Attribute;

/**
 * The server asks for a resource: the log file, or the resource or form with the id.
 */
public class Query implements Serializable {

    @Attribute(name = "resourceId", required = false)
    private String resourceId;

    @Attribute(name = "sendType", required = false)
    private SendTypType sendType;

    public String getResourceId() {
        return resourceId;
    }

    /**
     * An absent sendType reads as resource.
     */
    public SendTypType getSendType() {
        return sendType == null ? SendTypType.resource : sendType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Query query = (Query) o;
        // Compares through getSendType, so an absent sendType equals an explicit resource;
        // hashCode does the same to stay consistent with equals.
        return Objects.equals(resourceId, query.resourceId) && getSendType() == query.getSendType();
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceId, getSendType());
    }

    public enum SendTypType {
        log, resource
    }
}
