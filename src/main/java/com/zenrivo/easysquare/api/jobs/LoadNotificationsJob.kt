/*
 * Fetches notification updates for one account as a queue job and passes the result or failure to
 * a callback supplied by the caller. A 401 reply goes to tryRepeatRequest. Any other reply reaches
 * the callback only when it is successful and has a body.
 */
package com.zenrivo.easysquare.api.jobs

import com.zenrivo.easysquare.api.EasySquareCallBuilder
import com.zenrivo.easysquare.api.EasysquareApi
import com.zenrivo.easysquare.data.notification.NotificationUpdates
import com.zenrivo.easysquare.user.ESQAccount
import com.zenrivo.easysquare.util.extension.enqueue
import org.json.JSONObject
import java.net.HttpURLConnection

class LoadNotificationsJob(account: ESQAccount, private val loadNotificationsCallback: LoadNotificationsCallback) : BaseQueueJob(account) {

    override fun getQueueJobType(): QueueJob.QueueJobType = QueueJob.QueueJobType.PARALLEL

    override fun execute(api: EasysquareApi, apiEndpoint: String) {
        super.execute(api, apiEndpoint)

        // Only the account's username goes into the call. Its parameters and header fields are
        // then passed separately to getNotificationUpdates.
        val call = EasySquareCallBuilder().username(account).build()

        val notificationUpdatesCall = api.getNotificationUpdates(apiEndpoint, call.parameters, call.headerFields())

        enqueue(notificationUpdatesCall, { _, response ->
            when (response.code()) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> tryRepeatRequest(response, api, apiEndpoint)
                else -> {

                    // Non-401 replies that fail or have no body end here, and no callback is
                    // called.
                    if(response.body() != null && response.isSuccessful) {
                        loadNotificationsCallback.onNotificationLoaded(response.body()!!)
                    }
                }
            }
        }, { _, t ->
            if (t.message != null) {
                loadNotificationsCallback.onNotificationLoadError(t)
            }
        })
    }

    /**
     * Returns null, so this job produces no JSON form.
     */
    override fun toJSONObject(): JSONObject? {
        return null
    }

    interface LoadNotificationsCallback {
        fun onNotificationLoaded(notificationUpdates: NotificationUpdates)

        fun onNotificationLoadError(error: Throwable)
    }
}
