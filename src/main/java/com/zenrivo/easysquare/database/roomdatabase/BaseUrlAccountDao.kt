/*
 * Room DAO for accbaseurl_table rows: read all rows, look one up by account name, insert with
 * replace on conflict, update, delete one row or clear the table.
 */
package com.zenrivo.easysquare.database.roomdatabase

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zenrivo.easysquare.database.data.BaseUrlAccountData

@Dao
interface BaseUrlAccountDao {
    @Query("SELECT * FROM accbaseurl_table ")
    fun getAll(): List<BaseUrlAccountData>

    /**
     * The query has no wildcards of its own, but a % or _ inside id acts as one, and SQLite's LIKE
     * ignores case for ASCII letters.
     */
    @Query("SELECT * FROM accbaseurl_table WHERE accountname LIKE :id")
    fun findById(id: String): BaseUrlAccountData

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg rsc: BaseUrlAccountData)

    @Delete
    fun delete(rsc: BaseUrlAccountData)

    @Update
    fun update(vararg rsc: BaseUrlAccountData)

    @Query("DELETE FROM accbaseurl_table")
    fun deleteAll()
}
