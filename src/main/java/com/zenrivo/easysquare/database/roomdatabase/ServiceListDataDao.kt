/*
 * Room DAO for servicelist_table rows keyed by key.
 */
package com.zenrivo.easysquare.database.roomdatabase

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenrivo.easysquare.database.ServiceListData

@Dao
interface ServiceListDataDao {

    /**
     * This selects every row but returns a single object, so when there are several rows Room
     * supplies the first. The LiveData emits again whenever the table changes.
     */
    @Query("SELECT * FROM servicelist_table")
    fun getServiceListData(): LiveData<ServiceListData>

    @Query("SELECT * FROM servicelist_table WHERE `key` == :id")
    fun getServiceListById(id: String): ServiceListData

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertServiceListData(serviceListData: ServiceListData)

    @Query("DELETE FROM servicelist_table")
    fun deleteAll()


}
