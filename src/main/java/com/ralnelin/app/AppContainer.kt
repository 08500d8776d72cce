/*
 * Builds the app's database once and wires each repository, the location monitor and the .ov2
 * import service around it, so they all share that one database. Every repository and the import
 * service take their DAOs from this single database instance. On first start,
 * seedInitialDataFromAssets fills the empty database from the .ov2 files packaged under the "poi"
 * assets folder.
 */
package com.ralnelin.app

import android.app.Application
import com.ralnelin.app.data.database.PoiWDatabase
import com.ralnelin.app.data.importer.ov2.DuplicateMode
import com.ralnelin.app.data.importer.ov2.Ov2ImportOptions
import com.ralnelin.app.data.importer.ov2.Ov2ImportService
import com.ralnelin.app.data.repository.FeatureFlagRepository
import com.ralnelin.app.data.repository.GlobalAudioAlertRepository
import com.ralnelin.app.data.repository.PoiCategoryRepository
import com.ralnelin.app.data.repository.PoiListRepository
import com.ralnelin.app.data.repository.PoiRepository
import kotlinx.coroutines.flow.first

class AppContainer(application: Application) {
    private val appContext = application.applicationContext
    val database = PoiWDatabase.build(application)
    val poiListRepository = PoiListRepository(database.poiListDao(), database.poiDao())
    val poiRepository = PoiRepository(database.poiDao(), database.poiListDao())
    val poiCategoryRepository = PoiCategoryRepository(database.poiCategoryDao())
    val locationMonitorManager = LocationMonitorManager(application.applicationContext)
    val ov2ImportService = Ov2ImportService(
        database = database,
        poiDao = database.poiDao(),
        poiListDao = database.poiListDao(),
        poiListRepository = poiListRepository
    )
    val featureFlagRepository = FeatureFlagRepository(appContext)
    val globalAudioAlertRepository = GlobalAudioAlertRepository()
    val alarmRuntimeState = AlarmRuntimeState()

    // Imports the bundled .ov2 assets only when no lists exist yet.
    suspend fun seedInitialDataFromAssets() {
        // first() takes a single emission of the list query, so this is a one-time snapshot rather
        // than a live subscription.
        val hasLists = database.poiListDao().observeAll().first().isNotEmpty()
        if (hasLists) return
        // A null listing becomes an empty list through orEmpty, so nothing is imported; sorting
        // fixes the import order by file name.
        appContext.assets.list("poi")
            ?.filter { it.endsWith(".ov2", ignoreCase = true) }
            ?.sorted()
            .orEmpty()
            .forEach { fileName ->
                appContext.assets.open("poi/$fileName").use { input ->
                    ov2ImportService.import(
                        inputStream = input,
                        options = Ov2ImportOptions(
                            -1L,
                            fileName,
                            duplicateMode = DuplicateMode.IMPORT_AS_NEW,
                            listNameForCreate = fileName.removeSuffix(".ov2").replace('_', ' ').trim()
                        )
                    )
                }
            }
    }
}
