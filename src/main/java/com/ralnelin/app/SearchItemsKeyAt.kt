package com.ralnelin.app

// Maps an item index to the value computed for the item at that index
class SearchItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so indexes must stay within the
     * list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
