/*
 * Creates, drops and checks the SQLite schema of an eleven-table Room database at schema version
 * 8, along with Room's own room_master_table. Room calls into this delegate while it opens the
 * database. createAllTables builds every table and index and stores the identity hash.
 * dropAllTables removes the data tables, onPreMigrate clears FTS sync triggers before migrations,
 * and onOpen passes the connection to the owning database's invalidation tracker. onValidateSchema
 * compares each live table with a hand-built expected layout, so those layouts must match the
 * CREATE statements exactly, or a freshly created database fails its own check.
 */
package app.db.migrations;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.synotor.common.storage.db.WMDatabase_Impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * Holds no state beyond the database reference, so all behavior comes from the fixed SQL strings
 * and expected layouts below.
 */
public final class WMDatabaseOpenDelegate extends RoomOpenDelegate {

    /**
     * The database this delegate serves; only onOpen reads it, to set up invalidation tracking on
     * each opened connection.
     */
    public final WMDatabase_Impl database;

    public WMDatabaseOpenDelegate(WMDatabase_Impl database) {
        // Passes schema version 8 and two hashes to Room. The first hash is the same literal that
        // createAllTables writes into room_master_table, so the two literals must be kept
        // identical for a database created here to carry the hash this delegate declares.
        super(8, "172b7b5344272ade3b072bc7a0271537", "1bd029a380ccc59d6a8bf5873906d34f");
        this.database = database;
    }

