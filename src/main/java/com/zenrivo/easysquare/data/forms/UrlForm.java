/*
 * Reads only the id attribute of a urlform element; strict false lets other attributes and
 * children go unread.
 */
package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Sent by the server instead of a form.
 */
@Root(name = "urlform", strict = false)
public class UrlForm {

    @Attribute(name = "id", required = false)
    private String id;

    public String getId() {
        return id;
    }
}
