/*
 * Holds the string route names of the app's navigation destinations as compile-time constants.
 */
package com.ralnelin.app.navigation

object Routes {
    const val LISTS = "lists"
    const val POIS = "pois"
    const val POI_DETAIL = "poi_detail"
    const val POI_EDIT = "poi_edit"
    const val LIST_EDIT = "list_edit"
    const val OV2_IMPORT = "ov2_import"
    const val LOCATION_MONITOR = "location_monitor"
    const val SEARCH = "search"
}
