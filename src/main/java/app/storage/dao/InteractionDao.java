/*
 * Stores and reads PromotionInteraction rows through Room's connection API, and every public
 * method runs its work inside DBUtil.performBlocking on the shared database. Five lookups each
 * return the single newest row, by timestamp, that matches a promotion id, user id, system GUID
 * and environment, plus method-specific filters on action type, question, answer or session. Each
 * lookup maps that row field by field into a PromotionInteraction, or returns null when nothing
 * matches. Writes go through insertInteraction, which hands the row to the insert adapter, and
 * copyInteractions, which duplicates one user's rows under another user id with a single INSERT
 * ... SELECT. The only state is two final fields set in the constructor, so the methods need no
 * call order.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import app.interaction.NullChecks;
import app.model2.PromotionInteraction;

import com.synotor.common.storage.db.WMDatabase_Impl;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Both fields are final and assigned once in the constructor, and every method only reads them.
 */
public final class InteractionDao {

  /**
   * Declared as RoomDatabase although the constructor receives WMDatabase_Impl, because the DBUtil
   * calls below need only the RoomDatabase view of it.
   */
  public final RoomDatabase database;
  /**
   * Created by this DAO rather than passed in, and used only by insertInteraction.
   */
  public final PromotionInteractionInsertAdapter insertAdapter;

  public InteractionDao(WMDatabase_Impl database) {
    this.database = database;
    this.insertAdapter = new PromotionInteractionInsertAdapter();
  }

  /**
   * Passes false and true to performBlocking, which asks for a writable connection and runs the
   * adapter's insert inside a transaction on that connection.
   */
  public void insertInteraction(PromotionInteraction interaction) {
    DBUtil.performBlocking(
        database,
        false,
        true,
        new Function1<SQLiteConnection, Unit>() {

          @Override
          public Unit invoke(SQLiteConnection connection) {
            // The adapter receives the connection that performBlocking opened, so the insert
            // belongs to that transaction rather than opening its own.
            insertAdapter.insert(connection, interaction);
            // Function1 must return a value, so Unit.INSTANCE stands in for a void result.
            return Unit.INSTANCE;
          }
        });
  }

