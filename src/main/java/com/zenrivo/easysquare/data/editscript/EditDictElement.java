/*
 * One key/value pair with a timestamp: key and timestamp are attributes, and the value is the
 * element's text.
 */
package com.zenrivo.easysquare.data.editscript;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * One entry of an EditDict: a key, its value as text and the time of the value.
 */
public class EditDictElement {

    @Attribute(name = "key", required = false)
    private String key;

    @Attribute(name = "timestamp", required = false)
    private String timestamp;

    @Text(required = false)
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Declared as Object but always returns the stored String, or null when the element had no
     * text.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
