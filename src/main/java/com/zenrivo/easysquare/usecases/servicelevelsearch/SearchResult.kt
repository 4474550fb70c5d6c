package com.zenrivo.easysquare.usecases.servicelevelsearch

/**
 * One row of the search dropdown: the hit's type and its title.
 */
data class SearchResult(val cType: String?, val cTitle: String)