  /**
   * Finds the newest row with action_type 'submit' for the four key columns; questionId and answer
   * are optional filters that are switched off when passed as null.
   */
  public PromotionInteraction findLatestSubmission(
      int promotionId,
      String userId,
      String systemGuid,
      String environment,
      Integer questionId,
      String answer) {
    // Runs before any SQL is built. promotionId is a primitive int and cannot be null, while
    // questionId and answer stay nullable because null is how a caller switches their filters off.
    NullChecks.requireAllNotNull(userId, systemGuid, environment);
    // Each optional filter uses two placeholders in the form (? IS NULL OR column = ?), so a
    // single nullable argument can either disable the filter or require an exact match.
    final String _sql = "\n        SELECT * FROM PromotionInteraction\n        WHERE promotion_id = ?\n"
        + "          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n"
        + "          AND action_type = 'submit'\n          AND (? IS NULL OR question_id = ?)\n"
        + "          AND (? IS NULL OR answer = ?)\n        ORDER BY timestamp DESC\n        LIMIT 1\n    ";
    // Passing true and false requests a read-only connection without a transaction, and
    // performBlocking returns whatever the block returns, here the mapped row or null.
    return DBUtil.performBlocking(
        database,
        true,
        false,
        new Function1<SQLiteConnection, PromotionInteraction>() {

          @Override
          public PromotionInteraction invoke(SQLiteConnection _connection) {
            // The prepared statement is owned by this block and is closed in the finally clause
            // whatever happens in between.
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              // Bind indexes are 1-based and follow the order of the ? marks in the SQL text, so
              // reordering the WHERE clause means renumbering these binds.
              int _argIndex = 1;
              _stmt.bindLong(_argIndex, (long) promotionId);
              _argIndex = 2;
              _stmt.bindText(_argIndex, userId);
              _argIndex = 3;
              _stmt.bindText(_argIndex, systemGuid);
              _argIndex = 4;
              _stmt.bindText(_argIndex, environment);
              // Example: questionId null binds NULL at 5 and 6, so NULL IS NULL is true and the
              // question filter drops out. questionId 7 binds 7 at both, so 7 IS NULL is false and
              // question_id must equal 7. Rows whose question_id is NULL never match then.
              _argIndex = 5;
              if (questionId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindLong(_argIndex, (long) questionId);
              }
              // Index 6 must get the same value as index 5. Otherwise the IS NULL test and the
              // equality test would disagree about whether the filter is on.
              _argIndex = 6;
              if (questionId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindLong(_argIndex, (long) questionId);
              }
              // The answer filter repeats the same doubled pattern at indexes 7 and 8, so a null
              // answer matches any stored answer.
              _argIndex = 7;
              if (answer == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, answer);
              }
              _argIndex = 8;
              if (answer == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, answer);
              }
              // Columns are located by name because SELECT * does not fix their position in this
              // code. getColumnIndexOrThrow throws if a column is missing, so renaming a column
              // breaks the lookup here before any row is read.
              int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
              int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "promotion_id");
              int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "user_id");
              int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "system_guid");
              int _columnIndexOfEnvironment = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "environment");
              int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "session_id");
              int _columnIndexOfActionType = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "action_type");
              int _columnIndexOfActionId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "action_id");
              int _columnIndexOfActionName = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "action_name");
              int _columnIndexOfStepId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "step_id");
              int _columnIndexOfQuestionId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "question_id");
              int _columnIndexOfAnswer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "answer");
              int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "timestamp");
              // LIMIT 1 allows at most one row, so a single step decides the result.
              PromotionInteraction _result;
              // step() is true only when a row is available. An empty result leaves _result null.
              if (_stmt.step()) {
                final long _tmpId;
                _tmpId = _stmt.getLong(_columnIndexOfId);
                final int _tmpPromotionId;
                // The integer column is read as a long and narrowed with an int cast, so a stored
                // value outside the int range would wrap rather than fail.
                _tmpPromotionId = (int) (_stmt.getLong(_columnIndexOfPromotionId));
                final String _tmpUserId;
                // user_id, system_guid, environment, session_id and action_type are read without
                // an isNull check, so the mapping treats these columns as always holding text.
                _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                final String _tmpSystemGuid;
                _tmpSystemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                final String _tmpEnvironment;
                _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment);
                final String _tmpSessionId;
                _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
                final String _tmpActionType;
                _tmpActionType = _stmt.getText(_columnIndexOfActionType);
                final String _tmpActionId;
                // Nullable columns are tested with isNull first, so SQL NULL becomes Java null
                // instead of a default value.
                if (_stmt.isNull(_columnIndexOfActionId)) {
                  _tmpActionId = null;
                } else {
                  _tmpActionId = _stmt.getText(_columnIndexOfActionId);
                }
                final String _tmpActionName;
                if (_stmt.isNull(_columnIndexOfActionName)) {
                  _tmpActionName = null;
                } else {
                  _tmpActionName = _stmt.getText(_columnIndexOfActionName);
                }
                // step_id goes into a boxed Integer so that NULL can be kept. Non-null values are
                // narrowed from long the same way as promotion_id.
                final Integer _tmpStepId;
                if (_stmt.isNull(_columnIndexOfStepId)) {
                  _tmpStepId = null;
                } else {
                  _tmpStepId = (int) (_stmt.getLong(_columnIndexOfStepId));
                }
                final Integer _tmpQuestionId;
                if (_stmt.isNull(_columnIndexOfQuestionId)) {
                  _tmpQuestionId = null;
                } else {
                  _tmpQuestionId = (int) (_stmt.getLong(_columnIndexOfQuestionId));
                }
                final String _tmpAnswer;
                if (_stmt.isNull(_columnIndexOfAnswer)) {
                  _tmpAnswer = null;
                } else {
                  _tmpAnswer = _stmt.getText(_columnIndexOfAnswer);
                }
                final long _tmpTimestamp;
                // The timestamp stays a long. It is also the ORDER BY key, and rows with equal
                // timestamps have no defined order between them.
                _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
                // The arguments follow the column order read above. Swapping two String arguments
                // would still compile but would put values into the wrong fields.
                _result = new PromotionInteraction(_tmpId, _tmpPromotionId, _tmpUserId, _tmpSystemGuid, _tmpEnvironment, _tmpSessionId, _tmpActionType, _tmpActionId, _tmpActionName, _tmpStepId, _tmpQuestionId, _tmpAnswer, _tmpTimestamp);
              } else {
                // No matching row gives null, so callers must handle a missing interaction.
                _result = null;
              }
              return _result;
            } finally {
              // Runs whether binding, column lookup or mapping throws, so the statement is
              // released on every path.
              _stmt.close();
            }
          }
        });
  }

  /**
   * Works like findLatestSubmission but skips rows from the given session, so it finds the newest
   * matching submission made in any other session. This method makes no NullChecks call.
   */
  public PromotionInteraction findLatestSubmissionExcludingSession(
      int promotionId,
      String userId,
      String systemGuid,
      String environment,
      Integer questionId,
      String answer,
      String sessionId) {
    // The extra condition session_id != ? takes placeholder 9. Under SQL comparison rules, a row
    // whose session_id is NULL satisfies neither = nor !=, so such a row is never returned here.
    final String _sql = "\n        SELECT * FROM PromotionInteraction\n        WHERE promotion_id = ?\n"
        + "          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n"
        + "          AND action_type = 'submit'\n          AND (? IS NULL OR question_id = ?)\n"
        + "          AND (? IS NULL OR answer = ?)\n          AND session_id != ?\n"
        + "        ORDER BY timestamp DESC\n        LIMIT 1\n    ";
    return DBUtil.performBlocking(
        database,
        true,
        false,
        new Function1<SQLiteConnection, PromotionInteraction>() {

          @Override
          public PromotionInteraction invoke(SQLiteConnection _connection) {
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              _stmt.bindLong(_argIndex, (long) promotionId);
              _argIndex = 2;
              _stmt.bindText(_argIndex, userId);
              _argIndex = 3;
              _stmt.bindText(_argIndex, systemGuid);
              _argIndex = 4;
              _stmt.bindText(_argIndex, environment);
              // The question and answer filters use the same doubled binding as
              // findLatestSubmission: indexes 5 and 6 carry questionId, and 7 and 8 carry answer.
              _argIndex = 5;
              if (questionId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindLong(_argIndex, (long) questionId);
              }
              _argIndex = 6;
              if (questionId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindLong(_argIndex, (long) questionId);
              }
              _argIndex = 7;
              if (answer == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, answer);
              }
              _argIndex = 8;
              if (answer == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, answer);
              }
              // sessionId binds last because its placeholder is the final ? in the WHERE clause.
              _argIndex = 9;
              _stmt.bindText(_argIndex, sessionId);
              // The column lookup and row mapping below are identical to findLatestSubmission, so
              // a schema change has to be applied to every lookup method in this DAO.
              int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
              int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "promotion_id");
              int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "user_id");
              int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "system_guid");
              int _columnIndexOfEnvironment = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "environment");
              int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "session_id");
              int _columnIndexOfActionType = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "action_type");
              int _columnIndexOfActionId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "action_id");
              int _columnIndexOfActionName = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "action_name");
              int _columnIndexOfStepId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "step_id");
              int _columnIndexOfQuestionId = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "question_id");
              int _columnIndexOfAnswer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "answer");
              int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(
                  _stmt,
                  "timestamp");
              PromotionInteraction _result;
              // A single step is enough because of LIMIT 1. No row gives null.
              if (_stmt.step()) {
                final long _tmpId;
                _tmpId = _stmt.getLong(_columnIndexOfId);
                final int _tmpPromotionId;
                _tmpPromotionId = (int) (_stmt.getLong(_columnIndexOfPromotionId));
                final String _tmpUserId;
                _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                final String _tmpSystemGuid;
                _tmpSystemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                final String _tmpEnvironment;
                _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment);
                final String _tmpSessionId;
                _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
                final String _tmpActionType;
                _tmpActionType = _stmt.getText(_columnIndexOfActionType);
                final String _tmpActionId;
                if (_stmt.isNull(_columnIndexOfActionId)) {
                  _tmpActionId = null;
                } else {
                  _tmpActionId = _stmt.getText(_columnIndexOfActionId);
                }
                final String _tmpActionName;
                if (_stmt.isNull(_columnIndexOfActionName)) {
                  _tmpActionName = null;
                } else {
                  _tmpActionName = _stmt.getText(_columnIndexOfActionName);
                }
                final Integer _tmpStepId;
                if (_stmt.isNull(_columnIndexOfStepId)) {
                  _tmpStepId = null;
                } else {
                  _tmpStepId = (int) (_stmt.getLong(_columnIndexOfStepId));
                }
                final Integer _tmpQuestionId;
                if (_stmt.isNull(_columnIndexOfQuestionId)) {
                  _tmpQuestionId = null;
                } else {
                  _tmpQuestionId = (int) (_stmt.getLong(_columnIndexOfQuestionId));
                }
                final String _tmpAnswer;
                if (_stmt.isNull(_columnIndexOfAnswer)) {
                  _tmpAnswer = null;
                } else {
                  _tmpAnswer = _stmt.getText(_columnIndexOfAnswer);
                }
                final long _tmpTimestamp;
                _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
                // The argument order must match the constructor used in the other lookups.
                _result = new PromotionInteraction(_tmpId, _tmpPromotionId, _tmpUserId, _tmpSystemGuid, _tmpEnvironment, _tmpSessionId, _tmpActionType, _tmpActionId, _tmpActionName, _tmpStepId, _tmpQuestionId, _tmpAnswer, _tmpTimestamp);
              } else {
                _result = null;
              }
              return _result;
            } finally {
              // Closes the statement on both the success path and the exception path.
              _stmt.close();
            }
          }
        });
  }

  /**
   * The action type is supplied by the caller instead of being fixed to 'submit', and no question
   * or answer filter applies. The boolean flag picks which side of the session comparison is used.
   */
  public PromotionInteraction findLatestBySessionFlag(int promotionId, String userId, String systemGuid, String environment, String actionType, String sessionId, boolean equalSession) {
    // equalSession selects rows of this session when true, rows of other sessions when false
    final String _sql = "\n        SELECT * FROM PromotionInteraction\n        WHERE promotion_id = ?\n"
        + "          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n"
        + "          AND action_type = ?\n"
        + "          AND ((? = 1 AND session_id = ?) OR (? = 0 AND session_id != ?))\n"
        + "        ORDER BY timestamp DESC\n        LIMIT 1\n    ";
    // Runs read-only without a transaction, like the other lookups.
    return DBUtil.performBlocking(
        database,
        true,
        false,
        new Function1<SQLiteConnection, PromotionInteraction>() {

          @Override
          public PromotionInteraction invoke(SQLiteConnection _connection) {
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              _stmt.bindLong(_argIndex, (long) promotionId);
              _argIndex = 2;
              _stmt.bindText(_argIndex, userId);
              _argIndex = 3;
              _stmt.bindText(_argIndex, systemGuid);
              _argIndex = 4;
              _stmt.bindText(_argIndex, environment);
              _argIndex = 5;
              _stmt.bindText(_argIndex, actionType);
              _argIndex = 6;
              // Example: equalSession true binds 1 at 6 and 8, so the clause becomes (1 = 1 AND
              // session_id = s) OR (1 = 0 AND ...) and keeps only session s. False binds 0, which
              // disables the first branch and keeps rows with session_id != s.
              _stmt.bindLong(_argIndex, equalSession ? 1L : 0L);
              _argIndex = 7;
              // sessionId is bound twice, once for each branch at indexes 7 and 9. Both indexes
              // must carry the same value, or the two branches would test different sessions.
              _stmt.bindText(_argIndex, sessionId);
              _argIndex = 8;
              _stmt.bindLong(_argIndex, equalSession ? 1L : 0L);
              _argIndex = 9;
              _stmt.bindText(_argIndex, sessionId);
              // Columns are resolved by name, exactly as in the other lookups.
              int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
              int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "promotion_id");
              int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
              int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system_guid");
              int _columnIndexOfEnvironment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "environment");
              int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "session_id");
              int _columnIndexOfActionType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_type");
              int _columnIndexOfActionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_id");
              int _columnIndexOfActionName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_name");
              int _columnIndexOfStepId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "step_id");
              int _columnIndexOfQuestionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "question_id");
              int _columnIndexOfAnswer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "answer");
              int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
              PromotionInteraction _result;
              // A false result means no row satisfied the selected session branch, and the method
              // returns null.
              if (_stmt.step()) {
                final long _tmpId;
                _tmpId = _stmt.getLong(_columnIndexOfId);
                final int _tmpPromotionId;
                _tmpPromotionId = (int) (_stmt.getLong(_columnIndexOfPromotionId));
                final String _tmpUserId;
                _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                final String _tmpSystemGuid;
                _tmpSystemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                final String _tmpEnvironment;
                _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment);
                final String _tmpSessionId;
                _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
                final String _tmpActionType;
                _tmpActionType = _stmt.getText(_columnIndexOfActionType);
                final String _tmpActionId;
                if (_stmt.isNull(_columnIndexOfActionId)) {
                  _tmpActionId = null;
                } else {
                  _tmpActionId = _stmt.getText(_columnIndexOfActionId);
                }
                final String _tmpActionName;
                if (_stmt.isNull(_columnIndexOfActionName)) {
                  _tmpActionName = null;
                } else {
                  _tmpActionName = _stmt.getText(_columnIndexOfActionName);
                }
                final Integer _tmpStepId;
                if (_stmt.isNull(_columnIndexOfStepId)) {
                  _tmpStepId = null;
                } else {
                  _tmpStepId = (int) (_stmt.getLong(_columnIndexOfStepId));
                }
                final Integer _tmpQuestionId;
                if (_stmt.isNull(_columnIndexOfQuestionId)) {
                  _tmpQuestionId = null;
                } else {
                  _tmpQuestionId = (int) (_stmt.getLong(_columnIndexOfQuestionId));
                }
                final String _tmpAnswer;
                if (_stmt.isNull(_columnIndexOfAnswer)) {
                  _tmpAnswer = null;
                } else {
                  _tmpAnswer = _stmt.getText(_columnIndexOfAnswer);
                }
                final long _tmpTimestamp;
                _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
                // The row is mapped in the same field order as the other lookups.
                _result = new PromotionInteraction(_tmpId, _tmpPromotionId, _tmpUserId, _tmpSystemGuid, _tmpEnvironment, _tmpSessionId, _tmpActionType, _tmpActionId, _tmpActionName, _tmpStepId, _tmpQuestionId, _tmpAnswer, _tmpTimestamp);
              } else {
                _result = null;
              }
              return _result;
            } finally {
              // Releases the statement even when reading a column throws.
              _stmt.close();
            }
          }
        });
  }

  /**
   * Matches any action type listed in actionTypes, with no fixed 'submit' condition and no
   * question, answer or session filter. The raw List is read as Strings when binding.
   */
  public PromotionInteraction findLatestSubmissionForActionTypes(int promotionId, String userId, String systemGuid, String environment, List actionTypes) {
    // The SQL is built on each call because the number of IN placeholders depends on the list
    // size, so this statement cannot be a constant string like the others.
    StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append(
        "\n        SELECT * FROM PromotionInteraction\n        WHERE promotion_id = ?\n          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n          AND action_type IN ("
    );
    // Appends one placeholder per list element. A three-element list gives three placeholders
    // inside the parentheses.
    StringUtil.appendPlaceholders(_stringBuilder, actionTypes.size());
    _stringBuilder.append(")");
    _stringBuilder.append("\n").append("        ORDER BY timestamp DESC");
    _stringBuilder.append("\n").append("        LIMIT 1");
    _stringBuilder.append("\n").append("    ");
    // The SQL is finished before performBlocking runs, so the block only binds values and reads
    // the result.
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(database, true, false, new Function1<SQLiteConnection, PromotionInteraction>() {

          @Override
          public PromotionInteraction invoke(SQLiteConnection _connection) {
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              _stmt.bindLong(_argIndex, (long) promotionId);
              _argIndex = 2;
              _stmt.bindText(_argIndex, userId);
              _argIndex = 3;
              _stmt.bindText(_argIndex, systemGuid);
              _argIndex = 4;
              _stmt.bindText(_argIndex, environment);
              // List elements start at index 5, after the four fixed key columns.
              _argIndex = 5;
              // Elements are bound in list order, and each is cast to String, so a non-String
              // element throws ClassCastException. The loop must bind exactly as many values as
              // placeholders were appended; a two-element list binds at 5 and 6 and leaves
              // _argIndex at 7.
              for (final Object _item : actionTypes) {
                _stmt.bindText(_argIndex, (String) _item);
                _argIndex = _argIndex + 1;
              }
              // The same name-based column lookup as the other queries.
              int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
              int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "promotion_id");
              int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
              int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system_guid");
              int _columnIndexOfEnvironment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "environment");
              int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "session_id");
              int _columnIndexOfActionType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_type");
              int _columnIndexOfActionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_id");
              int _columnIndexOfActionName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_name");
              int _columnIndexOfStepId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "step_id");
              int _columnIndexOfQuestionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "question_id");
              int _columnIndexOfAnswer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "answer");
              int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
              PromotionInteraction _result;
              // A single step is used, as the SQL ends in LIMIT 1.
              if (_stmt.step()) {
                final long _tmpId;
                _tmpId = _stmt.getLong(_columnIndexOfId);
                final int _tmpPromotionId;
                _tmpPromotionId = (int) (_stmt.getLong(_columnIndexOfPromotionId));
                final String _tmpUserId;
                _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                final String _tmpSystemGuid;
                _tmpSystemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                final String _tmpEnvironment;
                _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment);
                final String _tmpSessionId;
                _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
                final String _tmpActionType;
                _tmpActionType = _stmt.getText(_columnIndexOfActionType);
                final String _tmpActionId;
                if (_stmt.isNull(_columnIndexOfActionId)) {
                  _tmpActionId = null;
                } else {
                  _tmpActionId = _stmt.getText(_columnIndexOfActionId);
                }
                final String _tmpActionName;
                if (_stmt.isNull(_columnIndexOfActionName)) {
                  _tmpActionName = null;
                } else {
                  _tmpActionName = _stmt.getText(_columnIndexOfActionName);
                }
                final Integer _tmpStepId;
                if (_stmt.isNull(_columnIndexOfStepId)) {
                  _tmpStepId = null;
                } else {
                  _tmpStepId = (int) (_stmt.getLong(_columnIndexOfStepId));
                }
                final Integer _tmpQuestionId;
                if (_stmt.isNull(_columnIndexOfQuestionId)) {
                  _tmpQuestionId = null;
                } else {
                  _tmpQuestionId = (int) (_stmt.getLong(_columnIndexOfQuestionId));
                }
                final String _tmpAnswer;
                if (_stmt.isNull(_columnIndexOfAnswer)) {
                  _tmpAnswer = null;
                } else {
                  _tmpAnswer = _stmt.getText(_columnIndexOfAnswer);
                }
                final long _tmpTimestamp;
                _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
                // The row is mapped with the same constructor argument order as the other lookups.
                _result = new PromotionInteraction(_tmpId, _tmpPromotionId, _tmpUserId, _tmpSystemGuid, _tmpEnvironment, _tmpSessionId, _tmpActionType, _tmpActionId, _tmpActionName, _tmpStepId, _tmpQuestionId, _tmpAnswer, _tmpTimestamp);
              } else {
                _result = null;
              }
              return _result;
            } finally {
              // Closes the statement on every path out of the try block.
              _stmt.close();
            }
          }
        });
  }

  /**
   * The counterpart of findLatestSubmissionExcludingSession: it applies the same submission,
   * question and answer filters but keeps only rows from the given session. This method makes no
   * NullChecks call.
   */
  public PromotionInteraction findLatestSubmissionForSession(int promotionId, String userId, String systemGuid, String environment, Integer questionId, String answer, String sessionId) {
    // Identical to the excluding query except that the last condition is session_id = ? instead of
    // !=.
    final String _sql = "\n        SELECT * FROM PromotionInteraction\n        WHERE promotion_id = ?\n"
        + "          AND user_id = ?\n          AND system_guid = ?\n          AND environment = ?\n"
        + "          AND action_type = 'submit'\n          AND (? IS NULL OR question_id = ?)\n"
        + "          AND (? IS NULL OR answer = ?)\n          AND session_id = ?\n"
        + "        ORDER BY timestamp DESC\n        LIMIT 1\n    ";
    return DBUtil.performBlocking(
        database,
        true,
        false,
        new Function1<SQLiteConnection, PromotionInteraction>() {

          @Override
          public PromotionInteraction invoke(SQLiteConnection _connection) {
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              int _argIndex = 1;
              _stmt.bindLong(_argIndex, (long) promotionId);
              _argIndex = 2;
              _stmt.bindText(_argIndex, userId);
              _argIndex = 3;
              _stmt.bindText(_argIndex, systemGuid);
              _argIndex = 4;
              _stmt.bindText(_argIndex, environment);
              // The doubled optional-filter binding occupies indexes 5 to 8, exactly as in
              // findLatestSubmission.
              _argIndex = 5;
              if (questionId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindLong(_argIndex, (long) questionId);
              }
              _argIndex = 6;
              if (questionId == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindLong(_argIndex, (long) questionId);
              }
              _argIndex = 7;
              if (answer == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, answer);
              }
              _argIndex = 8;
              if (answer == null) {
                _stmt.bindNull(_argIndex);
              } else {
                _stmt.bindText(_argIndex, answer);
              }
              // The session placeholder comes last at index 9, after the doubled filter pairs.
              _argIndex = 9;
              _stmt.bindText(_argIndex, sessionId);
              // The column lookup here must stay aligned with the constructor call below.
              int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
              int _columnIndexOfPromotionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "promotion_id");
              int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
              int _columnIndexOfSystemGuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "system_guid");
              int _columnIndexOfEnvironment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "environment");
              int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "session_id");
              int _columnIndexOfActionType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_type");
              int _columnIndexOfActionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_id");
              int _columnIndexOfActionName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "action_name");
              int _columnIndexOfStepId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "step_id");
              int _columnIndexOfQuestionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "question_id");
              int _columnIndexOfAnswer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "answer");
              int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
              PromotionInteraction _result;
              // A false step means the session has no matching submission, and the method returns
              // null.
              if (_stmt.step()) {
                final long _tmpId;
                _tmpId = _stmt.getLong(_columnIndexOfId);
                final int _tmpPromotionId;
                _tmpPromotionId = (int) (_stmt.getLong(_columnIndexOfPromotionId));
                final String _tmpUserId;
                _tmpUserId = _stmt.getText(_columnIndexOfUserId);
                final String _tmpSystemGuid;
                _tmpSystemGuid = _stmt.getText(_columnIndexOfSystemGuid);
                final String _tmpEnvironment;
                _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment);
                final String _tmpSessionId;
                _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
                final String _tmpActionType;
                _tmpActionType = _stmt.getText(_columnIndexOfActionType);
                final String _tmpActionId;
                if (_stmt.isNull(_columnIndexOfActionId)) {
                  _tmpActionId = null;
                } else {
                  _tmpActionId = _stmt.getText(_columnIndexOfActionId);
                }
                final String _tmpActionName;
                if (_stmt.isNull(_columnIndexOfActionName)) {
                  _tmpActionName = null;
                } else {
                  _tmpActionName = _stmt.getText(_columnIndexOfActionName);
                }
                final Integer _tmpStepId;
                if (_stmt.isNull(_columnIndexOfStepId)) {
                  _tmpStepId = null;
                } else {
                  _tmpStepId = (int) (_stmt.getLong(_columnIndexOfStepId));
                }
                final Integer _tmpQuestionId;
                if (_stmt.isNull(_columnIndexOfQuestionId)) {
                  _tmpQuestionId = null;
                } else {
                  _tmpQuestionId = (int) (_stmt.getLong(_columnIndexOfQuestionId));
                }
                final String _tmpAnswer;
                if (_stmt.isNull(_columnIndexOfAnswer)) {
                  _tmpAnswer = null;
                } else {
                  _tmpAnswer = _stmt.getText(_columnIndexOfAnswer);
                }
                final long _tmpTimestamp;
                _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
                // The same field order as the other lookups.
                _result = new PromotionInteraction(_tmpId, _tmpPromotionId, _tmpUserId, _tmpSystemGuid, _tmpEnvironment, _tmpSessionId, _tmpActionType, _tmpActionId, _tmpActionName, _tmpStepId, _tmpQuestionId, _tmpAnswer, _tmpTimestamp);
              } else {
                _result = null;
              }
              return _result;
            } finally {
              // Releases the statement whether or not mapping succeeded.
              _stmt.close();
            }
          }
        });
  }

  // Copies all interactions of oldUserId within systemGuid to newUserId.
  public void copyInteractions(String oldUserId, String newUserId, String systemGuid) {
    // Runs before the write starts.
    NullChecks.requireAllNotNull(oldUserId, newUserId, systemGuid);
    // id is left out of the column list, so each copy gets whatever id the table assigns when none
    // is given. The new user id enters through the placeholder in the SELECT list, and all other
    // columns, including session_id and timestamp, are copied unchanged. Lookups for the new user
    // therefore see the copied rows in their original time order.
    final String _sql = "\n        INSERT INTO PromotionInteraction (\n"
        + "            promotion_id, user_id, system_guid, environment, session_id,\n"
        + "            action_type, action_id, action_name, step_id, question_id, answer, timestamp\n"
        + "        )\n        SELECT promotion_id, ?, system_guid, environment, session_id,\n"
        + "               action_type, action_id, action_name, step_id, question_id, answer, timestamp\n"
        + "        FROM PromotionInteraction\n        WHERE user_id = ? AND system_guid = ?\n    ";
    // Passing false and true gives a writable connection inside a transaction, so all copied rows
    // are committed together.
    DBUtil.performBlocking(
        database,
        false,
        true,
        new Function1<SQLiteConnection, Unit>() {

          @Override
          public Unit invoke(SQLiteConnection _connection) {
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
              // newUserId binds first because its placeholder in the SELECT list comes before the
              // two WHERE placeholders. Swapping the first two binds would copy the new user's
              // rows to the old user instead.
              int _argIndex = 1;
              _stmt.bindText(_argIndex, newUserId);
              _argIndex = 2;
              _stmt.bindText(_argIndex, oldUserId);
              _argIndex = 3;
              _stmt.bindText(_argIndex, systemGuid);
              // A single step executes the whole INSERT ... SELECT. When no rows match oldUserId
              // and systemGuid, it inserts nothing and raises no error.
              _stmt.step();
            } finally {
              // The statement is closed even if the insert throws, and a throw aborts the
              // surrounding transaction.
              _stmt.close();
            }
            // Unit.INSTANCE is returned because the write produces no result.
            return Unit.INSTANCE;
          }
        });
  }
}
