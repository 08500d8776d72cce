/*
 * Defines the Room database over lists, POIs and categories, stored in poiw.db. build attaches a
 * creation callback that seeds nine default categories through raw SQL, so a new database starts
 * with a category catalogue. Each build call returns a new instance.
 */
package com.ralnelin.app.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ralnelin.app.data.dao.PoiCategoryDao
import com.ralnelin.app.data.dao.PoiDao
import com.ralnelin.app.data.dao.PoiListDao
import com.ralnelin.app.data.entity.PoiCategoryEntity
import com.ralnelin.app.data.entity.PoiEntity
import com.ralnelin.app.data.entity.PoiListEntity

@Database(
    entities = [
        PoiListEntity::class,
        PoiEntity::class,
        PoiCategoryEntity::class,
    ],
    version = 9,
    exportSchema = true,
)
abstract class PoiWDatabase : RoomDatabase() {

    abstract fun poiListDao(): PoiListDao
    abstract fun poiDao(): PoiDao
    abstract fun poiCategoryDao(): PoiCategoryDao

    companion object {
        private const val DB_NAME = "poiw.db"

        fun build(context: Context): PoiWDatabase =
            Room.databaseBuilder(context, PoiWDatabase::class.java, DB_NAME)
                .addCallback(object : RoomDatabase.Callback() {
                    // Runs only when the database file is created, not on each open. It only gets
                    // the raw SupportSQLiteDatabase, so rows are written with SQL instead of
                    // PoiCategoryDao, and the column names must match the PoiCategoryEntity
                    // fields. id is left out so SQLite assigns it, and isSystem is bound as 1 or 0
                    // because the column is stored as an integer.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // Naplni vychozi katalog kategorii.
                        defaultCategories().forEach { seed ->
                            db.execSQL(
                                """
                                INSERT INTO poi_categories
                                (name, iconName, defaultAlertDistanceM, defaultRearmDistanceM, isSystem)
                                VALUES (?, ?, ?, ?, ?)
                                """.trimIndent(),
                                arrayOf(
                                    seed.name,
                                    seed.iconName,
                                    seed.defaultAlertDistanceM,
                                    seed.defaultRearmDistanceM,
                                    if (seed.isSystem) 1 else 0,
                                ),
                            )
                        }
                    }
                })
                // Pri zmene schematu se databaze smaze a vytvori znovu.
                .fallbackToDestructiveMigration()
                .build()

        /**
         * Mirrors PoiCategoryEntity without id; isSystem defaults to true.
         */
        private data class SeedCategory(
            val name: String,
            val iconName: String,
            val defaultAlertDistanceM: Int,
            val defaultRearmDistanceM: Int,
            val isSystem: Boolean = true,
        )

        /**
         * All nine seeds are system categories with a rearm distance of 2500; alert distances run
         * from 500 to 1200, e.g. Usekove mereni has 1200.
         */
        private fun defaultCategories(): List<SeedCategory> = listOf(
            SeedCategory("Stacionarni radar", "radar", 900, 2500),
            SeedCategory("Usekove mereni", "speed", 1200, 2500),
            SeedCategory("Mobilni radar", "mobile", 800, 2500),
            SeedCategory("BTS", "tower", 800, 2500),
            SeedCategory("Zakaznik", "person", 500, 2500),
            SeedCategory("Servis", "build", 500, 2500),
            SeedCategory("Nebezpecne misto", "warning", 1000, 2500),
            SeedCategory("Vlastni POI", "pin", 500, 2500),
            SeedCategory("Ostatni", "more", 500, 2500),
        )
    }
}
