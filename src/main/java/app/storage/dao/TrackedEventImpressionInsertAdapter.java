/*
 * Binds all seven fields of a TrackedEventImpressionEntity, in column order, to an INSERT OR
 * REPLACE on tracked_event_impressions. A conflicting row is replaced whole, so the count written
 * is exactly the entity's value and is not added to the stored one.
 */
package app.storage.dao;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import app.model2.TrackedEventImpressionEntity;

import org.jetbrains.annotations.NotNull;

public final class TrackedEventImpressionInsertAdapter extends EntityInsertAdapter {
   @NotNull
   @Override
   public String createQuery() {
      return "INSERT OR REPLACE INTO `tracked_event_impressions` (`event_id`,`user_id`,`system_guid`,`environment`,`session_id`,`impression_count`,`last_impression_at`) VALUES (?,?,?,?,?,?,?)";
   }

   @Override
   public void bind(@NotNull SQLiteStatement statement, @NotNull Object entity) {
      TrackedEventImpressionEntity value = (TrackedEventImpressionEntity) entity;
      statement.bindLong(1, (long)value.eventId);
      statement.bindText(2, value.userId);
      statement.bindText(3, value.systemGuid);
      statement.bindText(4, value.environment);
      statement.bindText(5, value.sessionId);
      // impressionCount is widened from int, while last_impression_at is already a long.
      statement.bindLong(6, (long)value.impressionCount);
      statement.bindLong(7, value.lastImpressionAt);
   }
}
