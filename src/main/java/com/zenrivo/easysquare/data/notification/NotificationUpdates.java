/*
 * Reads an updates element in the given namespace into a list of NotificationService entries;
 * strict false skips any content it does not map.
 */
package com.zenrivo.easysquare.data.notification;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import java.util.ArrayList;

/**
 * The answer of the notifications call: the new-form count of each service,
 * {@code <updates xmlns="http://www.zenrivo.com/OPPC/XMLForms"><service id="…" count="…"/></updates>}.
 * An empty answer (no service) leaves the list null.
 */
@Root(name = "updates", strict = false)
@Namespace(reference = "http://www.zenrivo.com/OPPC/XMLForms")
public class NotificationUpdates {

    /**
     * Service elements sit directly under updates. The getter returns the field as it is, so
     * callers must handle null.
     */
    @ElementList(entry = "service", inline = true, required = false)
    private ArrayList<NotificationService> notificationServiceList;

    public ArrayList<NotificationService> getNotificationServiceList() {
        return notificationServiceList;
    }
}
