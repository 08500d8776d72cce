package com.ralnelin.app

// Gives every item the same (null) content type
object SearchItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // Null for every item puts all items in one shared content type.
        return null
    }
}
