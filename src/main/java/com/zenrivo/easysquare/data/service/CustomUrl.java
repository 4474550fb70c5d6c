/*
 * One title and url pair read from optional attributes, either of which may be null; the key is
 * not bound to XML and is never set in this class.
 */
package com.zenrivo.easysquare.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class CustomUrl implements Serializable {

    public String key;

	@Attribute(name = "title", required = false)
    private String title;
	@Attribute(name = "url", required = false)
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
