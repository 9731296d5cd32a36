/*
 * Room migration from schema version 5 to 6 that adds the SynotorData table, keyed on user_id,
 * system_guid and synotor_key with all columns required.
 */
package app.db.migrations;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class CreateSynotorDataTableMigration extends Migration {
    public CreateSynotorDataTableMigration() {
        super(5, 6);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // IF NOT EXISTS lets this run without error when the table is already present.
        database.execSQL(
  		"CREATE TABLE IF NOT EXISTS `SynotorData` (`user_id` TEXT NOT NULL, `system_guid` TEXT NOT NULL, `synotor_key` TEXT NOT NULL, `synotor_value` TEXT NOT NULL, PRIMARY KEY(`user_id`, `system_guid`, `synotor_key`))");

    }
}
