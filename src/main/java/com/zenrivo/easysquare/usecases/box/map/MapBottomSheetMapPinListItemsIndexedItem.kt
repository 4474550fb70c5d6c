package com.zenrivo.easysquare.usecases.box.map

/**
 * An index outside items still throws, even though null is returned.
 */
private class MapBottomSheetMapPinListItemsIndexedItem(
    val items: List<Any>
) : (Int) -> Any? {
    // No content type is used; the item is only looked up
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
