/*
 * One carousel image read from the optional href and src attributes of an img element; the key is
 * set in the constructor from Utils.createUUID and is not an attribute.
 */
package com.zenrivo.easysquare.data.service;

import com.zenrivo.easysquare.util.Utils;

import org.simpleframework.xml.Attribute;

import java.io.Serializable;

public class CarouselImageEntry implements Serializable {

    public String key;

    public CarouselImageEntry() {

        this.key = Utils.createUUID();
    }

    @Attribute(name = "href", required = false)
    private String link;

    @Attribute(name = "src", required = false)
    private String src;

    public String getLink() {

        return link;
    }

    /**
     * The href attribute is stored in the field named link.
     */
    public void setLink(String href) {

        this.link = href;
    }

    public String getSrc() {

        return src;
    }

    public void setSrc(String src) {

        this.src = src;
    }
}
