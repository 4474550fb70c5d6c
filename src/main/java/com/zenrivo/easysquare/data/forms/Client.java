/*
 * Carries editor and device details as five optional XML attributes.
 */
package com.zenrivo.easysquare.data.forms;

import org.simpleframework.xml.Attribute;

/**
 * The app and device that last edited a form; sent with the form.
 */
public class Client {

    /**
     * Public and without accessors, so callers read and assign these fields directly; none is
     * required when reading.
     */
    @Attribute(name = "editorName", required = false)
    public String editorName;

    @Attribute(name = "editorVersion", required = false)
    public String editorVersion;

    @Attribute(name = "deviceName", required = false)
    public String deviceName;

    @Attribute(name = "deviceVersion", required = false)
    public String deviceVersion;

    @Attribute(name = "deviceIdentifier", required = false)
    public String deviceIdentifier;
}
