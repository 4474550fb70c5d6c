/*
 * Models one widget tile that Simple XML reads from optional child elements, with a nested icon.
 * Every String getter turns a missing value into an empty string or a default color, and each
 * instance gets its own key when it is created.
 */
package com.zenrivo.easysquare.data.service;

import com.zenrivo.easysquare.util.Utils;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class WidgetTile implements Serializable {

    @Element(name = "STYLE", required = false)
    private String style;

    @Element(name = "TITLE", required = false)
    private String title;

    @Element(name = "VALUE", required = false)
    private String value;

    @Element(name = "SUBTITLE", required = false)
    private String subtitle;

    @Element(name = "UNIT", required = false)
    private String unit;

    @Element(name = "ICON", required = false)
    private WidgetIcon icon;

    /**
     * Has no XML annotation, so Utils.createUUID fills it when the object is created; it is not
     * read from the document.
     */
    public String key = Utils.createUUID();

    public void setIcon(WidgetIcon icon) {
        this.icon = icon;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStyle() {
        return style!=null?style:"";
    }

    public String getTitle() {
        return title!=null?title:"";
    }

    public String getSubtitle() {
        return subtitle!=null?subtitle:"";
    }

    public String getUnit() {
        return unit!=null?unit:"";
    }

    public String getValue() {
        return value!=null?value:"";
    }

    public String getIconName() {
      return icon!=null? icon.getIconName():"";
    }

    /**
     * Two defaults exist: with no ICON element this gives "#000000", while an ICON that lacks
     * backgroundColor gives WidgetIcon's "#00000000".
     */
    public String getIconBgColor() {
       return icon!=null? icon.getBgColor():"#000000";
    }

    public WidgetIcon getIcon() {
    return icon;}

}
