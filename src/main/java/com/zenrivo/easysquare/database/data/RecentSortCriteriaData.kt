package com.zenrivo.easysquare.database.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The sort criterion last chosen for a box list, kept under the box list's path.
 */
@Entity(tableName = "recentsortcriteria_table")
data class RecentSortCriteriaData(
    @PrimaryKey
    @ColumnInfo(name = "key")
    var path: String,
    var sortCriteria: String?
)
