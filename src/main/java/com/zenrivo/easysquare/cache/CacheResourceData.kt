/*
 * Identifies one resource to fetch by its id and its type.
 */
package com.zenrivo.easysquare.cache

import com.zenrivo.easysquare.api.APIConstants

data class CacheResourceData(
    val resourceId: String,
    val resourceType: APIConstants.ResourceType
)
