/*
 * Pairs an endpoint with a service id for loading a box list.
 */
package com.zenrivo.easysquare.cache

data class LoadBoxListData(
    val endpoint:String,
    val serviceId: String
)
