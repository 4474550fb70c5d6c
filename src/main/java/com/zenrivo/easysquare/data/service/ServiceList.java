/*
 * Parsed from the services XML. Both parts sit under asx:values, which the @Path annotations step
 * into, and each field is null when its element is missing.
 */
package com.zenrivo.easysquare.data.service;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * The answer of /services: asx:values holds the HEAD and the FOLDERS, each folder an item with its
 * service items.
 */
@Root(name = "asx:abap", strict = false)
public class ServiceList {

    @Element(name = "HEAD", required = false)
    @Path(value = "asx:values")
    private ServiceListHead head;

    @Element(name = "FOLDERS", required = false)
    @Path(value = "asx:values")
    private Folders serviceFolders;

    public ServiceListHead getHead() {
        return head;
    }

    public Folders getServiceFolders() {
        return serviceFolders;
    }

    @Root(strict = false)
    public static class Folders {

        /**
         * Starts as an empty list, so a FOLDERS element with no item children yields an empty list
         * rather than null.
         */
        @ElementList(entry = "item", inline = true, required = false)
        private List<ServiceFolder> serviceFolders = new ArrayList<>();

        public List<ServiceFolder> getServiceFolders() {
            return serviceFolders;
        }
    }
}
