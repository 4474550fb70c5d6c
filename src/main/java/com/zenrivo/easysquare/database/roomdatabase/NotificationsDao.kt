/*
 * Room DAO for notification_table: read the whole table as LiveData or as a plain list, read rows
 * filtered by serviceId and isRead, and insert, update or delete sets of rows in bulk.
 */
package com.zenrivo.easysquare.database.roomdatabase

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zenrivo.easysquare.database.data.NotificationData

@Dao
interface NotificationsDao {

    @Query("SELECT * FROM notification_table")
    fun getReadFormResults(): LiveData<List<NotificationData>>

    @Query("SELECT * FROM notification_table")
    fun getReadFormDataList(): List<NotificationData>

    /**
     * Both conditions must hold. Room stores isRead as 0 or 1, and binds the Boolean argument the
     * same way.
     */
    @Query("SELECT * FROM notification_table WHERE serviceId == :serviceID AND isRead == :isRead")
    fun getReadFormResultList(serviceID: String, isRead: Boolean): List<NotificationData>

    /**
     * With REPLACE, a row whose primary key already exists overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(readFormData: HashSet<NotificationData>)

    @Delete
    fun deleteReadFormData(readFormData: HashSet<NotificationData>)

    /**
     * Update changes only rows whose primary key already exists; rows in the set with no match are
     * skipped.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateReadFormData(readFormData: HashSet<NotificationData>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSingle(readFormData: NotificationData)

    @Query("DELETE FROM notification_table")
    fun deleteAll()
}
