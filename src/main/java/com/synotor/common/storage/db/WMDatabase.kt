/*
 * Declares the Room database contract with one abstract accessor per DAO, implemented by
 * WMDatabase_Impl. It also exposes three migration objects as static fields for Java callers.
 */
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

abstract class WMDatabase : RoomDatabase() {
    /**
     * Each accessor is backed by a lazy holder in WMDatabase_Impl, so repeated calls on one
     * database return the same DAO instance.
     */
    abstract fun promotionDao(): PromotionDao
    abstract fun impressionDao(): ImpressionDao
    abstract fun tagDao(): TagDao
    abstract fun interactionDao(): InteractionDao
    abstract fun userAttributesDao(): UserAttributesDao
    abstract fun keyValueDao(): KeyValueDao
    abstract fun trackedElementsDao(): TrackedElementDao
    abstract fun trackedEventImpressionsDao(): TrackedEventImpressionDao
    abstract fun scopedKvDao(): ScopedKvDao
    abstract fun synotorDataDao(): SynotorDataDao

    /**
     * The field names do not follow declaration order: secondMigration rebuilds tracked event
     * impressions and thirdMigration rebuilds user attributes, and the migration classes set which
     * schema versions each one covers.
     */
    companion object {
        @JvmField
        val firstMigration = CreateSynotorDataTableMigration()
        @JvmField
        val thirdMigration = RebuildUserAttributesMigration()
        @JvmField
        val secondMigration = RebuildTrackedEventImpressionsMigration()

    }
}
