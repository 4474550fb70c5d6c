/*
 * Holds the url attribute, which setUrl can replace after reading. The constructor stamps the type
 * code "ouat", and equality rests on the URL alone.
 */
package com.zenrivo.easysquare.data.actions;

import java.util.Objects;

import org.simpleframework.xml.Attribute;

/**
 * Opens a URL, either outside the app or, for app links, inside it.
 */
public class OpenURLActionType extends ActionType {

    @Attribute(name = "url", required = false)
    private String url;

    public OpenURLActionType() {
        setDerivedType();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Changes equals and hashCode, so change the URL before the action goes into a hashed
        // collection.
        this.url = url;
    }

    @Override
    public void setDerivedType() {
        type = "ouat";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OpenURLActionType other = (OpenURLActionType) o;
        return Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url);
    }
}
