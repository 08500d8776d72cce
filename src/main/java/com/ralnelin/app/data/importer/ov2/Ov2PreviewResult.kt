/*
 * Pairs a list of decoded points with the report from parsing them.
 */
package com.ralnelin.app.data.importer.ov2

data class Ov2PreviewResult(
    val preview: List<Ov2PoiRecord>,
    val report: Ov2ParseReport
)
