package com.synotor.common.storage.db

import androidx.room.RoomDatabase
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
import app.db.migrations.CreateSynotorDataTableMigration
import app.db.migrations.RebuildTrackedEventImpressionsMigration
import app.db.migrations.RebuildUserAttributesMigration

/**
 * Room database. Each DAO getter is overridden in WMDatabase_Impl by a lazily created DAO bound to
 * this database.
 */
internal abstract class WMDatabase : RoomDatabase() {
    abstract fun getPromotionDao(): PromotionDao
    abstract fun getImpressionDao(): ImpressionDao
    abstract fun getTagsDao(): TagDao
    abstract fun getTagPromotionDao(): UserAttributesDao
    abstract fun getUserAttributesDao(): KeyValueDao
    abstract fun getKvDao(): TrackedElementDao
    abstract fun getTrackedElementsDao(): TrackedEventImpressionDao
    abstract fun getTrackedEventImpressionsDao(): ScopedKvDao
    abstract fun getScopedKvDao(): InteractionDao
    abstract fun getPromotionInteractionDao(): SynotorDataDao

    companion object {
        /**
         * Exposed as a static field so Java callers read the shared migration instances without a
         * getter.
         */
        @JvmField
        val createSynotorDataTableMigration = CreateSynotorDataTableMigration()
        @JvmField
        val rebuildUserAttributesMigration = RebuildUserAttributesMigration()
        @JvmField
        val rebuildTrackedEventImpressionsMigration = RebuildTrackedEventImpressionsMigration()

    }
}
