package com.zenrivo.easysquare.database.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A server and an account that logged in to it, listed in the developer settings. The id is
 * "<server URL>_<account id>".
 */
@Entity(tableName = "accbaseurl_table")
data class BaseUrlAccountData(
    @PrimaryKey
    var id: String,
    var baseurl: String,
    @ColumnInfo(name = "accountname")
    var username: String
)
