package com.ralnelin.app

/** Content type for [LazyColumn] POI rows. */
class PoiListItemContentType<T>(
    private val getContentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = getContentType(items[index])
}
