/*
 * Room entity for servicelist_table, with one row per key. RoomTypeConverters holds Gson
 * converters for the head, folder list and carousel types.
 */
package com.zenrivo.easysquare.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zenrivo.easysquare.data.service.Carousel
import com.zenrivo.easysquare.data.service.ServiceListHead
import com.zenrivo.easysquare.database.data.FolderList

@Entity(tableName = "servicelist_table")
open class ServiceListData {

    @PrimaryKey
    @ColumnInfo(name = "key")
    lateinit var key : String

    var head: ServiceListHead? = null

    /**
     * This field is private, so Room reads and writes it through getFolderList and setFolderList,
     * and the setter accepts only a non-null list.
     */
    private var folderList: FolderList? = null

    var carousel: Carousel? = null

    fun getFolderList(): FolderList? = folderList

    fun setFolderList(folders: FolderList) {
        folderList = folders
    }

}
