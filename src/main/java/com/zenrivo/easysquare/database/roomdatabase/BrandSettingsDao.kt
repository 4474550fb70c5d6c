/*
 * Stores and looks up BrandSettings rows by their key column.
 */
package com.zenrivo.easysquare.database.roomdatabase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenrivo.easysquare.data.onboarding.BrandSettings

@Dao
interface BrandSettingsDao {

    /**
     * The settings are kept under their version key, so a newer answer replaces the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBrandSettings(brandSettings: BrandSettings)

    /**
     * Returns null when no row has that key. The column name is quoted with backticks because KEY
     * is an SQL keyword.
     */
    @Query("SELECT * FROM brandsettings_table WHERE `key` == :version")
    fun getBrandSettings(version: String): BrandSettings?
}
