/*
 * Reads one optional source attribute into a package-visible string.
 */
package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Attribute;

/**
 * Names another image field, by its uid, whose images an image field shows.
 */
public class SourceField {

    @Attribute(name = "source", required = false)
    String source;
}
