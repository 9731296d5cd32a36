/*
 * Manages two tables, Tags and TagPromotion, whose rows are linked by tag_id, with inserts, bulk
 * deletes and three join queries. Every public method wraps one DBUtil.performBlocking call around
 * a static helper that owns a single prepared statement and closes it in finally. Queries run
 * read-only and writes run in a transaction. Tag rows are written through TagInsertAdapter, which
 * replaces conflicts, and link rows through TagPromotionInsertAdapter, which ignores them. The two
 * delete methods are independent, so clearing one table leaves the other as it was.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.model2.TagEntity;
import app.model2.TagPromotionEntity;

import com.synotor.common.storage.db.WMDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class TagDao {
   public final RoomDatabase database;
   public final TagInsertAdapter tagInsertAdapter;
   public final TagPromotionInsertAdapter tagPromotionInsertAdapter;

   public TagDao(WMDatabase_Impl database) {
      this.database = database;
      tagInsertAdapter = new TagInsertAdapter();
      this.tagPromotionInsertAdapter = new TagPromotionInsertAdapter();
   }

   public void insertTag(@NotNull TagEntity tag) {
      DBUtil.performBlocking(database, false, true, connection -> insertTagOnConnection(this, tag, connection));
   }

   /**
    * Leaves TagPromotion untouched. Its rows then join no tag, so getTagPromotions returns an
    * empty list and getTagIdsByPromotion finds nothing until tags are inserted again.
    */
   public void deleteAllTags() {
      DBUtil.performBlocking(database, false, true, connection -> executeDeleteAllTags("DELETE FROM Tags", connection));
   }

   /**
    * EXISTS returns each tag at most once, however many promotions point at it; a tag with
    * promotions 1, 2 and 3 appears as one TagEntity.
    */
   @NotNull
   public List<TagEntity> getTagsWithPromotions() {
      return DBUtil.performBlocking(database, true, false,
            connection -> readTags("\n    SELECT *\n    FROM Tags t\n    WHERE EXISTS (\n        SELECT 1\n        FROM TagPromotion tp\n        WHERE tp.tag_id = t.tag_id\n        )\n    ",
            connection));
   }

   /**
    * The inner join drops any TagPromotion row whose tag_id has no matching row in Tags.
    */
   @NotNull
   public List<TagPromotionEntity> getTagPromotions() {
      return DBUtil.performBlocking(database, true, false,
            connection -> readTagPromotions("\n        SELECT tp.*\n        FROM TagPromotion tp\n        INNER JOIN Tags t\n            ON t.tag_id = tp.tag_id\n    ",
            connection));
   }

   public static Unit insertTagOnConnection(TagDao dao, TagEntity tag, SQLiteConnection connection) {
      dao.tagInsertAdapter.insert(connection, tag);
      return Unit.INSTANCE;
   }

   public static Unit executeDeleteAllTags(String sql, SQLiteConnection connection) {
      SQLiteStatement statement = connection.prepare(sql);
      try {
         statement.step();
      } finally {
         statement.close();
      }
      return Unit.INSTANCE;
   }

   public static List<TagEntity> readTags(String sql, SQLiteConnection connection) {
      SQLiteStatement statement = connection.prepare(sql);
      List<TagEntity> list;
      try {
         // Columns are looked up by name because the query uses SELECT *, and a missing column
         // throws instead of reading the wrong index.
         int tagIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tag_id");
         int nameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
         int conditionTreeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "condition_tree");
         list = new ArrayList<>();
         while (statement.step()) {
            // tag_id is read as a 64-bit value and narrowed to int.
            int tagId = (int) statement.getLong(tagIdIndex);
            String name = statement.getText(nameIndex);
            String conditionTree = statement.getText(conditionTreeIndex);
            // TagEntity takes the name first and the id second, unlike the column order.
            list.add(new TagEntity(name, tagId, conditionTree));
         }
      } finally {
         statement.close();
      }
      return list;
   }

   public static List<TagPromotionEntity> readTagPromotions(String sql, SQLiteConnection connection) {
      SQLiteStatement statement = connection.prepare(sql);
      List<TagPromotionEntity> list;
      try {
         int tagIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "tag_id");
         int promotionIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "promotion_id");
         list = new ArrayList<>();
         while (statement.step()) {
            int tagId = (int) statement.getLong(tagIdIndex);
            int promotionId = (int) statement.getLong(promotionIdIndex);
            list.add(new TagPromotionEntity(tagId, promotionId));
         }
      } finally {
         statement.close();
      }
      return list;
   }

   /**
    * Inserts the whole list through one adapter call within one transaction. A link that conflicts
    * with an existing one is skipped by INSERT OR IGNORE.
    */
   public void insertTagPromotions(@NotNull List<TagPromotionEntity> tagPromotions) {
      DBUtil.performBlocking(database, false, true,
            connection -> insertTagPromotionsOnConnection(this, tagPromotions, connection));
   }

   public static Unit insertTagPromotionsOnConnection(TagDao dao, List<TagPromotionEntity> tagPromotions, SQLiteConnection connection) {
      dao.tagPromotionInsertAdapter.insert(connection, tagPromotions);
      return Unit.INSTANCE;
   }

   /**
    * Returns the ids of tags linked to promotionId that still exist in Tags, or an empty list when
    * none match.
    */
   @NotNull
   public List<Integer> getTagIdsByPromotion(int promotionId) {
      return DBUtil.performBlocking(database, true, false,
            connection -> queryTagIds("\n        SELECT t.tag_id\n        FROM Tags t\n        INNER JOIN TagPromotion tp\n            ON t.tag_id = tp.tag_id\n        WHERE tp.promotion_id = ?\n    ",
            promotionId, connection));
   }

   public static List<Integer> queryTagIds(String sql, int promotionId, SQLiteConnection connection) {
      SQLiteStatement statement = connection.prepare(sql);
      List<Integer> list;
      try {
         statement.bindLong(1, (long)promotionId);
         list = new ArrayList<>();
         while (statement.step()) {
            // The query selects a single column, so index 0 is tag_id.
            list.add(Integer.valueOf((int) statement.getLong(0)));
         }
      } finally {
         statement.close();
      }
      return list;
   }

   /**
    * Clears every link row but keeps the tags themselves.
    */
   public void deleteAllTagPromotions() {
      DBUtil.performBlocking(database, false, true,
            connection -> executeDeleteAllTagPromotions("DELETE FROM TagPromotion", connection));
   }

   public static Unit executeDeleteAllTagPromotions(String sql, SQLiteConnection connection) {
      SQLiteStatement statement = connection.prepare(sql);
      try {
         statement.step();
      } finally {
         statement.close();
      }
      return Unit.INSTANCE;
   }
}
