package com.ralnelin.app

/** Default content type for [LazyColumn] items. */
class PoiListContentTypeDefault : (Any) -> Nothing? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(item: Any) = null
}
