/*
 * Because it is a member extension, list.map() works only with a NotificationMapper as receiver,
 * for example inside with(mapper). Collecting into a HashSet merges rows that are equal.
 */
package com.zenrivo.easysquare.mapper

import com.zenrivo.easysquare.data.notification.NotificationService
import com.zenrivo.easysquare.database.data.NotificationData

/**
 * Turns the services of a notifications answer into the Room rows the services screen reads for
 * its badges: one read row per service, keyed by the service id, that carries the count.
 */
class NotificationMapper {

    fun List<NotificationService>.map(): HashSet<NotificationData> =
        mapTo(HashSet()) { NotificationData(it.serviceId, true, false, 0, it.count, false) }
}
