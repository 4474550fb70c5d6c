/*
 * Builds a lazy-list key by passing each index and its item to key.
 */
package com.zenrivo.easysquare.usecases.box.map

private class MapBottomSheetMapPinListItemsIndexedKey(
    val key: ((index: Int, item: Any) -> Any),
    val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
