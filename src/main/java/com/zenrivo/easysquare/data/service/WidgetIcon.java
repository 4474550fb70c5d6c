/*
 * Holds a tile icon's background color and source name, both optional XML attributes read by
 * Simple XML; its getters replace a missing value with a default, so callers never get null.
 */
package com.zenrivo.easysquare.data.service;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class WidgetIcon implements Serializable {
    // backgroundColor="#FA8FFF" src="ang"
    @Attribute(name = "backgroundColor", required = false)
    private String bgColor;

    @Attribute(name = "src", required = false)
    private String iconName;

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getBgColor() {
        return bgColor != null?bgColor:"#00000000";
    }

    public String getIconName() {
        return iconName != null?iconName:"";
    }
}
