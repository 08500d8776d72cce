package com.ralnelin.app

/** Stable key for [LazyColumn] POI rows. */
class PoiListItemKey<T>(
    private val getKey: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = getKey(items[index])
}
