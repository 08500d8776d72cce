/*
 * Exercises the data layer under Robolectric on a container that already holds the bundled seed
 * list and categories. It covers OV2 parsing and framing errors, direction hints taken from
 * labels, import under each duplicate mode, text search, item counting and coordinate parsing. The
 * parse helper joins records built by ov2Poi and ov2Record into one stream and collects what the
 * parser passes to its callback. Several tests rely on the seeded "test poi" list and its four
 * POIs.
 */
package com.ralnelin.app

import com.ralnelin.app.data.entity.PoiListEntity
import com.ralnelin.app.data.importer.ov2.DirectionHint
import com.ralnelin.app.data.importer.ov2.DuplicateMode
import com.ralnelin.app.data.importer.ov2.Ov2DirectionHintParser
import com.ralnelin.app.data.importer.ov2.Ov2ImportOptions
import com.ralnelin.app.data.importer.ov2.Ov2ParseReport
import com.ralnelin.app.data.importer.ov2.Ov2Parser
import com.ralnelin.app.data.importer.ov2.Ov2PoiRecord
import com.ralnelin.app.util.CoordinateParser
import java.io.ByteArrayInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * JUnit builds a new instance for every test method, so seededContainer() is called once per
     * test.
     */
    private val container = seededContainer()

    /**
     * Needs at least one record, because reduce throws on an empty array. maxRecords goes to the
     * parser unchanged, and the report comes back paired with the collected records.
     */
    private fun parse(vararg records: ByteArray, maxRecords: Int? = null): Pair<List<Ov2PoiRecord>, Ov2ParseReport> {
        val out = mutableListOf<Ov2PoiRecord>()
        val report = Ov2Parser().parse(ByteArrayInputStream(records.reduce(ByteArray::plus)), maxRecords) { out += it }
        return out to report
    }

    /**
     * The !! fails the test at once if the repository cannot read back the id it just returned.
     */
    private fun newList(name: String): PoiListEntity = runBlocking {
        val id = container.poiListRepository.create(name, null, 500, 2500, enabled = true, visibleOnMap = true)
        container.poiListRepository.getById(id)!!
    }

    @Test
    fun firstStartSeedsBundledFileAndCategories() = runBlocking {
        // single() also asserts that seeding created exactly one list.
        val list = container.poiListRepository.observeAll().first().single()
        assertEquals("test poi", list.name)
        assertEquals("test_poi.ov2", list.sourceFileName)
        assertEquals(4, list.itemCount)
        assertEquals(4, container.poiRepository.observeByList(list.id).first().size)
        assertEquals(9, container.poiCategoryRepository.observeAll().first().size)
    }

    @Test
    fun parserRecordRules() {
        // Seven records are fed in. Extra spaces in a name are trimmed and collapsed. A type-1
        // record is counted as unsupported, yet the record inside its block is still read. A blank
        // name and a latitude of 95 are skipped, and a type-2 record with only 8 payload bytes is
        // an error.
        val (records, report) = parse(
            ov2Poi("  Radar   sever ", 50.08750, 14.42130),
            // A skipper record's size covers its whole block; the record itself is 21 bytes.
            ov2Record(1, ByteArray(16), size = 21 + ov2Poi("V bloku", 50.0, 14.0).size),
            ov2Poi("V bloku", 50.0, 14.0),
            ov2Poi("   ", 50.0, 14.0),
            ov2Poi("Mimo rozsah", 95.0, 14.0),
            ov2Record(2, ByteArray(8)),
            ov2Poi("Posledni", -33.5, -70.25),
        )
        // The expected list shows "  Radar   sever " stored as "Radar sever", and 50.08750
        // compared as the Double 50.0875.
        assertEquals(
            listOf(Ov2PoiRecord("Radar sever", 50.0875, 14.4213), Ov2PoiRecord("V bloku", 50.0, 14.0), Ov2PoiRecord("Posledni", -33.5, -70.25)),
            records
        )
        // processed is valid plus skipped, 3 + 4 = 7. The faulty record is therefore counted among
        // the skipped as well as in errors.
        assertEquals(7, report.processed)
        assertEquals(3, report.valid)
        assertEquals(4, report.skipped)
        // Only the record too short for coordinates and a name counts as an error.
        assertEquals(1, report.errors)
        assertEquals(setOf(1), report.unsupportedTypes)
        // The cap counts accepted POIs.
        assertEquals(1, parse(ov2Record(7, ByteArray(3)), ov2Poi("A", 1.0, 1.0), ov2Poi("B", 1.0, 1.0), maxRecords = 1).second.valid)
    }

    @Test
    fun parserStopsOnBrokenFraming() {
        // A size below the header stops the parse: the record after it is never read.
        val (tooSmall, tooSmallReport) = parse(ov2Record(2, ByteArray(0), size = 4), ov2Poi("Ztraceny", 1.0, 1.0))
        // processed is 1, not 2: the parser counts the broken record and then reads nothing more,
        // so the following POI is lost.
        assertTrue(tooSmall.isEmpty())
        assertEquals(1, tooSmallReport.errors)
        assertEquals(1, tooSmallReport.processed)
        // A payload cut short by the end of the stream is an error after the good records.
        val (cut, cutReport) = parse(ov2Poi("Dobry", 1.0, 1.0), ov2Record(2, ByteArray(4), size = 40))
        // The POI before the cut payload is still delivered; only the truncated record is lost.
        assertEquals(listOf("Dobry"), cut.map { it.name })
        assertEquals(1, cutReport.errors)
        // A size field cut short is an error too.
        assertEquals(1, parse(ov2Poi("Dobry", 1.0, 1.0), byteArrayOf(2, 9)).second.errors)
    }

    @Test
    fun directionHintsFromLabels() {
        // The labels go in as they stand. With "oba směry" the trailing 90 gives no bearing.
        assertEquals(DirectionHint(null, null), Ov2DirectionHintParser.parse("Radar oba směry 90"))
        // A degree number gives its own bearing with a second value of 35. The compass words below
        // give 45, and "do centra" gives a second value of 100 with no bearing.
        assertEquals(DirectionHint(45, 35), Ov2DirectionHintParser.parse("Radar směr 45°"))
        assertEquals(DirectionHint(null, null), Ov2DirectionHintParser.parse("Radar 400"))
        // A speed limit is no bearing.
        assertEquals(DirectionHint(null, null), Ov2DirectionHintParser.parse("Radar 50 km/h"))
        // "Sever" matches despite its capital letter and maps to 0.
        assertEquals(DirectionHint(0, 45), Ov2DirectionHintParser.parse("Úsekové měření Sever"))
        assertEquals(DirectionHint(270, 45), Ov2DirectionHintParser.parse("Radar západ"))
        assertEquals(DirectionHint(null, 100), Ov2DirectionHintParser.parse("Radar do centra"))
        // A label with no number or direction word yields both values null.
        assertEquals(DirectionHint(null, null), Ov2DirectionHintParser.parse("Radar"))
    }

    @Test
    fun importDuplicateModes() = runBlocking {
        val service = container.ov2ImportService
        // Two POIs and one 2-byte record of type 9, which the import counts as skipped and
        // unsupported.
        val file = ov2Poi("Radar jih", 49.1, 16.6) + ov2Poi("Kamera", 49.2, 16.7) + ov2Record(9, ByteArray(2))
        val first = service.import(
            ByteArrayInputStream(file),
            Ov2ImportOptions(-1L, "brno.ov2", DuplicateMode.SKIP, listNameForCreate = "Brno")
        )
        val listId = first.targetListId
        // 3 processed: 2 imported and 1 skipped, the type-9 record.
        assertEquals(listOf(3, 2, 1), listOf(first.processed, first.imported, first.skipped))
        assertEquals(setOf(9), first.unsupportedTypes)
        val created = container.poiListRepository.getById(listId)!!
        assertEquals("Brno", created.name)
        assertEquals("brno.ov2", created.sourceFileName)
        assertEquals(2, created.itemCount)
        val hinted = container.poiRepository.observeByList(listId).first().first { it.name == "Radar jih" }
        // The bearing comes from the name "Radar jih" during import, with no separate field in the
        // file.
        assertEquals(180, hinted.directionDegrees)

        // Imports into the existing list under the name "brno2.ov2", with no listNameForCreate.
        fun import(mode: DuplicateMode, bytes: ByteArray = file) =
            runBlocking { service.import(ByteArrayInputStream(bytes), Ov2ImportOptions(listId, "brno2.ov2", mode)) }

        val skip = import(DuplicateMode.SKIP)
        // Re-importing the same file under SKIP skips all 3: the two POIs are now duplicates, and
        // the third record is the unsupported one.
        assertEquals(listOf(0, 0, 3), listOf(skip.imported, skip.updated, skip.skipped))
        // The duplicate key ignores case and surrounding spaces of the name.
        val update = import(DuplicateMode.UPDATE, ov2Poi(" KAMERA ", 49.2, 16.7))
        // The existing "Kamera" is updated, not added. The stored name then takes the imported
        // spelling, trimmed to "KAMERA".
        assertEquals(listOf(0, 1), listOf(update.imported, update.updated))
        assertTrue(container.poiRepository.observeByList(listId).first().any { it.name == "KAMERA" })
        val asNew = import(DuplicateMode.IMPORT_AS_NEW)
        assertEquals(2, asNew.imported)
        // IMPORT_AS_NEW adds both POIs again, so the count goes from 2 to 4.
        assertEquals(4, container.poiListRepository.getById(listId)!!.itemCount)
        val replace = import(DuplicateMode.REPLACE_LIST, ov2Poi("Jediny", 49.0, 16.0))
        assertEquals(1, replace.imported)
        val replaced = container.poiListRepository.getById(listId)!!
        // REPLACE_LIST drops all four earlier POIs, leaving just the one imported. It also records
        // the new file name and an import time no earlier than the first one.
        assertEquals(1, replaced.itemCount)
        assertEquals("brno2.ov2", replaced.sourceFileName)
        assertTrue(replaced.lastImportedAt!! >= created.lastImportedAt!!)
    }

    @Test
    fun searchIsCaseInsensitiveSubstringWithLiteralWildcards() = runBlocking {
        val repo = container.poiRepository
        val list = newList("Hledani")
        val cafe = repo.create(list.id, "Kavárna U Zlatého", "Káva 100% arabika", 50.0, 14.0, null, null)
        val office = repo.create(list.id, "Kancelar", null, 50.0, 14.0, null, null)
        // Sets address and city through copy, and passes a text containing a backslash, so the
        // wildcard checks below have something to match.
        repo.update(repo.getById(office)!!.copy(address = "Na_Prikope 1", city = "Praha"), "Kancelar", "C:\\data", 50.0, 14.0, null, null)

        suspend fun names(query: String, listId: Long? = list.id) =
            repo.searchByText(query, listId).map { it.name }.toSet()
        // "zlatÉ" finds "Zlatého": matching ignores case for accented letters too.
        assertEquals(setOf("Kavárna U Zlatého"), names("zlatÉ"))
        assertEquals(setOf("Kancelar"), names("PRAHA"))
        assertEquals(setOf("Kancelar"), names("prikope"))
        // %, _ and \ match only themselves.
        assertEquals(setOf("Kavárna U Zlatého"), names("%"))
        // "_" matches "Na_Prikope" literally, not as a single-character wildcard that would match
        // every name.
        assertEquals(setOf("Kancelar"), names("_"))
        assertEquals(setOf("Kancelar"), names("\\"))
        // A blank query returns nothing rather than every POI.
        assertEquals(emptySet<String>(), names("   "))
        // A list id limits the search to that list; without one every visible POI is searched.
        assertEquals(emptySet<String>(), names("kancelar", container.poiListRepository.observeAll().first().first { it.name == "test poi" }.id))
        // A null list id searches every list, so the seeded POI is found.
        assertEquals(setOf("Test POI Tynsky chram"), names("TYNSKY", null))
        // The keys follow a renaming update.
        repo.update(repo.getById(cafe)!!, "Cukrarna", null, 50.0, 14.0, null, null)
        // After the rename, the new name matches and the old one no longer does, so the stored
        // search text follows the update.
        assertEquals(setOf("Cukrarna"), names("cukr"))
        assertEquals(emptySet<String>(), names("zlat"))
    }

    @Test
    fun searchFiltersOnActivePoisAndVisibleLists() = runBlocking {
        val repo = container.poiRepository
        val hidden = newList("Skryty")
        repo.create(hidden.id, "Skryte misto", null, 50.0, 14.0, null, null)
        // The list stays enabled but is no longer visible on the map, and the second POI is added
        // after that.
        container.poiListRepository.update(hidden, "Skryty", null, 500, 2500, enabled = true, visibleOnMap = false)
        val inactiveId = repo.create(hidden.id, "Neaktivni misto", null, 50.0, 14.0, null, null)
        // The POI is made inactive through the DAO directly, since the repository update call
        // shown here takes no active flag.
        container.database.poiDao().update(repo.getById(inactiveId)!!.copy(isActive = false))

        assertEquals(2, repo.searchByText("misto", hidden.id).size)
        assertEquals(1, repo.searchByText("misto", hidden.id, onlyActivePois = true).size)
        // onlyActiveLists drops the list even though it is enabled, because it is not visible on
        // the map.
        assertEquals(0, repo.searchByText("misto", hidden.id, onlyActiveLists = true).size)
        // With no list id and no flags, both POIs of the hidden list are still found.
        assertEquals(2, repo.searchByText("misto").size)
    }

    @Test
    fun repositoryKeepsItemCountInStep() = runBlocking {
        val list = newList("Pocitani")
        val id = container.poiRepository.create(list.id, "A", null, 1.0, 1.0, 100, 300)
        container.poiRepository.create(list.id, "B", null, 1.0, 1.0, null, null)
        // Each create raises the list's itemCount by one, and the delete below lowers it again.
        assertEquals(2, container.poiListRepository.getById(list.id)!!.itemCount)
        container.poiRepository.delete(container.poiRepository.getById(id)!!)
        assertEquals(1, container.poiListRepository.getById(list.id)!!.itemCount)
    }

    @Test
    fun coordinateParserFormatsAndRejections() {
        assertEquals(50.0875 to 14.4213, CoordinateParser.parse(" 50.0875, 14.4213 "))
        // Decimal commas are accepted when a comma followed by a space separates the two numbers.
        assertEquals(50.0875 to -14.4213, CoordinateParser.parse("50,0875, -14,4213"))
        assertEquals(-41.8781 to 2.7749, CoordinateParser.parse("-41.8781;2.7749"))
        assertEquals(40.4167 to -3.7037, CoordinateParser.parse("40.4167 -3.7037"))
        // Rejected: empty text, no number, latitude 91, longitude 181, and three numbers with
        // either separator.
        listOf("", "abc", "91, 10", "50.1, 181", "1, 2, 3", "50.1 14.2 3").forEach {
            assertNull(it, CoordinateParser.parse(it))
        }
    }
}