    @Override
    public final void createAllTables(SQLiteConnection _connection) {
        // Every statement uses IF NOT EXISTS, so a table that already exists is skipped rather
        // than causing an error; an existing table is left as it is, even if its columns differ
        // from this statement.
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `Promotion` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `promotion_id` INTEGER NOT NULL, `deployableType` INTEGER NOT NULL, `revision_id` TEXT NOT NULL, `content` TEXT NOT NULL, `settings` TEXT NOT NULL)");
        // The primary key spans four columns, so the same promotion_id can appear once for each
        // distinct combination of user_id, system_guid and environment; a second insert with all
        // four equal violates the key.
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `Impression` (`promotion_id` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `environment` TEXT NOT NULL, `deployableType` INTEGER NOT NULL, `impression_count` INTEGER NOT NULL, `last_session_id` TEXT NOT NULL, `last_impression_at` INTEGER NOT NULL, PRIMARY KEY(`promotion_id`, `user_id`, `system_guid`, `environment`))");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `Tags` (`tag_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `condition_tree` TEXT NOT NULL, PRIMARY KEY(`tag_id`))");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `TagPromotion` (`tag_id` INTEGER NOT NULL, `promotion_id` INTEGER NOT NULL, PRIMARY KEY(`tag_id`, `promotion_id`))");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `UserAttributes` (`user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `attr_key` TEXT NOT NULL, `attr_value` TEXT NOT NULL, PRIMARY KEY(`user_id`, `system_guid`, `attr_key`))");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `kv` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kv_key` TEXT NOT NULL, `value` TEXT NOT NULL)");
        // Besides the autoincrement id key, this unique index makes kv_key unique across the
        // table, so inserting a row with an existing kv_key fails unless the statement names a
        // conflict resolution such as REPLACE.
        SQLite.execSQL(_connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_kv_kv_key` ON `kv` (`kv_key`)");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `tracked_elements` (`elementId` INTEGER NOT NULL, `name` TEXT NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`elementId`))");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `tracked_event_impressions` (`event_id` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `environment` TEXT NOT NULL, `session_id` TEXT NOT NULL, `impression_count` INTEGER NOT NULL, `last_impression_at` INTEGER NOT NULL, PRIMARY KEY(`event_id`, `user_id`, `system_guid`, `environment`, `session_id`))");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `scoped_kv` (`user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `environment` TEXT NOT NULL, `kv_key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`user_id`, `system_guid`, `environment`, `kv_key`))");
        // This is the only table with optional columns: action_id, action_name, step_id,
        // question_id and answer lack NOT NULL, which onValidateSchema mirrors with a not-null
        // flag of false.
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `PromotionInteraction` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `promotion_id` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `environment` TEXT NOT NULL, `session_id` TEXT NOT NULL, `action_type` TEXT NOT NULL, `action_id` TEXT, `action_name` TEXT, `step_id` INTEGER, `question_id` INTEGER, `answer` TEXT, `timestamp` INTEGER NOT NULL)");
        // The index is not unique, so many interaction rows can share the same four values; SQLite
        // can also use it for filters on a leading prefix of the four, such as promotion_id alone.
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_PromotionInteraction_promotion_id_user_id_system_guid_environment` ON `PromotionInteraction` (`promotion_id`, `user_id`, `system_guid`, `environment`)");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `SynotorData` (`user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `synotor_key` TEXT NOT NULL, `synotor_value` TEXT NOT NULL, PRIMARY KEY(`user_id`, `system_guid`, `synotor_key`))");
        // Room's bookkeeping table is created here, but dropAllTables does not drop it and
        // onValidateSchema does not check it.
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The id is a constant and the statement is INSERT OR REPLACE, so running it again
        // overwrites the single hash row instead of adding a second one.
        SQLite.execSQL(_connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '172b7b5344272ade3b072bc7a0271537')");
    }

    @Override
    public final void dropAllTables(SQLiteConnection _connection) {
        // Drops the same eleven data tables that createAllTables creates. SQLite removes a table's
        // indices along with it, so index_kv_kv_key and the PromotionInteraction index need no
        // separate statements. No foreign keys are declared, so the drop order has no effect.
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `Promotion`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `Impression`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `Tags`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `TagPromotion`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `UserAttributes`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `kv`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `tracked_elements`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `tracked_event_impressions`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `scoped_kv`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `PromotionInteraction`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `SynotorData`");
    }

    /**
     * Left empty: nothing beyond the CREATE statements runs when the database is first created.
     */
    @Override
    public final void onCreate(SQLiteConnection _connection) {
    }

    @Override
    public final void onOpen(SQLiteConnection _connection) {
        // Passes each newly opened connection to the database so its invalidation tracker can set
        // itself up on that connection.
        this.database.initInvalidationTracker(_connection);
    }

    @Override
    public final void onPreMigrate(SQLiteConnection _connection) {
        // Removes Room's FTS sync triggers before any migration step runs; none of the tables
        // created here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_connection);
    }

    /**
     * Left empty: no extra work follows a completed migration.
     */
    @Override
    public final void onPostMigrate(SQLiteConnection _connection) {
    }

    /**
     * Checks the eleven data tables in the same order as createAllTables and returns at the first
     * mismatch, so a failure report names only one table even when several differ. For each table
     * it builds the expected TableInfo, reads the live one with TableInfo.Companion.read and
     * compares the two with equals.
     */
    @Override
    public final RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsPromotion = new LinkedHashMap<>();
        // Column arguments are name, declared type, not-null flag, primary key position (0 for
        // columns outside the key), default value (null for every column here) and a final flag
        // that is 1 throughout. For example, uid is INTEGER, NOT NULL and the sole key column, so
        // its position is 1.
        _columnsPromotion.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsPromotion.put("promotion_id", new TableInfo.Column("promotion_id", "INTEGER", true, 0, null, 1));
        _columnsPromotion.put("deployableType", new TableInfo.Column("deployableType", "INTEGER", true, 0, null, 1));
        _columnsPromotion.put("revision_id", new TableInfo.Column("revision_id", "TEXT", true, 0, null, 1));
        _columnsPromotion.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
        _columnsPromotion.put("settings", new TableInfo.Column("settings", "TEXT", true, 0, null, 1));
        // Empty sets mean Promotion is expected to have no foreign keys and no indices; a live
        // table that has any will not compare equal.
        final Set<TableInfo.ForeignKey> _foreignKeysPromotion = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesPromotion = new LinkedHashSet<>();
        final TableInfo _infoPromotion = new TableInfo("Promotion", _columnsPromotion, _foreignKeysPromotion, _indicesPromotion);
        TableInfo _existingPromotion = TableInfo.Companion.read(connection, "Promotion");
        // A difference in any column, key position, foreign key or index makes this comparison
        // fail.
        if (!_infoPromotion.equals(_existingPromotion)) {
            // The message names the table, gives the entity class name in parentheses, and then
            // shows the expected and found layouts on separate lines so the two can be compared
            // directly.
            return new RoomOpenDelegate.ValidationResult(false, "Promotion(com.synotor.common.storage.db.entity.Promotion).\n Expected:\n" + _infoPromotion + "\n Found:\n" + _existingPromotion);
        }
        final Map<String, TableInfo.Column> _columnsImpression = new LinkedHashMap<>();
        // Key positions follow the order inside PRIMARY KEY(...): promotion_id is 1, user_id 2,
        // system_guid 3 and environment 4. The four remaining columns get 0.
        _columnsImpression.put("promotion_id", new TableInfo.Column("promotion_id", "INTEGER", true, 1, null, 1));
        _columnsImpression.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, 1));
        _columnsImpression.put("system_guid", new TableInfo.Column("system_guid", "TEXT", true, 3, null, 1));
        _columnsImpression.put("environment", new TableInfo.Column("environment", "TEXT", true, 4, null, 1));
        _columnsImpression.put("deployableType", new TableInfo.Column("deployableType", "INTEGER", true, 0, null, 1));
        _columnsImpression.put("impression_count", new TableInfo.Column("impression_count", "INTEGER", true, 0, null, 1));
        _columnsImpression.put("last_session_id", new TableInfo.Column("last_session_id", "TEXT", true, 0, null, 1));
        _columnsImpression.put("last_impression_at", new TableInfo.Column("last_impression_at", "INTEGER", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysImpression = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesImpression = new LinkedHashSet<>();
        final TableInfo _infoImpression = new TableInfo("Impression", _columnsImpression, _foreignKeysImpression, _indicesImpression);
        TableInfo _existingImpression = TableInfo.Companion.read(connection, "Impression");
        if (!_infoImpression.equals(_existingImpression)) {
            return new RoomOpenDelegate.ValidationResult(false, "Impression(com.synotor.common.storage.db.entity.Impression).\n Expected:\n" + _infoImpression + "\n Found:\n" + _existingImpression);
        }
        final Map<String, TableInfo.Column> _columnsTags = new LinkedHashMap<>();
        // tag_id is declared with a table-level PRIMARY KEY(tag_id) clause, but as a single key
        // column it still gets position 1, the same as an inline key would.
        _columnsTags.put("tag_id", new TableInfo.Column("tag_id", "INTEGER", true, 1, null, 1));
        _columnsTags.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsTags.put("condition_tree", new TableInfo.Column("condition_tree", "TEXT", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysTags = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesTags = new LinkedHashSet<>();
        final TableInfo _infoTags = new TableInfo("Tags", _columnsTags, _foreignKeysTags, _indicesTags);
        TableInfo _existingTags = TableInfo.Companion.read(connection, "Tags");
        if (!_infoTags.equals(_existingTags)) {
            return new RoomOpenDelegate.ValidationResult(false, "Tags(com.synotor.common.storage.db.entity.TagEntity).\n Expected:\n" + _infoTags + "\n Found:\n" + _existingTags);
        }
        final Map<String, TableInfo.Column> _columnsTagPromotion = new LinkedHashMap<>();
        // TagPromotion consists only of its two-column key, tag_id at 1 and promotion_id at 2, so
        // each tag and promotion pair can be stored at most once.
        _columnsTagPromotion.put("tag_id", new TableInfo.Column("tag_id", "INTEGER", true, 1, null, 1));
        _columnsTagPromotion.put("promotion_id", new TableInfo.Column("promotion_id", "INTEGER", true, 2, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysTagPromotion = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesTagPromotion = new LinkedHashSet<>();
        final TableInfo _infoTagPromotion = new TableInfo("TagPromotion", _columnsTagPromotion, _foreignKeysTagPromotion, _indicesTagPromotion);
        TableInfo _existingTagPromotion = TableInfo.Companion.read(connection, "TagPromotion");
        if (!_infoTagPromotion.equals(_existingTagPromotion)) {
            return new RoomOpenDelegate.ValidationResult(false, "TagPromotion(com.synotor.common.storage.db.entity.TagPromotionEntity).\n Expected:\n" + _infoTagPromotion + "\n Found:\n" + _existingTagPromotion);
        }
        final Map<String, TableInfo.Column> _columnsUserAttributes = new LinkedHashMap<>();
        // The three key columns take positions 1 to 3 in the order of PRIMARY KEY(user_id,
        // system_guid, attr_key); attr_value is outside the key and gets 0.
        _columnsUserAttributes.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        _columnsUserAttributes.put("system_guid", new TableInfo.Column("system_guid", "TEXT", true, 2, null, 1));
        _columnsUserAttributes.put("attr_key", new TableInfo.Column("attr_key", "TEXT", true, 3, null, 1));
        _columnsUserAttributes.put("attr_value", new TableInfo.Column("attr_value", "TEXT", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysUserAttributes = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesUserAttributes = new LinkedHashSet<>();
        final TableInfo _infoUserAttributes = new TableInfo("UserAttributes", _columnsUserAttributes, _foreignKeysUserAttributes, _indicesUserAttributes);
        TableInfo _existingUserAttributes = TableInfo.Companion.read(connection, "UserAttributes");
        if (!_infoUserAttributes.equals(_existingUserAttributes)) {
            return new RoomOpenDelegate.ValidationResult(false, "UserAttributes(com.synotor.common.storage.db.entity.UserAttribute).\n Expected:\n" + _infoUserAttributes + "\n Found:\n" + _existingUserAttributes);
        }
        final Map<String, TableInfo.Column> _columnsKv = new LinkedHashMap<>();
        // id gets position 1 from its inline INTEGER PRIMARY KEY. kv_key gets 0 because its
        // uniqueness comes from the index, not from the key.
        _columnsKv.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsKv.put("kv_key", new TableInfo.Column("kv_key", "TEXT", true, 0, null, 1));
        _columnsKv.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysKv = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesKv = new LinkedHashSet<>();
        // Index arguments are name, unique flag, column list and one sort order per column. The
        // unique flag true matches CREATE UNIQUE INDEX, and the name must match the statement in
        // createAllTables exactly.
        _indicesKv.add(new TableInfo.Index("index_kv_kv_key", true, CollectionsKt.listOf("kv_key"), CollectionsKt.listOf("ASC")));
        final TableInfo _infoKv = new TableInfo("kv", _columnsKv, _foreignKeysKv, _indicesKv);
        TableInfo _existingKv = TableInfo.Companion.read(connection, "kv");
        if (!_infoKv.equals(_existingKv)) {
            return new RoomOpenDelegate.ValidationResult(false, "kv(com.synotor.common.storage.db.entity.KvEntity).\n Expected:\n" + _infoKv + "\n Found:\n" + _existingKv);
        }
        final Map<String, TableInfo.Column> _columnsTrackedElements = new LinkedHashMap<>();
        // elementId is the sole key column, so it gets position 1 and both text columns get 0.
        _columnsTrackedElements.put("elementId", new TableInfo.Column("elementId", "INTEGER", true, 1, null, 1));
        _columnsTrackedElements.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsTrackedElements.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysTrackedElements = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesTrackedElements = new LinkedHashSet<>();
        final TableInfo _infoTrackedElements = new TableInfo("tracked_elements", _columnsTrackedElements, _foreignKeysTrackedElements, _indicesTrackedElements);
        TableInfo _existingTrackedElements = TableInfo.Companion.read(connection, "tracked_elements");
        if (!_infoTrackedElements.equals(_existingTrackedElements)) {
            return new RoomOpenDelegate.ValidationResult(false, "tracked_elements(com.synotor.common.storage.db.entity.TrackedElementEntity).\n Expected:\n" + _infoTrackedElements + "\n Found:\n" + _existingTrackedElements);
        }
        final Map<String, TableInfo.Column> _columnsTrackedEventImpressions = new LinkedHashMap<>();
        // The key adds session_id as position 5 to the four columns Impression uses, so each
        // session gets its own row for the same event, user, system guid and environment.
        _columnsTrackedEventImpressions.put("event_id", new TableInfo.Column("event_id", "INTEGER", true, 1, null, 1));
        _columnsTrackedEventImpressions.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 2, null, 1));
        _columnsTrackedEventImpressions.put("system_guid", new TableInfo.Column("system_guid", "TEXT", true, 3, null, 1));
        _columnsTrackedEventImpressions.put("environment", new TableInfo.Column("environment", "TEXT", true, 4, null, 1));
        _columnsTrackedEventImpressions.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 5, null, 1));
        _columnsTrackedEventImpressions.put("impression_count", new TableInfo.Column("impression_count", "INTEGER", true, 0, null, 1));
        _columnsTrackedEventImpressions.put("last_impression_at", new TableInfo.Column("last_impression_at", "INTEGER", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysTrackedEventImpressions = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesTrackedEventImpressions = new LinkedHashSet<>();
        final TableInfo _infoTrackedEventImpressions = new TableInfo("tracked_event_impressions", _columnsTrackedEventImpressions, _foreignKeysTrackedEventImpressions, _indicesTrackedEventImpressions);
        TableInfo _existingTrackedEventImpressions = TableInfo.Companion.read(connection, "tracked_event_impressions");
        if (!_infoTrackedEventImpressions.equals(_existingTrackedEventImpressions)) {
            return new RoomOpenDelegate.ValidationResult(false, "tracked_event_impressions(com.synotor.common.storage.db.entity.TrackedEventImpression).\n Expected:\n" + _infoTrackedEventImpressions + "\n Found:\n" + _existingTrackedEventImpressions);
        }
        final Map<String, TableInfo.Column> _columnsScopedKv = new LinkedHashMap<>();
        // The four key columns scope each kv_key to a user, system guid and environment, so the
        // same kv_key can appear once in every scope, unlike kv, where the unique index allows it
        // only once in the whole table.
        _columnsScopedKv.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        _columnsScopedKv.put("system_guid", new TableInfo.Column("system_guid", "TEXT", true, 2, null, 1));
        _columnsScopedKv.put("environment", new TableInfo.Column("environment", "TEXT", true, 3, null, 1));
        _columnsScopedKv.put("kv_key", new TableInfo.Column("kv_key", "TEXT", true, 4, null, 1));
        _columnsScopedKv.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysScopedKv = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesScopedKv = new LinkedHashSet<>();
        final TableInfo _infoScopedKv = new TableInfo("scoped_kv", _columnsScopedKv, _foreignKeysScopedKv, _indicesScopedKv);
        TableInfo _existingScopedKv = TableInfo.Companion.read(connection, "scoped_kv");
        if (!_infoScopedKv.equals(_existingScopedKv)) {
            return new RoomOpenDelegate.ValidationResult(false, "scoped_kv(com.synotor.common.storage.db.entity.ScopedKvEntity).\n Expected:\n" + _infoScopedKv + "\n Found:\n" + _existingScopedKv);
        }
        final Map<String, TableInfo.Column> _columnsPromotionInteraction = new LinkedHashMap<>();
        // The autoincrement id is the only key column, so every other column gets position 0,
        // including the four that the index covers.
        _columnsPromotionInteraction.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPromotionInteraction.put("promotion_id", new TableInfo.Column("promotion_id", "INTEGER", true, 0, null, 1));
        _columnsPromotionInteraction.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
        _columnsPromotionInteraction.put("system_guid", new TableInfo.Column("system_guid", "TEXT", true, 0, null, 1));
        _columnsPromotionInteraction.put("environment", new TableInfo.Column("environment", "TEXT", true, 0, null, 1));
        _columnsPromotionInteraction.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 0, null, 1));
        _columnsPromotionInteraction.put("action_type", new TableInfo.Column("action_type", "TEXT", true, 0, null, 1));
        // Not-null is false for the five optional columns, matching their nullable declarations;
        // adding NOT NULL to any of them in the CREATE statement without changing this flag would
        // make validation fail.
        _columnsPromotionInteraction.put("action_id", new TableInfo.Column("action_id", "TEXT", false, 0, null, 1));
        _columnsPromotionInteraction.put("action_name", new TableInfo.Column("action_name", "TEXT", false, 0, null, 1));
        _columnsPromotionInteraction.put("step_id", new TableInfo.Column("step_id", "INTEGER", false, 0, null, 1));
        _columnsPromotionInteraction.put("question_id", new TableInfo.Column("question_id", "INTEGER", false, 0, null, 1));
        _columnsPromotionInteraction.put("answer", new TableInfo.Column("answer", "TEXT", false, 0, null, 1));
        _columnsPromotionInteraction.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysPromotionInteraction = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesPromotionInteraction = new LinkedHashSet<>();
        // A non-unique index over four columns, each sorted ASC. The column list must follow the
        // column order of the CREATE INDEX statement for the index sets to compare equal.
        _indicesPromotionInteraction.add(new TableInfo.Index("index_PromotionInteraction_promotion_id_user_id_system_guid_environment", false, CollectionsKt.listOf("promotion_id", "user_id", "system_guid", "environment"), CollectionsKt.listOf("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoPromotionInteraction = new TableInfo("PromotionInteraction", _columnsPromotionInteraction, _foreignKeysPromotionInteraction, _indicesPromotionInteraction);
        TableInfo _existingPromotionInteraction = TableInfo.Companion.read(connection, "PromotionInteraction");
        if (!_infoPromotionInteraction.equals(_existingPromotionInteraction)) {
            return new RoomOpenDelegate.ValidationResult(false, "PromotionInteraction(com.synotor.common.storage.db.entity.PromotionInteraction).\n Expected:\n" + _infoPromotionInteraction + "\n Found:\n" + _existingPromotionInteraction);
        }
        final Map<String, TableInfo.Column> _columnsSynotorData = new LinkedHashMap<>();
        // SynotorData has the same three-part key shape as UserAttributes: user_id, system_guid
        // and synotor_key at positions 1 to 3, with synotor_value outside the key.
        _columnsSynotorData.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, 1));
        _columnsSynotorData.put("system_guid", new TableInfo.Column("system_guid", "TEXT", true, 2, null, 1));
        _columnsSynotorData.put("synotor_key", new TableInfo.Column("synotor_key", "TEXT", true, 3, null, 1));
        _columnsSynotorData.put("synotor_value", new TableInfo.Column("synotor_value", "TEXT", true, 0, null, 1));
        final Set<TableInfo.ForeignKey> _foreignKeysSynotorData = new LinkedHashSet<>();
        final Set<TableInfo.Index> _indicesSynotorData = new LinkedHashSet<>();
        final TableInfo _infoSynotorData = new TableInfo("SynotorData", _columnsSynotorData, _foreignKeysSynotorData, _indicesSynotorData);
        TableInfo _existingSynotorData = TableInfo.Companion.read(connection, "SynotorData");
        if (!_infoSynotorData.equals(_existingSynotorData)) {
            return new RoomOpenDelegate.ValidationResult(false, "SynotorData(com.synotor.common.storage.db.entity.SynotorDataEntity).\n Expected:\n" + _infoSynotorData + "\n Found:\n" + _existingSynotorData);
        }
        // Reached only after all eleven tables have matched; on success the result carries no
        // message.
        return new RoomOpenDelegate.ValidationResult(true, null);
    }
}
