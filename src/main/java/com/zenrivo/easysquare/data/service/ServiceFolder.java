/*
 * A service group parsed from XML: an identifier, a title, an icon, an optional carousel and an
 * inline list of item entries. As an ItemModel it reports type 0, against 2 for ServiceItem, so a
 * list holding both kinds can tell them apart. The item list reads as empty when none were parsed,
 * and getServiceItemForServiceId searches that list by service id.
 */
package com.zenrivo.easysquare.data.service;

import com.zenrivo.easysquare.usecases.service.ItemModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class ServiceFolder implements Serializable, ItemModel {

    public static final int TYPE = 0;

    @Element(name = "XFSRVGRP", required = false)
    private String serviceGroup;

    @Element(name = "GRPTITLE", required = false)
    private String serviceGroupTitle;

    @Element(name = "GRPICON", required = false)
    private String serviceGroupIcon;

    @ElementList(name = "item", entry = "item", inline = true, required = false)
    private List<ServiceItem> serviceItems;

    @Element(name = "CAROUSEL", required = false)
    private Carousel carousel;

    public String getServiceGroup() {

        return serviceGroup;
    }

    public String getServiceGroupTitle() {

        return serviceGroupTitle;
    }

    public String getServiceGroupIcon() {

        return serviceGroupIcon;
    }

    public Carousel getCarousel() {

        return carousel;
    }

    public void setCarousel(Carousel carousel) {

        this.carousel = carousel;
    }

    @Override
    public int getType() {

        return TYPE;
    }

    public void setServiceGroup(String serviceGroup) {

        this.serviceGroup = serviceGroup;
    }

    public void setServiceGroupTitle(String serviceGroupTitle) {

        this.serviceGroupTitle = serviceGroupTitle;
    }

    public void setServiceGroupIcon(String serviceGroupIcon) {

        this.serviceGroupIcon = serviceGroupIcon;
    }

    public void setServiceItems(List<ServiceItem> serviceItems) {

        this.serviceItems = serviceItems;
    }

    public List<ServiceItem> getServiceItems() {
        // A missing list yields a fresh empty list on each call, so callers can iterate without a
        // null check; items added to that list are not kept, and only setServiceItems stores
        // items.
        return serviceItems == null ? new ArrayList<ServiceItem>() : serviceItems;
    }

    public ServiceItem getServiceItemForServiceId(String serviceId) {
        // Linear scan that returns the first match; Objects.equals makes a null serviceId match an
        // item whose id is also null. Returns null when nothing matches or the list is empty.
        for (ServiceItem serviceItem : getServiceItems()) {
            if (Objects.equals(serviceItem.getServiceId(), serviceId)) {
                return serviceItem;
            }
        }
        return null;
    }
}
