/*
 * Room migration from version 7 to 8 that moves the current UserAttributes table aside as
 * UserAttributesLegacy and creates an empty UserAttributes keyed on user_id, system_guid and
 * attr_key. No rows are copied here.
 */
package app.db.migrations;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class RebuildUserAttributesMigration extends Migration {
	public RebuildUserAttributesMigration() {
		super(7, 8);
	}

	@Override
	public void migrate(@NonNull SupportSQLiteDatabase database) {
		// Removes any earlier legacy copy so that the rename below does not collide with an
		// existing table.
		database.execSQL("DROP TABLE IF EXISTS `UserAttributesLegacy`");
		database.execSQL("ALTER TABLE `UserAttributes` RENAME TO `UserAttributesLegacy`");
		database.execSQL("CREATE TABLE IF NOT EXISTS `UserAttributes` (\n"
				+ "    `user_id` TEXT NOT NULL,\n"
				+ "    `system_guid` TEXT NOT NULL,\n"
				+ "    `attr_key` TEXT NOT NULL,\n"
				+ "    `attr_value` TEXT NOT NULL,\n"
				+ "    PRIMARY KEY(`user_id`, `system_guid`, `attr_key`)\n"
				+ ")");
	}
}
