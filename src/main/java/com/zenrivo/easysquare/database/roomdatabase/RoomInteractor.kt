/*
 * Writes each kind of data through its matching DAO, on a new single-thread executor created for
 * every call. Callers therefore return at once and get no result or error back. Separate calls run
 * on separate threads, so the order in which their writes finish is not fixed.
 */
package com.zenrivo.easysquare.database.roomdatabase

import com.zenrivo.easysquare.data.notification.NotificationUpdates
import com.zenrivo.easysquare.database.ServiceListData
import com.zenrivo.easysquare.database.data.BoxListData
import com.zenrivo.easysquare.database.data.FormData
import com.zenrivo.easysquare.mapper.NotificationMapper
import java.util.concurrent.Executors

/**
 * Writes notifications, forms, box lists and service lists to the Room DB on background threads.
 */
class RoomInteractor (private val easysquareDatabase: AppDatabase) {
    private val notificationMapper = NotificationMapper()

    fun insertNotifications(updates: NotificationUpdates) {
        // Converts the list with NotificationMapper's map extension. A null service list gives
        // null, and the write is then skipped.
        val dbNotificationList = notificationMapper.run { updates.notificationServiceList?.map() }
        // An empty or null result leaves the stored notifications untouched instead of clearing
        // them.
        if (dbNotificationList?.isNotEmpty() == true) {
            Executors.newSingleThreadExecutor().execute {
                easysquareDatabase.notificationsDao()
                    .apply {
                        // Clearing before the insert leaves the table holding only the latest
                        // update, not a merge with older rows.
                        deleteAll()
                        insert(dbNotificationList)
                    }
            }
        }
    }

    fun insertFormData(formData: FormData) {
        Executors.newSingleThreadExecutor().execute {
            easysquareDatabase.formDataDao().insertFormData(formData)
        }
    }

    fun insertBoxListData(boxListData: BoxListData) {
        Executors.newSingleThreadExecutor().execute {
            easysquareDatabase.boxListDataDao().insertBoxListData(boxListData)
        }
    }

    fun insertServiceListData(serviceListData: ServiceListData) {
        Executors.newSingleThreadExecutor().execute {
            easysquareDatabase.serviceListDataDao().insertServiceListData(serviceListData)
        }
    }

}
