/*
 * Holds a form head's postal address and optional coordinates as optional XML attributes. Callers
 * check hasLocation before using the coordinates, because the getters return 0 for a missing
 * value.
 */
package com.zenrivo.easysquare.data.boxlist;

import java.io.Serializable;
import java.util.Objects;

import org.simpleframework.xml.Attribute;

/**
 * The address of a form head, shown on the map.
 */
public class Address implements Serializable {

    @Attribute(name = "street", required = false)
    private String street;

    @Attribute(name = "postcode", required = false)
    private String postcode;

    @Attribute(name = "city", required = false)
    private String city;

    /**
     * Boxed so that an absent attribute stays null and can be told apart from a real coordinate of
     * 0.
     */
    @Attribute(name = "lat", required = false)
    private Double lat;

    @Attribute(name = "lon", required = false)
    private Double lon;

    public String getStreet() {
        return street;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCity() {
        return city;
    }

    /**
     * A missing latitude reads as 0, so 0 here can mean either missing or a real 0; hasLocation
     * tells the two cases apart.
     */
    public double getLat() {
        return lat == null ? 0 : lat;
    }

    public double getLon() {
        return lon == null ? 0 : lon;
    }

    /**
     * True only when both coordinates were given; one coordinate alone counts as no location.
     */
    public boolean hasLocation() {
        return lat != null && lon != null;
    }

    /**
     * For example "Main Street 1, 12345 Town", usable as a navigation query.
     */
    @Override
    public String toString() {
        return street + ", " + postcode + " " + city;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Address address = (Address) o;
        return Objects.equals(street, address.street) && Objects.equals(postcode, address.postcode)
                && Objects.equals(city, address.city) && Objects.equals(lat, address.lat)
                && Objects.equals(lon, address.lon);
    }

    @Override
    public int hashCode() {
        return Objects.hash(street, postcode, city, lat, lon);
    }
}
