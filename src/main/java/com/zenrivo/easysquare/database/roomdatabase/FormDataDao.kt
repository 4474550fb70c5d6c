/*
 * Room DAO for expose_table form rows: look up by key, list rows filtered by column a or by both a
 * and b, insert with replace on conflict, delete one row or clear the table.
 */
package com.zenrivo.easysquare.database.roomdatabase

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenrivo.easysquare.database.data.FormData

@Dao
interface FormDataDao {

    @Query("SELECT * FROM expose_table WHERE `key` == :path")
    fun getFormDataById(path: String): FormData

    @Query("SELECT * FROM expose_table WHERE `a` == :origId")
    fun getFormsByOrigId(origId: String) : List<FormData>

    /**
     * Both columns must match exactly. When no row matches, Room returns an empty list.
     */
    @Query("SELECT * FROM expose_table WHERE `a` == :origId AND `b` == :rootId")
    fun getFormsByOrigAndRootId(origId: String, rootId: String): List<FormData>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFormData(formData: FormData)

    @Delete
    fun deleteFormData(formData: FormData)

    @Query("DELETE FROM expose_table")
    fun deleteAll()
}
