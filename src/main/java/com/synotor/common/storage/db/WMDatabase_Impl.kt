/*
 * Concrete Room database that hands out DAOs, lists the tables to watch and to clear, and supplies
 * the open delegate for new connections. Each DAO is built from a lazy holder on first request and
 * reused after that. createInvalidationTracker and clearAllTables name the same eleven tables, so
 * adding a table means updating both lists. It registers no auto migrations, and every DAO is
 * mapped to an empty type-converter list.
 */
package com.synotor.common.storage.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import app.storage.dao.ImpressionDao
import app.storage.dao.InteractionDao
import app.storage.dao.KeyValueDao
import app.storage.dao.PromotionDao
import app.storage.dao.ScopedKvDao
import app.storage.dao.TagDao
import app.storage.dao.TrackedElementDao
import app.storage.dao.TrackedEventImpressionDao
import app.storage.dao.UserAttributesDao
import app.storage.dao.SynotorDataDao
import app.db.migrations.WMDatabaseOpenDelegate
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "ktlint:standard:class-naming")
class WMDatabase_Impl : WMDatabase() {
    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first calls still create only one
     * DAO; every holder below works the same way.
     */
    private val tagDaoLazy =
        lazy {
            TagDao(this)
        }
    private val promotionDaoLazy =
        lazy {
            PromotionDao(this)
        }
    private val impressionDaoLazy =
        lazy {
            ImpressionDao(this)
        }
    private val scopedKvDaoLazy =
        lazy {
            ScopedKvDao(this)
        }

    private val userAttributesDaoLazy =
        lazy {
            UserAttributesDao(this)
        }

    private val keyValueDaoLazy =
        lazy {
            KeyValueDao(this)
        }

    private val trackedElementsDaoLazy =
        lazy {
            TrackedElementDao(this)
        }

    private val trackedEventImpressionsDaoLazy =
        lazy {
            TrackedEventImpressionDao(this)
        }

    private val interactionDaoLazy =
        lazy {
            InteractionDao(this)
        }

    private val synotorDataDaoLazy =
        lazy {
            SynotorDataDao(this)
        }

    override fun createInvalidationTracker(): InvalidationTracker {
        // No shadow tables or views are mapped, so invalidation is tracked only on the eleven base
        // tables passed below.
        val shadowTablesMap = mutableMapOf<String, String>()
        val viewTables = mutableMapOf<String, Set<String>>()
        return InvalidationTracker(
            this,
            shadowTablesMap,
            viewTables,
            "Promotion",
            "Impression",
            "Tags",
            "TagPromotion",
            "UserAttributes",
            "kv",
            "tracked_elements",
            "tracked_event_impressions",
            "scoped_kv",
            "PromotionInteraction",
            "SynotorData"
        )
    }

    /**
     * The false flag tells Room that no foreign keys need handling while it deletes the rows of
     * each listed table.
     */
    override fun clearAllTables() =
        performClear(false, "Promotion", "Impression", "Tags", "TagPromotion", "UserAttributes", "kv", "tracked_elements", "tracked_event_impressions", "scoped_kv", "PromotionInteraction", "SynotorData")

    /**
     * Room calls this delegate when a connection opens, to create, validate or migrate the schema
     * for that connection.
     */
    override fun createOpenDelegate(): RoomOpenDelegateMarker = WMDatabaseOpenDelegate(this)

    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> {
        // This list is always empty, so Room runs no auto migration between schema versions.
        val autoMigrations = mutableListOf<Migration>()
        return autoMigrations
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {

        // This set is empty, which matches the absence of auto migrations, so the builder needs no
        // AutoMigrationSpec instances.
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        // Every DAO maps to an empty list, so no type converter has to be supplied when the
        // database is built.
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        _typeConvertersMap[TagDao::class] = emptyList()
        _typeConvertersMap[PromotionDao::class] = emptyList()
        _typeConvertersMap[TrackedElementDao::class] = emptyList()
        _typeConvertersMap[InteractionDao::class] = emptyList()
        _typeConvertersMap[ImpressionDao::class] = emptyList()
        _typeConvertersMap[TrackedEventImpressionDao::class] = emptyList()
        _typeConvertersMap[ScopedKvDao::class] = emptyList()
        _typeConvertersMap[KeyValueDao::class] = emptyList()
        _typeConvertersMap[UserAttributesDao::class] = emptyList()
        _typeConvertersMap[SynotorDataDao::class] = emptyList()
        return _typeConvertersMap
    }

    /**
     * The lazy holder is read here, so the DAO is constructed on the first call rather than when
     * the database is created.
     */
    override fun promotionDao(): PromotionDao = promotionDaoLazy.value

    override fun impressionDao(): ImpressionDao = impressionDaoLazy.value

    override fun tagDao(): TagDao = tagDaoLazy.value

    override fun interactionDao(): InteractionDao = interactionDaoLazy.value

    override fun userAttributesDao(): UserAttributesDao = userAttributesDaoLazy.value

    override fun keyValueDao(): KeyValueDao = keyValueDaoLazy.value

    override fun trackedElementsDao(): TrackedElementDao = trackedElementsDaoLazy.value

    override fun trackedEventImpressionsDao(): TrackedEventImpressionDao = trackedEventImpressionsDaoLazy.value

    override fun scopedKvDao(): ScopedKvDao = scopedKvDaoLazy.value

    override fun synotorDataDao(): SynotorDataDao = synotorDataDaoLazy.value

    /**
     * Lets the open delegate wire a freshly opened connection into the invalidation tracker.
     */
    fun initInvalidationTracker(connection: SQLiteConnection) {
        // internalInitInvalidationTracker is protected in RoomDatabase, so this public wrapper is
        // what lets the separate delegate class reach it.
        internalInitInvalidationTracker(connection)
    }
}
