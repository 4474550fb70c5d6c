/*
 * Maps one service element of a notifications answer. The id attribute is required, so reading
 * fails without it, while a missing count stays 0.
 */
package com.zenrivo.easysquare.data.notification;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One service of a notifications answer: its id and the number of new forms in it.
 */
@Root(name = "service", strict = false)
public class NotificationService {

    @Attribute(name = "id")
    private String serviceId;

    @Attribute(name = "count", required = false)
    private int count;

    public String getServiceId() {
        return serviceId;
    }

    public int getCount() {
        return count;
    }
}
