/*
 * Carousel settings parsed from XML in the oppc namespace: title, icon, a nested image list and an
 * interval. All of these are optional and may be null. The key is not bound to any XML element and
 * comes from Utils.createUUID in the constructor.
 */
package com.zenrivo.easysquare.data.service;

import com.zenrivo.easysquare.util.Utils;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

@Namespace(prefix = "oppc", reference = "http://www.zenrivo.com/OPPC/XMLForms")
public class Carousel implements Serializable {

    @Element(name = "TITLE", required = false)
    private String carouselTitle;

    @Element(name = "ICON", required = false)
    private String carouselIcon;

    @Element(name = "IMAGES", required = false)
    private CarouselImage carouselImages;

    /**
     * The field is boxed so that a missing INTERVAL stays null, while setInterval takes a
     * primitive and so can never store null.
     */
    @Element(name = "INTERVAL", required = false)
    private Integer interval;

    /**
     * Not bound to XML; it is set once in the constructor, and this class has no setter for it.
     */
    public String key;

    public Carousel() {

        this.key = Utils.createUUID();
    }

    public String getCarouselTitle() {

        return carouselTitle;
    }

    public void setCarouselTitle(String carouselTitle) {

        this.carouselTitle = carouselTitle;
    }

    public String getCarouselIcon() {

        return carouselIcon;
    }

    public void setCarouselIcon(String carouselIcon) {

        this.carouselIcon = carouselIcon;
    }

    public CarouselImage getCarouselImages() {

        return carouselImages;
    }

    public void setCarouselImages(CarouselImage carouselImages) {

        this.carouselImages = carouselImages;
    }

    public Integer getInterval() {

        return interval;
    }

    public void setInterval(int interval) {

        this.interval = interval;
    }

    public String getKey() {

        return key;
    }
}
