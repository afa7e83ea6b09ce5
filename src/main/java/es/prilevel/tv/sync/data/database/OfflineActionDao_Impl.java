/*
 * Implements OfflineActionDao over a RoomDatabase with SQL against the offline_action table. The
 * constructor builds two reusable statement adapters: one binds all seven fields for INSERT, the
 * other binds only ActionId for DELETE. insert and delete each wrap their adapter call in a
 * transaction. getAllByServerId runs a SELECT and maps each cursor row back to a new
 * OfflineAction.
 */
package es.prilevel.tv.sync.data.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineActionDao_Impl implements OfflineActionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineAction> __insertionAdapterOfOfflineAction;

  private final EntityDeletionOrUpdateAdapter<OfflineAction> __deletionAdapterOfOfflineAction;

  public OfflineActionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineAction = new EntityInsertionAdapter<OfflineAction>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an ActionId of 0, the int default of a new OfflineAction, into NULL, so no
        // explicit key value is inserted; OR ABORT makes a constraint conflict throw instead of
        // replacing the row.
        return "INSERT OR ABORT INTO `offline_action` (`ActionId`,`Date`,`ItemId`,`ServerId`,`PositionTicks`,`Type`,`UserId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineAction value) {
        // Indexes 1 to 7 follow the column list in the INSERT text. ActionId and Type are
        // primitive ints and are bound as they are; every other field is checked for null first.
        stmt.bindLong(1, value.ActionId);
        final Long _tmp;
        // A null from the converter is stored as SQL NULL rather than as a number.
        _tmp = Converters.dateToTimestamp(value.Date);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.ItemId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ItemId);
        }
        if (value.ServerId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ServerId);
        }
        // A null PositionTicks stays NULL in the table, which is distinct from a stored 0.
        if (value.PositionTicks == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.PositionTicks);
        }
        stmt.bindLong(6, value.Type);
        if (value.UserId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.UserId);
        }
      }
    };
    this.__deletionAdapterOfOfflineAction = new EntityDeletionOrUpdateAdapter<OfflineAction>(__db) {
      @Override
      public String createQuery() {
        // Rows match on ActionId alone, so an action whose other fields have changed since it was
        // read is still deleted; an id with no row deletes nothing.
        return "DELETE FROM `offline_action` WHERE `ActionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineAction value) {
        stmt.bindLong(1, value.ActionId);
      }
    };
  }

  @Override
  public void insert(final OfflineAction offlineAction) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped, and endTransaction rolls the
    // insert back before the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineAction.insert(offlineAction);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<OfflineAction> offlineActionList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every delete in the list runs inside this one transaction, so a failure partway through
      // rolls back the deletes already done.
      __deletionAdapterOfOfflineAction.handleMultiple(offlineActionList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<OfflineAction> getAllByServerId(final String serverId) {
    final String _sql = "SELECT * FROM offline_action WHERE ServerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null serverId binds NULL, and in SQL the test ServerId = NULL is never true, so the call
    // returns an empty list rather than the rows with a null server.
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop; a missing column throws here rather
      // than on some later row.
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ActionId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfPositionTicks = CursorUtil.getColumnIndexOrThrow(_cursor, "PositionTicks");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "UserId");
      final List<OfflineAction> _result = new ArrayList<OfflineAction>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineAction _item;
        _item = new OfflineAction();
        _item.ActionId = _cursor.getInt(_cursorIndexOfActionId);
        final Date _tmpDate;
        final Long _tmp;
        // A NULL Date column is handed to Converters.fromTimestamp as a null Long instead of 0.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = Converters.fromTimestamp(_tmp);
        _item.Date = _tmpDate;
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item.ItemId = null;
        } else {
          _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item.ServerId = null;
        } else {
          _item.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfPositionTicks)) {
          _item.PositionTicks = null;
        } else {
          _item.PositionTicks = _cursor.getLong(_cursorIndexOfPositionTicks);
        }
        _item.Type = _cursor.getInt(_cursorIndexOfType);
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.UserId = null;
        } else {
          _item.UserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs both on success and on any mapping failure: it closes the cursor and releases the
      // query object taken from acquire.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no converter classes for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
