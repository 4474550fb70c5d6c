/*
 * Room type converters that store FolderList, ServiceListHead and Carousel as JSON text with Gson
 * and rebuild them on read. Each call creates a new Gson instance.
 */
package com.zenrivo.easysquare.database.roomdatabase

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.zenrivo.easysquare.data.service.Carousel
import com.zenrivo.easysquare.data.service.ServiceListHead
import com.zenrivo.easysquare.database.data.FolderList

class RoomTypeConverters {

    @TypeConverter
    fun fromFolderListToJSON(folderList : FolderList): String {
        return Gson().toJson(folderList)
    }

    @TypeConverter
    fun fromJSONToFolderList(json : String): FolderList {
        return Gson().fromJson(json, FolderList::class.java)
    }

    @TypeConverter
    fun fromServiceListHeadToJSON(serviceListHead : ServiceListHead): String {
        return Gson().toJson(serviceListHead)
    }

    @TypeConverter
    fun fromJSONToServiceListHead(json : String): ServiceListHead {
        return Gson().fromJson(json, ServiceListHead::class.java)
    }

    /**
     * Gson writes a null carousel as the text null, and fromJSONToCarousel turns that text back
     * into null.
     */
    @TypeConverter
    fun fromCarouselToJSON(carousel : Carousel?): String {
        return Gson().toJson(carousel)
    }

    @TypeConverter
    fun fromJSONToCarousel(json : String): Carousel? {
        return Gson().fromJson(json, Carousel::class.java)
    }

}
