/*
 * Imports OV2 point-of-interest records into a list in the Room database, or parses them for a
 * preview without writing anything. Each public entry point switches to the IO dispatcher and
 * hands a stream to previewInternal or importInternal. Both of those read records from Ov2Parser
 * through a callback. An import first resolves or creates the target list and prepares duplicate
 * handling for the chosen mode. It then buffers the whole file, writes the records in chunks with
 * one transaction per chunk, and finally refreshes the list's item count and import metadata. The
 * existingByKey map is shared across chunks so that duplicate detection carries over from one
 * chunk to the next.
 */
package com.ralnelin.app.data.importer.ov2

import android.content.ContentResolver
import android.net.Uri
import androidx.room.withTransaction
import com.ralnelin.app.data.dao.PoiDao
import com.ralnelin.app.data.dao.PoiListDao
import com.ralnelin.app.data.database.PoiWDatabase
import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.data.repository.PoiListRepository
import java.io.InputStream
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Ov2ImportService(
    private val database: PoiWDatabase,
    private val poiDao: PoiDao,
    private val poiListDao: PoiListDao,
    private val poiListRepository: PoiListRepository
) {

    private val parser = Ov2Parser()

    suspend fun preview(
        contentResolver: ContentResolver,
        uri: Uri,
        previewLimit: Int = 20
    ): Ov2PreviewResult = withContext(Dispatchers.IO) {
        // If the resolver cannot open the Uri, the preview comes back empty with a report of one
        // error.
        contentResolver.openInputStream(uri)?.use { input ->
            previewInternal(input, previewLimit)
        } ?: Ov2PreviewResult(
            preview = emptyList(),
            report = Ov2ParseReport(errors = 1)
        )
    }

    suspend fun preview(
        inputStream: InputStream,
        previewLimit: Int = 20
    ): Ov2PreviewResult = withContext(Dispatchers.IO) {
        previewInternal(inputStream, previewLimit)
    }

    suspend fun `import`(
        contentResolver: ContentResolver,
        uri: Uri,
        options: Ov2ImportOptions
    ): Ov2ImportResult = withContext(Dispatchers.IO) {
        // When the stream cannot be opened, importInternal never runs, so no list is created and
        // nothing is written. The result has targetListId -1 and one error.
        contentResolver.openInputStream(uri)?.use { input ->
            importInternal(input, options)
        } ?: Ov2ImportResult(
            targetListId = -1,
            processed = 0,
            imported = 0,
            updated = 0,
            skipped = 0,
            errors = 1,
            unsupportedTypes = emptySet()
        )
    }

    suspend fun `import`(
        inputStream: InputStream,
        options: Ov2ImportOptions
    ): Ov2ImportResult = withContext(Dispatchers.IO) {
        importInternal(inputStream, options)
    }

    private fun previewInternal(
        inputStream: InputStream,
        previewLimit: Int
    ): Ov2PreviewResult {
        val sample = mutableListOf<Ov2PoiRecord>()
        // The parser still reads the whole stream, so the report counts every record even though
        // only the first previewLimit records are kept. A limit of 0 gives an empty sample with a
        // full report.
        val report = inputStream.use { stream ->
            parser.parse(stream) { record ->
                if (sample.size < previewLimit) {
                    sample += record
                }
            }
        }
        return Ov2PreviewResult(preview = sample, report = report)
    }

    private suspend fun importInternal(
        inputStream: InputStream,
        options: Ov2ImportOptions
    ): Ov2ImportResult {
        // The list is resolved before parsing, so a new list is created even when the file yields
        // no records.
        val listId = resolveListId(options)

        var imported = 0
        var updated = 0
        var skipped = 0
        var parseErrors = 0
        val unsupportedTypes = linkedSetOf<Int>()
        val existingByKey = mutableMapOf<String, PoiEntity>()

        // REPLACE_LIST deletes the list's POIs in a transaction of its own, and that deletion
        // commits before any insert. SKIP and UPDATE preload the existing POIs into the key map.
        // IMPORT_AS_NEW does neither.
        if (options.duplicateMode == DuplicateMode.REPLACE_LIST) {
            database.withTransaction {
                poiDao.deleteByList(listId)
            }
        } else if (options.duplicateMode == DuplicateMode.SKIP || options.duplicateMode == DuplicateMode.UPDATE) {
            val existing = poiDao.getAllByList(listId)
            existing.forEach { poi ->
                existingByKey[keyOf(poi.name, poi.latitude, poi.longitude)] = poi
            }
        }

        val batch = mutableListOf<Ov2PoiRecord>()
        // All records are held in memory before the first database write.
        val parseReport = inputStream.use { stream ->
            parser.parse(stream) { record ->
                batch += record
            }
        }

        // Chunks hold up to 500 records, so 1,234 records are written as chunks of 500, 500 and
        // 234.
        batch.chunked(500).forEach { chunk ->
            val batchResult = processBatch(
                listId = listId,
                records = chunk,
                duplicateMode = options.duplicateMode,
                existingByKey = existingByKey
            )

            imported += batchResult.imported
            updated += batchResult.updated
            skipped += batchResult.skipped
        }

        parseErrors += parseReport.errors
        unsupportedTypes += parseReport.unsupportedTypes
        // Records the parser skipped are added to the skips counted for duplicates.
        skipped += parseReport.skipped

        val importedAt = System.currentTimeMillis()
        // The item count is refreshed once, after every chunk has been written.
        poiListRepository.refreshItemCount(listId)

        poiListDao.markImported(
            listId = listId,
            sourceFileName = options.sourceFileName,
            lastImportedAt = importedAt,
            updatedAt = importedAt
        )

        return Ov2ImportResult(
            targetListId = listId,
            processed = parseReport.processed,
            imported = imported,
            updated = updated,
            skipped = skipped,
            errors = parseErrors,
            unsupportedTypes = unsupportedTypes
        )
    }

    private suspend fun resolveListId(options: Ov2ImportOptions): Long {
        // A positive id is used as it is. Zero or a negative id makes a new list.
        if (options.listId > 0L) {
            return options.listId
        }

        // A null or blank name falls back to the fixed default name.
        return poiListRepository.create(
            name = options.listNameForCreate?.takeIf { it.isNotBlank() } ?: "OV2 import",
            description = "Importovano z OV2",
            defaultAlertDistanceM = options.defaultAlertDistanceM,
            defaultRearmDistanceM = options.defaultRearmDistanceM,
            enabled = options.enableList,
            visibleOnMap = options.visibleOnMap
        )
    }

    private suspend fun processBatch(
        listId: Long,
        records: List<Ov2PoiRecord>,
        duplicateMode: DuplicateMode,
        existingByKey: MutableMap<String, PoiEntity>
    ): BatchStats {
        var skipped = 0

        val inserts = mutableListOf<PoiEntity>()
        val updates = mutableListOf<PoiEntity>()
        val now = System.currentTimeMillis()

        records.forEach { record ->
            val key = keyOf(record.name, record.latitude, record.longitude)
            val existing = existingByKey[key]
            // The direction and tolerance come from parsing the record's name, both for new rows
            // and for updated ones.
            val directionHint = Ov2DirectionHintParser.parse(record.name)

            // IMPORT_AS_NEW and REPLACE_LIST always insert. For REPLACE_LIST the map is empty
            // anyway, because the old rows were deleted.
            if (existing == null || duplicateMode == DuplicateMode.IMPORT_AS_NEW || duplicateMode == DuplicateMode.REPLACE_LIST) {
                inserts += PoiEntity(
                    listId = listId,
                    name = record.name,
                    latitude = record.latitude,
                    longitude = record.longitude,
                    directionDegrees = directionHint.directionDegrees,
                    directionToleranceDegrees = directionHint.directionToleranceDegrees,
                    createdAt = now,
                    updatedAt = now
                )
                return@forEach
            }

            if (duplicateMode == DuplicateMode.SKIP) {
                skipped++
                return@forEach
            }

            if (duplicateMode == DuplicateMode.UPDATE) {
                // copy keeps the existing row's identity and the fields not listed here, such as
                // createdAt.
                updates += existing.copy(
                    name = record.name,
                    latitude = record.latitude,
                    longitude = record.longitude,
                    directionDegrees = directionHint.directionDegrees,
                    directionToleranceDegrees = directionHint.directionToleranceDegrees,
                    updatedAt = now
                )
            }
        }

        if (inserts.isNotEmpty() || updates.isNotEmpty()) {
            // The inserts and updates of one chunk commit together or not at all.
            database.withTransaction {
                if (inserts.isNotEmpty()) {
                    poiDao.insertAll(inserts)
                }

                if (updates.isNotEmpty()) {
                    poiDao.updateAll(updates)
                }
            }
        }

        // The map is rebuilt from the database after each chunk, so records in later chunks match
        // rows inserted by earlier ones. Two equal records inside the same chunk are not matched
        // against each other and are both inserted.
        if (duplicateMode == DuplicateMode.SKIP || duplicateMode == DuplicateMode.UPDATE) {
            val refreshed = poiDao.getAllByList(listId)
            existingByKey.clear()
            refreshed.forEach { poi ->
                existingByKey[keyOf(poi.name, poi.latitude, poi.longitude)] = poi
            }
        }

        return BatchStats(inserts.size, updates.size, skipped)
    }

    // Duplicate key: normalized name plus coordinates rounded to five decimal places.
    private fun keyOf(name: String, latitude: Double, longitude: Double): String {
        // Trimming and lowercasing make " Cafe " and "cafe" match. For example, " Cafe " at
        // 50.0812345, 14.4 gives "cafe|50.08123|14.4".
        val normalized = name.trim().lowercase()
        val latRounded = round(latitude * 100_000.0) / 100_000.0
        val lngRounded = round(longitude * 100_000.0) / 100_000.0
        return "$normalized|$latRounded|$lngRounded"
    }

    /**
     * Per-chunk counts that importInternal adds into its running totals.
     */
    private data class BatchStats(
        val imported: Int,
        val updated: Int,
        val skipped: Int
    )
}
