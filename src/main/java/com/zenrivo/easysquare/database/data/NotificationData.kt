package com.zenrivo.easysquare.database.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The notification state of a service, or of one of its forms ("<service>/<box>/<form>"), as the
 * services screen shows it in its badges.
 */
@Entity(tableName = "notification_table")
data class NotificationData(
    @PrimaryKey
    var serviceId: String,
    var isRead: Boolean,
    var isForm: Boolean,
    var unreadCount: Int,
    var totalCount: Int,
    var showUnread: Boolean
)
