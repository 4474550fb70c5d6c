/*
 * Room DAO for boxlistdata_table rows keyed by key: an insert that replaces on conflict, a
 * LiveData lookup, a one-shot lookup and a full clear.
 */
package com.zenrivo.easysquare.database.roomdatabase

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenrivo.easysquare.database.data.BoxListData

@Dao
interface BoxListDataDao {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBoxListData(boxListData: BoxListData)

    /**
     * The LiveData emits again whenever the table changes.
     */
    @Query("SELECT * FROM boxlistdata_table WHERE `key` == :id")
    fun getBoxListLiveDataById(id: String): LiveData<BoxListData>

    /**
     * This is a blocking query, so Room rejects it on the main thread unless the database allows
     * that.
     */
    @Query("SELECT * FROM boxlistdata_table WHERE `key` == :id")
    fun getBoxListDataById(id: String): BoxListData

    @Query("DELETE FROM boxlistdata_table")
    fun deleteAll()
}
