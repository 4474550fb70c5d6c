/*
 * Describes one form's entry in a box as read from XML: its ids, type, titles, read confirmation
 * and optional address. Getters supply defaults for absent attributes, and a local upload flag
 * lives beside the XML data without taking part in equality.
 */
package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * The entry of a form in a box. Its type is "standard", "template" or "readonly".
 */
public class FormHead implements Serializable {

    @Attribute(name = "id", required = false)
    private String xmlId;

    @Attribute(name = "originalId", required = false)
    private String originalId;

    @Attribute(name = "type", required = false)
    private String type;

    @Attribute(name = "title", required = false)
    private String title;

    @Attribute(name = "subtitle", required = false)
    private String subtitle;

    @Attribute(name = "readconfirm", required = false)
    private Boolean readconfirm;

    @Element(name = "address", required = false)
    private Address address;

    /**
     * Neither an XML attribute nor serialized, and left out of equals and hashCode, so marking an
     * upload never changes how this form head compares.
     */
    private transient boolean isUploading;

    public String getId() {
        return xmlId;
    }

    /**
     * Changes the id that equals, hashCode and Box.getFormHead rely on, so a form head already
     * held in a hashed collection would no longer be found there.
     */
    public void setXmlId(String xmlId) {
        this.xmlId = xmlId;
    }

    /**
     * Falls back to the id for a form that was never saved under a new one.
     */
    public String getOriginalId() {
        return originalId != null ? originalId : xmlId;
    }

    /**
     * An absent type reads as "standard".
     */
    public String getType() {
        return type == null ? "standard" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isReadconfirm() {
        return readconfirm != null && readconfirm;
    }

    public void setReadconfirm(boolean readconfirm) {
        this.readconfirm = readconfirm;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * True only with an address that has both coordinates.
     */
    public boolean hasLocation() {
        return address != null && address.hasLocation();
    }

    /**
     * Set locally while the form uploads; a freshly read or deserialized form head starts with
     * false.
     */
    public void setIsUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    public boolean isUploading() {
        return isUploading;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FormHead formHead = (FormHead) o;
        // Compares the raw attributes, so an absent type and an explicit "standard" are unequal
        // although getType returns the same value for both.
        return Objects.equals(xmlId, formHead.xmlId) && Objects.equals(originalId, formHead.originalId)
                && Objects.equals(type, formHead.type) && Objects.equals(title, formHead.title)
                && Objects.equals(subtitle, formHead.subtitle) && Objects.equals(readconfirm, formHead.readconfirm)
                && Objects.equals(address, formHead.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(xmlId, originalId, type, title, subtitle, readconfirm, address);
    }
}
