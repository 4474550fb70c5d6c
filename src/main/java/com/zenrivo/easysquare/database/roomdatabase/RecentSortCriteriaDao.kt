package com.zenrivo.easysquare.database.roomdatabase

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zenrivo.easysquare.database.data.RecentSortCriteriaData

@Dao
interface RecentSortCriteriaDao {
    @Query("SELECT * FROM recentsortcriteria_table ")
    fun getAll(): List<RecentSortCriteriaData>

    /**
     * This is an exact match on `key`, which is backticked because it is an SQL keyword. A path with
     * no stored criteria gives null.
     */
    @Query("SELECT * FROM recentsortcriteria_table WHERE `key` == :path")
    fun findByPath(path: String): RecentSortCriteriaData?

    /**
     * An existing path is overwritten instead of raising a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg rsc: RecentSortCriteriaData)

    @Delete
    fun delete(rsc: RecentSortCriteriaData)

    /**
     * Rows that are not already stored are ignored.
     */
    @Update
    fun update(vararg rsc: RecentSortCriteriaData)

    @Query("DELETE FROM recentsortcriteria_table")
    fun deleteAll()
}
