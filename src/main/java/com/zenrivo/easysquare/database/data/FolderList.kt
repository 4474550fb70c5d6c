/*
 * Wraps service folders so they can be stored as JSON. addAll replaces the list rather than
 * appending to it.
 */
package com.zenrivo.easysquare.database.data

import com.zenrivo.easysquare.data.service.ServiceFolder

class FolderList {
    var serviceFolders : List<ServiceFolder> ?= null

    fun addAll(sfl: List<ServiceFolder>) {
        this.serviceFolders = sfl
    }
}
