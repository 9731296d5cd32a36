/*
 * Room migration from version 6 to 7 that rebuilds tracked_event_impressions so session_id becomes
 * part of the primary key. SQLite cannot alter a primary key in place, so the code creates a new
 * table, copies the rows, drops the old table and renames the copy.
 */
package app.db.migrations;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class RebuildTrackedEventImpressionsMigration extends Migration {
    public RebuildTrackedEventImpressionsMigration() {
        super(6, 7);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `tracked_event_impressions_new` (\n"
                + "    `event_id` INTEGER NOT NULL,\n"
                + "    `user_id` TEXT NOT NULL,\n"
                + "    `system_guid` TEXT NOT NULL,\n"
                + "    `environment` TEXT NOT NULL,\n"
                + "    `session_id` TEXT NOT NULL,\n"
                + "    `impression_count` INTEGER NOT NULL,\n"
                + "    `last_impression_at` INTEGER NOT NULL,\n"
                + "    PRIMARY KEY(`event_id`, `user_id`, `system_guid`, `environment`, `session_id`)\n"
                + ")");

        // Each old last_session_id lands in session_id, so every existing row becomes the entry
        // for its last session. A NULL in any copied column would fail the NOT NULL constraints.
        db.execSQL("INSERT INTO `tracked_event_impressions_new`\n"
                + "    (`event_id`, `user_id`, `system_guid`, `environment`, `session_id`, `impression_count`, `last_impression_at`)\n"
                + "SELECT `event_id`, `user_id`, `system_guid`, `environment`, `last_session_id`, `impression_count`, `last_impression_at`\n"
                + "FROM `tracked_event_impressions`");

        db.execSQL("DROP TABLE `tracked_event_impressions`");
        // The rename has to follow the drop, because the old name stays taken until then.
        db.execSQL("ALTER TABLE `tracked_event_impressions_new` RENAME TO `tracked_event_impressions`");
    }
}
