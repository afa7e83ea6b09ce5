/*
 * Maps LocalItem objects to and from rows of the SQLite table local_item through Room. Each row
 * has a numeric Id and is also found by its ServerId and ItemId pair. Writes go through three
 * entity adapters (insert, delete, update) and two shared prepared statements, all built in the
 * constructor against one RoomDatabase, and each write runs in its own transaction. Reads take a
 * pooled RoomSQLiteQuery, bind arguments by 1-based position and copy each cursor row into a fresh
 * LocalItem with NULL kept as null. They then close the cursor and release the query in a finally
 * block. Status, DateCreated and IsFolder are stored in encoded form through Converters or a 1/0
 * mapping, so reads and writes must use the same encoding.
 */
package es.prilevel.tv.sync.data.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.CancellationSignal;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.guava.GuavaRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.common.util.concurrent.ListenableFuture;

import es.prilevel.tv.sync.data.SyncJobStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements LocalItemDao's queries. deleteItemsAndContainers keeps the superclass body and only
 * wraps it in a transaction. Every member works against the single __db handle, so all reads and
 * writes share its connection pool and transaction state.
 */
public final class LocalItemDao_Impl extends LocalItemDao {
  /**
   * Database handle behind every adapter, prepared statement, query and transaction in this class;
   * it is assigned once in the constructor and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * Insert statement with 19 placeholders in column order; both insert overloads go through it, so
   * a column change must be made in createQuery and bind together.
   */
  private final EntityInsertionAdapter<LocalItem> __insertionAdapterOfLocalItem;

  /**
   * Key-only delete used by the single-entity and list delete overloads; it reads nothing from the
   * entity but its Id.
   */
  private final EntityDeletionOrUpdateAdapter<LocalItem> __deletionAdapterOfLocalItem;

  /**
   * Full-row update keyed on Id, used by both update overloads; it writes all 19 columns, not just
   * the ones that changed.
   */
  private final EntityDeletionOrUpdateAdapter<LocalItem> __updateAdapterOfLocalItem;

  /**
   * Shared statement that sets the Status column of one row by its local Id, reused across calls
   * through acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateSyncStatusForItem;

  /**
   * Shared statement that deletes rows by the ServerId and ItemId pair instead of by local Id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Builds the three adapters and two shared statements up front. Their SQL text is supplied only
   * through createQuery, which Room calls when a statement is first needed, so constructing the
   * DAO runs no SQL.
   */
  public LocalItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insertion adapter turns one LocalItem into one INSERT; the order of bind positions below
    // must match the column list in createQuery one for one.
    this.__insertionAdapterOfLocalItem = new EntityInsertionAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a constraint conflict, such as a duplicate key, fail the statement
        // with an exception instead of replacing the row. nullif(?, 0) turns an Id of 0 into NULL.
        // A new item left at Id 0 therefore gets its row id from the database, and
        // insertAndReturnId returns that row id.
        return "INSERT OR ABORT INTO `local_item` (`Id`,`ServerId`,`ItemId`,`SyncJobItemId`,`LocalPath`,`Item`,`Status`,`SyncGuid`,`Type`,`ParentId`,`AlbumId`,`SeasonId`,`SeriesId`,`MediaType`,`SortName`,`IsFolder`,`DateCreated`,`IndexNumber`,`ParentIndexNumber`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the entity's 19 fields to positions 1 to 19. A nullable field binds SQL NULL when it
      // is null, because bindString and bindLong need an actual value.
      @Override
      public void bind(SupportSQLiteStatement statement, LocalItem entity) {
        // Id is bound as given, even when it is 0, so that nullif in the SQL can see the 0 and
        // replace it.
        statement.bindLong(1, entity.Id);
        if (entity.ServerId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.ServerId);
        }
        if (entity.ItemId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.ItemId);
        }
        // SyncJobItemId is a nullable number bound with bindLong; reads take it back with getInt.
        if (entity.SyncJobItemId == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.SyncJobItemId);
        }
        if (entity.LocalPath == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.LocalPath);
        }
        // The ItemJson field is stored in the column named Item, not ItemJson. Readers look the
        // column up as "Item", so both names must change together.
        if (entity.ItemJson == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.ItemJson);
        }
        Integer _tmp;
        // Status is converted to an integer by Converters.syncJobStatusToInteger, and a null
        // result binds NULL. Readers turn the stored integer back with Converters.fromInt, so the
        // two conversions must stay inverse or a status will not survive a round trip.
        _tmp = Converters.syncJobStatusToInteger(entity.Status);
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp);
        }
        // SyncGuid is bound as a long when present and NULL otherwise; it is read back with
        // getInt.
        if (entity.SyncGuid == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.SyncGuid);
        }
        // From Type onward the fields are reached through getters rather than public fields;
        // positions 9 to 19 still follow the column list.
        if (entity.getType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getType());
        }
        if (entity.getParentId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getParentId());
        }
        if (entity.getAlbumId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAlbumId());
        }
        if (entity.getSeasonId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getSeasonId());
        }
        if (entity.getSeriesId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getSeriesId());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getMediaType());
        }
        if (entity.getSortName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSortName());
        }
        final Integer _tmp_1;
        // A Boolean IsFolder becomes 1 or 0, and null stays null; for example, TRUE binds 1.
        // Readers treat any nonzero value as true, and getEmptyContainerItems looks for IsFolder =
        // 1 exactly, so folders must be written as 1.
        _tmp_1 = entity.getIsFolder() == null ? null : (entity.getIsFolder() ? 1 : 0);
        if (_tmp_1 == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _tmp_1);
        }
        final Long _tmp_2;
        // DateCreated goes through Converters.dateToTimestamp to a Long. A null result binds NULL,
        // and readers convert the number back with Converters.fromTimestamp.
        _tmp_2 = Converters.dateToTimestamp(entity.getDateCreated());
        if (_tmp_2 == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp_2);
        }
        // IndexNumber and ParentIndexNumber are nullable numbers bound as long and read back as
        // int.
        if (entity.getIndexNumber() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getIndexNumber());
        }
        if (entity.getParentIndexNumber() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getParentIndexNumber());
        }
      }
    };
    // The deletion adapter matches rows by primary key only.
    this.__deletionAdapterOfLocalItem = new EntityDeletionOrUpdateAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        // Only the Id matters here. The other fields of the entity are ignored, and an entity
        // whose Id matches no row deletes nothing and raises no error.
        return "DELETE FROM `local_item` WHERE `Id` = ?";
      }

      // Binds the single WHERE placeholder from entity.Id.
      @Override
      public void bind(SupportSQLiteStatement statement, LocalItem entity) {
        statement.bindLong(1, entity.Id);
      }
    };
    // The update adapter rewrites a whole row. Fields left null on the entity are written as NULL,
    // not skipped.
    this.__updateAdapterOfLocalItem = new EntityDeletionOrUpdateAdapter<LocalItem>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT sets every column, Id included, on the row whose current Id equals the
        // entity's. Because the SET and WHERE values both come from entity.Id, the key never
        // changes. A row that does not exist is left alone without an error.
        return "UPDATE OR ABORT `local_item` SET `Id` = ?,`ServerId` = ?,`ItemId` = ?,`SyncJobItemId` = ?,`LocalPath` = ?,`Item` = ?,`Status` = ?,`SyncGuid` = ?,`Type` = ?,`ParentId` = ?,`AlbumId` = ?,`SeasonId` = ?,`SeriesId` = ?,`MediaType` = ?,`SortName` = ?,`IsFolder` = ?,`DateCreated` = ?,`IndexNumber` = ?,`ParentIndexNumber` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LocalItem entity) {
        // Positions 1 to 19 follow the insert binding exactly. Unlike insert, the Id is bound as
        // is, with no nullif, so an entity with Id 0 updates only a row whose Id is 0.
        statement.bindLong(1, entity.Id);
        if (entity.ServerId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.ServerId);
        }
        if (entity.ItemId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.ItemId);
        }
        if (entity.SyncJobItemId == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.SyncJobItemId);
        }
        if (entity.LocalPath == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.LocalPath);
        }
        if (entity.ItemJson == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.ItemJson);
        }
        Integer _tmp;
        _tmp = Converters.syncJobStatusToInteger(entity.Status);
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp);
        }
        if (entity.SyncGuid == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.SyncGuid);
        }
        if (entity.getType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getType());
        }
        if (entity.getParentId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getParentId());
        }
        if (entity.getAlbumId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAlbumId());
        }
        if (entity.getSeasonId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getSeasonId());
        }
        if (entity.getSeriesId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getSeriesId());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getMediaType());
        }
        if (entity.getSortName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSortName());
        }
        final Integer _tmp_1;
        _tmp_1 = entity.getIsFolder() == null ? null : (entity.getIsFolder() ? 1 : 0);
        if (_tmp_1 == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = Converters.dateToTimestamp(entity.getDateCreated());
        if (_tmp_2 == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp_2);
        }
        if (entity.getIndexNumber() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getIndexNumber());
        }
        if (entity.getParentIndexNumber() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getParentIndexNumber());
        }
        // Position 20 is the WHERE key, bound from the same entity.Id as position 1.
        statement.bindLong(20, entity.Id);
      }
    };
    // Shared statement behind updateSyncStatusForItem. One compiled statement is reused, and a
    // caller must pair each acquire with a release.
    this.__preparedStmtOfUpdateSyncStatusForItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Touches only Status. The other 18 columns of the row keep their values, and the WHERE
        // clause matches the local Id column, not ItemId.
        final String _query = "UPDATE local_item SET Status = ? WHERE Id = ?";
        return _query;
      }
    };
    // Shared statement behind delete(serverId, itemId).
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Every row that carries this pair is removed. If the same remote item was stored more
        // than once for a server, all of those rows go in one statement.
        final String _query = "DELETE FROM local_item WHERE ServerId = ? AND ItemId = ?";
        return _query;
      }
    };
  }

  /**
   * Deletes one entity's row in a transaction of its own. If handle throws,
   * setTransactionSuccessful is skipped and endTransaction rolls the delete back.
   */
  @Override
  public void delete(final LocalItem localItem) {
    // Room's check that fails at once if this blocking call is made from inside a suspending
    // transaction; the other blocking methods here start with the same check.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalItem.handle(localItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes by remote identity. A null serverId or itemId binds NULL, and since ServerId = NULL is
   * never true in SQL, such a call deletes nothing.
   */
  @Override
  public void delete(final String serverId, final String itemId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The release in the finally block returns it
    // whether or not the delete succeeds, so the next caller can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    if (serverId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, itemId);
    }
    // The arguments are bound before the transaction starts; only the execution runs inside it.
    __db.beginTransaction();
    try {
      // The number of rows affected is discarded, so callers get no signal when nothing matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after endTransaction, on both the success and the failure
      // path.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  /**
   * Deletes a batch in one transaction, so either every listed row goes or, if one delete throws,
   * none do. An empty list commits an empty transaction.
   */
  @Override
  public void delete(final List<LocalItem> localItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalItem.handleMultiple(localItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the superclass's deleteItemsAndContainers in one transaction, so the writes it makes
   * through this DAO commit or roll back together. Its returned list is passed through unchanged.
   * Any DAO methods it calls that open their own transactions nest inside this one.
   */
  @Override
  public List<LocalItem> deleteItemsAndContainers(final String serverId,
      final List<LocalItem> items) {
    __db.beginTransaction();
    try {
      // LocalItemDao_Impl.super calls the body declared in LocalItemDao, not this override, so
      // there is no recursion.
      List<LocalItem> _result = LocalItemDao_Impl.super.deleteItemsAndContainers(serverId, items);
      // Reached only when the superclass returns normally. An exception skips this line, and
      // endTransaction then rolls back every change made inside.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every row of every server in the order SQLite produces them, since there is no ORDER
   * BY. An empty table gives an empty list, never null.
   */
  @Override
  public List<LocalItem> getAllLibraryItems() {
    final String _sql = "SELECT * FROM local_item";
    // Takes a pooled query object sized for 0 bind arguments; the finally block returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag asks DBUtil.query for the live cursor rather than a copied one, and null
    // means the query cannot be cancelled.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are found by name once, before the loop. The OrThrow form throws if the
      // result lacks any of the 19 columns, so the table and this mapping must stay in step.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      // The ItemJson field's values come from the column named Item.
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      // The list is sized from the cursor's row count, so it does not grow while rows are added.
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalItem _item = new LocalItem();
        // Id is read with no NULL check, unlike every other column, because it is the row key.
        _item.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item.ServerId = null;
        } else {
          _item.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item.ItemId = null;
        } else {
          _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _item.SyncJobItemId = null;
        } else {
          // SyncJobItemId is written with bindLong but read here with getInt.
          _item.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _item.LocalPath = null;
        } else {
          _item.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _item.ItemJson = null;
        } else {
          _item.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        // Status is first read into a nullable Integer, so a NULL column reaches
        // Converters.fromInt as null rather than as 0.
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        // The decoded value depends entirely on Converters.fromInt, including what a null or
        // unknown integer becomes.
        _item.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _item.SyncGuid = null;
        } else {
          _item.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        // From Type onward each value goes into a local variable and is then passed to a setter,
        // because these properties have setters rather than public fields.
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _item.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _item.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _item.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _item.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _item.setSortName(_tmpSortName);
        // IsFolder is read as a nullable Integer and then turned into a Boolean in two steps, so
        // that NULL maps to null rather than to false.
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          // Any nonzero stored value reads as true: 1 gives TRUE, 0 gives FALSE, and NULL was
          // already handled as null above.
          _tmpIsFolder = _tmp_1 != 0;
        }
        _item.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        // A NULL timestamp reaches Converters.fromTimestamp as null, not 0, so a missing date is
        // not turned into the epoch here.
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _item.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and then the query is released, whether the mapping finished or threw
      // part way.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same row mapping as the unfiltered overload, restricted to one server. A null serverId binds
   * NULL and returns an empty list, because ServerId = NULL matches nothing.
   */
  @Override
  public List<LocalItem> getAllLibraryItems(final String serverId) {
    final String _sql = "SELECT * FROM local_item WHERE ServerId = ?";
    // The pooled query is sized for the single ServerId placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    // The check runs after binding but before the cursor opens, as in the other blocking reads.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      // An empty result, such as a server with no items, gives an empty list rather than null.
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalItem _item = new LocalItem();
        _item.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item.ServerId = null;
        } else {
          _item.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item.ItemId = null;
        } else {
          _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _item.SyncJobItemId = null;
        } else {
          _item.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _item.LocalPath = null;
        } else {
          _item.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _item.ItemJson = null;
        } else {
          _item.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _item.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _item.SyncGuid = null;
        } else {
          _item.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _item.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _item.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _item.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _item.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _item.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          _tmpIsFolder = _tmp_1 != 0;
        }
        _item.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _item.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the ItemId of every descendant of parentItemId on one server by following ParentId
   * links level by level. The starting item itself is not in the result, and an item with no
   * children gives an empty list.
   */
  @Override
  public List<String> getChildItemIdsRecursive(final String serverId, final String parentItemId) {
    // The anchor selects the direct children (ParentId = parentItemId). Each recursive step adds
    // the rows whose ParentId is an ItemId already found. Example: B has ParentId A, and C and D
    // have ParentId B; a call with A yields B, then C and D. UNION ALL keeps duplicates. The
    // LIMIT, set to the table's row count, stops the recursion once that many rows are produced,
    // so a ParentId cycle cannot recurse forever.
    final String _sql = "WITH RECURSIVE get_children(parent) AS ( SELECT ItemId FROM local_item WHERE ServerId = ? AND ParentId = ? UNION ALL SELECT ItemId FROM local_item, get_children WHERE ServerId = ? AND ParentId = get_children.parent LIMIT (SELECT Count(*) FROM local_item) ) SELECT parent FROM get_children;";
    // Three placeholders: serverId fills positions 1 and 3, and parentItemId fills position 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    // parentItemId binds only the anchor; later levels compare ParentId with the values found at
    // earlier levels.
    _argIndex = 2;
    if (parentItemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parentItemId);
    }
    // serverId is bound again for the recursive step, so each level stays on the same server as
    // the anchor.
    _argIndex = 3;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Only the parent column comes back, read by position 0. A child with a NULL ItemId appears
      // as a null entry and has no children of its own, because ParentId = NULL never matches.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the folder rows of one server that nothing points at. These are rows with IsFolder = 1
   * whose ItemId appears in no row's ParentId, SeasonId, SeriesId or AlbumId.
   */
  @Override
  public List<LocalItem> getEmptyContainerItems(final String serverId) {
    // The inner CTE takes the server's folders. NOT EXISTS keeps those with no referencing row,
    // and LIMIT 1 lets the check stop at the first hit. Example: a season with ItemId s1 is
    // dropped while any row has SeasonId s1, and returned once no such row is left. The reference
    // check scans rows of all servers, and a folder with a NULL ItemId always counts as empty.
    final String _sql = "SELECT * FROM local_item WHERE ServerId = ? AND Id in ( WITH items AS (SELECT * FROM local_item WHERE ServerId = ? AND IsFolder = 1) SELECT Id FROM items WHERE NOT EXISTS(SELECT 1 FROM local_item WHERE ParentId = items.ItemId OR SeasonId = items.ItemId OR SeriesId = items.ItemId OR AlbumId = items.ItemId LIMIT 1) )";
    // Two placeholders, both filled with serverId: one for the outer query and one for the folder
    // CTE.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    // The second binding repeats serverId for the WITH clause inside the IN subquery.
    _argIndex = 2;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      // Matching rows are mapped in full, like the other SELECT * readers; an empty list means no
      // unreferenced folders.
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalItem _item = new LocalItem();
        _item.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item.ServerId = null;
        } else {
          _item.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item.ItemId = null;
        } else {
          _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _item.SyncJobItemId = null;
        } else {
          _item.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _item.LocalPath = null;
        } else {
          _item.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _item.ItemJson = null;
        } else {
          _item.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _item.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _item.SyncGuid = null;
        } else {
          _item.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _item.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _item.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _item.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _item.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _item.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          _tmpIsFolder = _tmp_1 != 0;
        }
        _item.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _item.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs a query the caller built and returns the integer in the first column of the first row.
   * Example: a COUNT(*) query that yields 42 returns 42. A result with no rows returns 0.
   */
  @Override
  public int getItemCountForQuery(final SupportSQLiteQuery sqliteQuery) {
    __db.assertNotSuspendingTransaction();
    // The caller owns sqliteQuery, so only the cursor is closed here and nothing is released.
    final Cursor _cursor = DBUtil.query(__db, sqliteQuery, false, null);
    try {
      final int _result;
      // Only the first row is read; any further rows or columns are ignored.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * Runs a query the caller built and maps each row with cursorToLocalItem. That mapper skips
   * absent columns, so the query may select only some columns; the fields for absent columns keep
   * whatever a new LocalItem holds.
   */
  @Override
  public List<LocalItem> getItemsByQuery(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    // As in getItemCountForQuery, the query object stays the caller's, and only the cursor is
    // closed.
    final Cursor _cursor = DBUtil.query(__db, query, false, null);
    try {
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // cursorToLocalItem looks up the column indexes again for every row; the shape of the
        // result does not change between rows.
        final LocalItem _item = cursorToLocalItem(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * Returns the server's rows whose Status is among the given codes and whose LocalPath is set.
   * The IN list is built at call time from the number of codes.
   */
  @Override
  public List<LocalItem> getItemsByStatuses(final String serverId, final int[] statuses) {
    // The SQL is built per call because the number of placeholders depends on statuses.length.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND Status in (");
    final int _inputSize = statuses.length;
    // Adds one comma-separated placeholder per status. Example: statuses {1, 3} gives "Status in
    // (?,?)". An empty array gives "in ()", which SQLite accepts and matches no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Rows whose LocalPath is NULL are left out, whatever their status.
    _stringBuilder.append(") AND LocalPath is NOT NULL");
    final String _sql = _stringBuilder.toString();
    // One argument for ServerId plus one per status; {1, 3} gives 3 arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    // The codes fill positions 2 onward in array order. They must be the integers that
    // Converters.syncJobStatusToInteger writes, because the column holds those codes and not the
    // enum.
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // The loop variable is _item_1 because _item is already the name of the int in the bind
        // loop above.
        final LocalItem _item_1 = new LocalItem();
        _item_1.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item_1.ServerId = null;
        } else {
          _item_1.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item_1.ItemId = null;
        } else {
          _item_1.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _item_1.SyncJobItemId = null;
        } else {
          _item_1.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _item_1.LocalPath = null;
        } else {
          _item_1.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _item_1.ItemJson = null;
        } else {
          _item_1.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _item_1.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _item_1.SyncGuid = null;
        } else {
          _item_1.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item_1.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _item_1.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _item_1.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _item_1.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _item_1.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _item_1.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _item_1.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          _tmpIsFolder = _tmp_1 != 0;
        }
        _item_1.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _item_1.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item_1.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item_1.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one row by its local Id and returns it in full, or null when no row has that Id.
   */
  @Override
  public LocalItem getLibraryItem(final long id) {
    final String _sql = "SELECT * FROM local_item WHERE Id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The Id is a primitive long and cannot be null, so there is no NULL branch.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final LocalItem _result;
      // If moveToFirst fails the result was empty and the method returns null; otherwise only the
      // first row is mapped.
      if (_cursor.moveToFirst()) {
        _result = new LocalItem();
        _result.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _result.ServerId = null;
        } else {
          _result.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _result.ItemId = null;
        } else {
          _result.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _result.SyncJobItemId = null;
        } else {
          _result.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _result.LocalPath = null;
        } else {
          _result.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _result.ItemJson = null;
        } else {
          _result.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _result.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _result.SyncGuid = null;
        } else {
          _result.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _result.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _result.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _result.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _result.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _result.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _result.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          _tmpIsFolder = _tmp_1 != 0;
        }
        _result.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _result.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _result.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _result.setParentIndexNumber(_tmpParentIndexNumber);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row for the server and item pair whose Status is among the given codes, or
   * null. There is no ORDER BY, so if several rows match, SQLite decides which one comes first.
   */
  @Override
  public LocalItem getLibraryItem(final String serverId, final String itemId,
      final int[] statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ItemId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND Status in (");
    final int _inputSize = statuses.length;
    // One placeholder per status code; with an empty array the IN list is empty and the method
    // returns null.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Two fixed arguments plus the codes. Example: statuses {2, 4, 5} puts ServerId at 1, ItemId
    // at 2 and the codes at positions 3, 4 and 5.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    // Codes start at position 3, after the two fixed keys.
    _argIndex = 3;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final LocalItem _result;
      // Only the first matching row is mapped, and the cursor is then closed in finally.
      if (_cursor.moveToFirst()) {
        _result = new LocalItem();
        _result.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _result.ServerId = null;
        } else {
          _result.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _result.ItemId = null;
        } else {
          _result.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _result.SyncJobItemId = null;
        } else {
          _result.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _result.LocalPath = null;
        } else {
          _result.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _result.ItemJson = null;
        } else {
          _result.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _result.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _result.SyncGuid = null;
        } else {
          _result.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _result.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _result.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _result.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _result.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _result.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _result.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          _tmpIsFolder = _tmp_1 != 0;
        }
        _result.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _result.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _result.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _result.setParentIndexNumber(_tmpParentIndexNumber);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same lookup as the blocking getLibraryItem with statuses, but it returns a ListenableFuture
   * that resolves to the row or to null. The SQL is built and bound on the calling thread, and the
   * query runs later on Room's executor.
   */
  @Override
  public ListenableFuture<LocalItem> getLibraryItemAsync(final String serverId,
      final String itemId, final int[] statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ItemId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND Status in (");
    final int _inputSize = statuses.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count is 2 plus the number of codes, laid out as in the blocking overload.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    _argIndex = 3;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // Created before the future so that cancelling the future can reach the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument runs the callable outside a transaction. The true after _statement tells
    // GuavaRoom to release the statement when the work ends, so the caller must not reuse it after
    // this call.
    return GuavaRoom.createListenableFuture(__db, false, new Callable<LocalItem>() {
      @Override
      public LocalItem call() throws Exception {
        // Runs on the executor when the future's task starts; the cancellation signal lets a
        // cancelled future stop this query while it is still running.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
          final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
          final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
          final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
          final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
          final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
          final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
          final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
          final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
          final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
          final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
          final LocalItem _result;
          // No matching row completes the future with null rather than an exception.
          if (_cursor.moveToFirst()) {
            _result = new LocalItem();
            _result.Id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _result.ServerId = null;
            } else {
              _result.ServerId = _cursor.getString(_cursorIndexOfServerId);
            }
            if (_cursor.isNull(_cursorIndexOfItemId)) {
              _result.ItemId = null;
            } else {
              _result.ItemId = _cursor.getString(_cursorIndexOfItemId);
            }
            if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
              _result.SyncJobItemId = null;
            } else {
              _result.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
            }
            if (_cursor.isNull(_cursorIndexOfLocalPath)) {
              _result.LocalPath = null;
            } else {
              _result.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            }
            if (_cursor.isNull(_cursorIndexOfItemJson)) {
              _result.ItemJson = null;
            } else {
              _result.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
            }
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfStatus);
            }
            _result.Status = Converters.fromInt(_tmp);
            if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
              _result.SyncGuid = null;
            } else {
              _result.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _result.setType(_tmpType);
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            _result.setParentId(_tmpParentId);
            final String _tmpAlbumId;
            if (_cursor.isNull(_cursorIndexOfAlbumId)) {
              _tmpAlbumId = null;
            } else {
              _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            }
            _result.setAlbumId(_tmpAlbumId);
            final String _tmpSeasonId;
            if (_cursor.isNull(_cursorIndexOfSeasonId)) {
              _tmpSeasonId = null;
            } else {
              _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
            }
            _result.setSeasonId(_tmpSeasonId);
            final String _tmpSeriesId;
            if (_cursor.isNull(_cursorIndexOfSeriesId)) {
              _tmpSeriesId = null;
            } else {
              _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
            }
            _result.setSeriesId(_tmpSeriesId);
            final String _tmpMediaType;
            if (_cursor.isNull(_cursorIndexOfMediaType)) {
              _tmpMediaType = null;
            } else {
              _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            }
            _result.setMediaType(_tmpMediaType);
            final String _tmpSortName;
            if (_cursor.isNull(_cursorIndexOfSortName)) {
              _tmpSortName = null;
            } else {
              _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
            }
            _result.setSortName(_tmpSortName);
            final Boolean _tmpIsFolder;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsFolder)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
            }
            if (_tmp_1 == null) {
              _tmpIsFolder = null;
            } else {
              _tmpIsFolder = _tmp_1 != 0;
            }
            _result.setIsFolder(_tmpIsFolder);
            final Date _tmpDateCreated;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfDateCreated)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
            }
            _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
            _result.setDateCreated(_tmpDateCreated);
            final Integer _tmpIndexNumber;
            if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
              _tmpIndexNumber = null;
            } else {
              _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
            }
            _result.setIndexNumber(_tmpIndexNumber);
            final Integer _tmpParentIndexNumber;
            if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
              _tmpParentIndexNumber = null;
            } else {
              _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
            }
            _result.setParentIndexNumber(_tmpParentIndexNumber);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement's release was handed to
          // GuavaRoom.
          _cursor.close();
        }
      }
    }, _statement, true, _cancellationSignal);
  }

  /**
   * Returns the local Id of the first row for the server and remote item pair, or 0 when no row
   * matches. Callers test for 0, not null.
   */
  @Override
  public long getLibraryItemId(final String serverId, final String remoteId) {
    // Selects only Id, so the read below is by position 0 with no column lookup.
    final String _sql = "SELECT Id FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (remoteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, remoteId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // 0 is the not-found value, because the return type is a primitive long.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fetches only ItemId and LocalPath for the given remote ids on one server, without reading full
   * rows. Ids with no row are simply absent. The list follows SQLite's order, not the order of
   * ids, and a repeated id does not repeat a row.
   */
  @Override
  public List<LocalItem.ItemIdPathPair> getLibraryItemIdAndPath(final String serverId,
      final String[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ItemId, LocalPath FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ItemId in (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument for ServerId plus one per id.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    // Each id fills the next position from 2 onward. A null entry binds NULL, which never matches
    // in an IN list.
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<LocalItem.ItemIdPathPair> _result = new ArrayList<LocalItem.ItemIdPathPair>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalItem.ItemIdPathPair _item_1 = new LocalItem.ItemIdPathPair();
        // Columns are read by position: 0 is ItemId and 1 is LocalPath, matching the SELECT list.
        // If that list is reordered, these indexes must change too.
        if (_cursor.isNull(0)) {
          _item_1.ItemId = null;
        } else {
          _item_1.ItemId = _cursor.getString(0);
        }
        if (_cursor.isNull(1)) {
          _item_1.LocalPath = null;
        } else {
          _item_1.LocalPath = _cursor.getString(1);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the Type of the first row for the pair. null covers both no matching row and a row
   * whose Type is NULL, and callers cannot tell these apart.
   */
  @Override
  public String getLibraryItemType(final String serverId, final String id) {
    final String _sql = "SELECT Type FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // The two null cases are the empty result here and, below, a NULL value in column 0.
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns each distinct Type stored for the server, once apiece, in no set order. Rows with a
   * NULL Type add a single null entry.
   */
  @Override
  public List<String> getLibraryItemTypes(final String serverId) {
    final String _sql = "SELECT DISTINCT Type FROM local_item WHERE ServerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // DISTINCT already removed repeats in SQL, so the list holds no duplicates.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Finds a row by its LocalPath alone, across every server, and returns the first match or null.
   * A null localPath binds NULL and always gives null.
   */
  @Override
  public LocalItem getLibraryItemWithLocalPath(final String localPath) {
    final String _sql = "SELECT * FROM local_item WHERE LocalPath = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (localPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localPath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final LocalItem _result;
      // Only the first row is mapped if several rows share the path.
      if (_cursor.moveToFirst()) {
        _result = new LocalItem();
        _result.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _result.ServerId = null;
        } else {
          _result.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _result.ItemId = null;
        } else {
          _result.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _result.SyncJobItemId = null;
        } else {
          _result.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _result.LocalPath = null;
        } else {
          _result.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _result.ItemJson = null;
        } else {
          _result.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _result.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _result.SyncGuid = null;
        } else {
          _result.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _result.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _result.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _result.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _result.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _result.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _result.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          _tmpIsFolder = _tmp_1 != 0;
        }
        _result.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _result.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _result.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _result.setParentIndexNumber(_tmpParentIndexNumber);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the server's full rows whose ItemId is in ids, in SQLite's order. Ids that match
   * nothing are skipped, and an empty array gives an empty list.
   */
  @Override
  public List<LocalItem> getLibraryItems(final String serverId, final String[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND ItemId in (");
    final int _inputSize = ids.length;
    // One placeholder per id; the method builds the same IN list as getLibraryItemIdAndPath but
    // maps whole rows.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    // Ids take positions 2 onward, and a null id binds NULL, which matches nothing.
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalItem _item_1 = new LocalItem();
        _item_1.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item_1.ServerId = null;
        } else {
          _item_1.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item_1.ItemId = null;
        } else {
          _item_1.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _item_1.SyncJobItemId = null;
        } else {
          _item_1.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _item_1.LocalPath = null;
        } else {
          _item_1.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _item_1.ItemJson = null;
        } else {
          _item_1.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _item_1.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _item_1.SyncGuid = null;
        } else {
          _item_1.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item_1.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _item_1.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _item_1.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _item_1.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _item_1.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _item_1.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _item_1.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          _tmpIsFolder = _tmp_1 != 0;
        }
        _item_1.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _item_1.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item_1.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item_1.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the server's rows whose Type is one of itemTypes, compared as exact strings. Rows with
   * a NULL Type are never returned, even if null is in the array.
   */
  @Override
  public List<LocalItem> getLibraryItemsByType(final String serverId, final String[] itemTypes) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM local_item WHERE ServerId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND Type in (");
    final int _inputSize = itemTypes.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count is 1 plus the number of types; for example, two types give 3 arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    // Types fill positions 2 onward in array order.
    for (String _item : itemTypes) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncJobItemId");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "LocalPath");
      final int _cursorIndexOfItemJson = CursorUtil.getColumnIndexOrThrow(_cursor, "Item");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Status");
      final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "SyncGuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeasonId");
      final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "SeriesId");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "MediaType");
      final int _cursorIndexOfSortName = CursorUtil.getColumnIndexOrThrow(_cursor, "SortName");
      final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "IsFolder");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "IndexNumber");
      final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ParentIndexNumber");
      final List<LocalItem> _result = new ArrayList<LocalItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LocalItem _item_1 = new LocalItem();
        _item_1.Id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item_1.ServerId = null;
        } else {
          _item_1.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item_1.ItemId = null;
        } else {
          _item_1.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
          _item_1.SyncJobItemId = null;
        } else {
          _item_1.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
        }
        if (_cursor.isNull(_cursorIndexOfLocalPath)) {
          _item_1.LocalPath = null;
        } else {
          _item_1.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        if (_cursor.isNull(_cursorIndexOfItemJson)) {
          _item_1.ItemJson = null;
        } else {
          _item_1.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
        }
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _item_1.Status = Converters.fromInt(_tmp);
        if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
          _item_1.SyncGuid = null;
        } else {
          _item_1.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item_1.setType(_tmpType);
        final String _tmpParentId;
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
        }
        _item_1.setParentId(_tmpParentId);
        final String _tmpAlbumId;
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _tmpAlbumId = null;
        } else {
          _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
        }
        _item_1.setAlbumId(_tmpAlbumId);
        final String _tmpSeasonId;
        if (_cursor.isNull(_cursorIndexOfSeasonId)) {
          _tmpSeasonId = null;
        } else {
          _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
        }
        _item_1.setSeasonId(_tmpSeasonId);
        final String _tmpSeriesId;
        if (_cursor.isNull(_cursorIndexOfSeriesId)) {
          _tmpSeriesId = null;
        } else {
          _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
        }
        _item_1.setSeriesId(_tmpSeriesId);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _item_1.setMediaType(_tmpMediaType);
        final String _tmpSortName;
        if (_cursor.isNull(_cursorIndexOfSortName)) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
        }
        _item_1.setSortName(_tmpSortName);
        final Boolean _tmpIsFolder;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsFolder)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
        }
        if (_tmp_1 == null) {
          _tmpIsFolder = null;
        } else {
          _tmpIsFolder = _tmp_1 != 0;
        }
        _item_1.setIsFolder(_tmpIsFolder);
        final Date _tmpDateCreated;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfDateCreated)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
        }
        _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
        _item_1.setDateCreated(_tmpDateCreated);
        final Integer _tmpIndexNumber;
        if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
          _tmpIndexNumber = null;
        } else {
          _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
        }
        _item_1.setIndexNumber(_tmpIndexNumber);
        final Integer _tmpParentIndexNumber;
        if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
          _tmpParentIndexNumber = null;
        } else {
          _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
        }
        _item_1.setParentIndexNumber(_tmpParentIndexNumber);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the stored LocalPath for the pair, or null. As with getLibraryItemType, null means
   * either no row or a row with no path.
   */
  @Override
  public String getLocalPathForLibraryItem(final String serverId, final String itemId) {
    final String _sql = "SELECT LocalPath FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the decoded Status for the pair. The result is null when no row exists; when a row
   * exists, the result is whatever Converters.fromInt makes of the stored value, NULL included.
   */
  @Override
  public SyncJobStatus getSyncStatusForLibraryItem(final String serverId, final String itemId) {
    final String _sql = "SELECT Status FROM local_item WHERE ServerId = ? AND ItemId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    if (itemId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, itemId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final SyncJobStatus _result;
      if (_cursor.moveToFirst()) {
        // A NULL Status is passed on as a null Integer, not 0, so the converter alone decides how
        // a missing status decodes.
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        // The existing-row branch always goes through the converter. Only the no-row branch sets
        // null directly.
        _result = Converters.fromInt(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports whether any row has the given local Id, without reading the row.
   */
  @Override
  public boolean getLibraryItemExists(final long id) {
    // EXISTS always yields exactly one row holding 0 or 1, and LIMIT 1 lets the inner search stop
    // at the first match.
    final String _sql = "SELECT EXISTS(SELECT 1 from local_item WHERE Id = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        // 1 maps to true and 0 to false.
        _result = _tmp != 0;
      } else {
        // Only reached if the cursor is empty, which this EXISTS query does not produce.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts one item in its own transaction and returns the new row id. If the insert throws, for
   * example on a conflict under INSERT OR ABORT, setTransactionSuccessful is skipped and nothing
   * is written.
   */
  @Override
  public long insert(final LocalItem localItem) throws SQLiteException {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned row id is what a caller should store back into the item if it will later
      // update or delete it by Id.
      final long _result = __insertionAdapterOfLocalItem.insertAndReturnId(localItem);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts all given items in one transaction and returns their row ids. If one row fails, the
   * whole call rolls back, so no partial batch is kept.
   */
  @Override
  public List<Long> insert(final LocalItem... localItem) throws SQLiteException {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The ids come back in the same order as the arguments; with no arguments the list is empty.
      final List<Long> _result = __insertionAdapterOfLocalItem.insertAndReturnIdsList(localItem);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Rewrites the row whose Id equals localItem.Id. The count of changed rows is not returned, so
   * an Id with no row changes nothing silently.
   */
  @Override
  public void update(final LocalItem localItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds through the update adapter's 20 positions and runs the statement once.
      __updateAdapterOfLocalItem.handle(localItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates a batch in one transaction, so either all listed rows are rewritten or, on an
   * exception, none are.
   */
  @Override
  public void update(final List<LocalItem> localItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfLocalItem.handleMultiple(localItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Sets only Status on the row whose local Id is itemId. Despite its name, itemId is compared
   * with the Id column, not with ItemId.
   */
  @Override
  public void updateSyncStatusForItem(final long itemId, final SyncJobStatus status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSyncStatusForItem.acquire();
    int _argIndex = 1;
    final Integer _tmp;
    // The status goes through the same converter the adapters use, and a null result binds NULL to
    // clear the column.
    _tmp = Converters.syncJobStatusToInteger(status);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    // Position 2 is the WHERE key: the primitive local Id, bound without a null check.
    _stmt.bindLong(_argIndex, itemId);
    // Binding is done first, and only the execute step runs inside the transaction.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement goes back to the shared slot after endTransaction, on the success and the
      // failure path alike.
      __preparedStmtOfUpdateSyncStatusForItem.release(_stmt);
    }
  }

  /**
   * Maps the current row of any cursor to a LocalItem and tolerates missing columns. It serves
   * getItemsByQuery, where the caller chooses the SELECT list, so the set of columns is not known
   * in advance.
   */
  private LocalItem cursorToLocalItem(final Cursor _cursor) {
    // getColumnIndex returns -1 for a column the cursor lacks. The fixed queries use the OrThrow
    // form instead, which fails in that case.
    final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "Id");
    final int _cursorIndexOfServerId = CursorUtil.getColumnIndex(_cursor, "ServerId");
    final int _cursorIndexOfItemId = CursorUtil.getColumnIndex(_cursor, "ItemId");
    final int _cursorIndexOfSyncJobItemId = CursorUtil.getColumnIndex(_cursor, "SyncJobItemId");
    final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndex(_cursor, "LocalPath");
    final int _cursorIndexOfItemJson = CursorUtil.getColumnIndex(_cursor, "Item");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndex(_cursor, "Status");
    final int _cursorIndexOfSyncGuid = CursorUtil.getColumnIndex(_cursor, "SyncGuid");
    final int _cursorIndexOfType = CursorUtil.getColumnIndex(_cursor, "Type");
    final int _cursorIndexOfParentId = CursorUtil.getColumnIndex(_cursor, "ParentId");
    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndex(_cursor, "AlbumId");
    final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndex(_cursor, "SeasonId");
    final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndex(_cursor, "SeriesId");
    final int _cursorIndexOfMediaType = CursorUtil.getColumnIndex(_cursor, "MediaType");
    final int _cursorIndexOfSortName = CursorUtil.getColumnIndex(_cursor, "SortName");
    final int _cursorIndexOfIsFolder = CursorUtil.getColumnIndex(_cursor, "IsFolder");
    final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndex(_cursor, "DateCreated");
    final int _cursorIndexOfIndexNumber = CursorUtil.getColumnIndex(_cursor, "IndexNumber");
    final int _cursorIndexOfParentIndexNumber = CursorUtil.getColumnIndex(_cursor, "ParentIndexNumber");
    final LocalItem _item = new LocalItem();
    // Each field is set only when its column is present. Example: a query that selects only Id and
    // LocalPath yields items with just those two fields read, and the rest left as a new LocalItem
    // has them.
    if (_cursorIndexOfId != -1) {
      _item.Id = _cursor.getLong(_cursorIndexOfId);
    }
    if (_cursorIndexOfServerId != -1) {
      if (_cursor.isNull(_cursorIndexOfServerId)) {
        _item.ServerId = null;
      } else {
        _item.ServerId = _cursor.getString(_cursorIndexOfServerId);
      }
    }
    if (_cursorIndexOfItemId != -1) {
      if (_cursor.isNull(_cursorIndexOfItemId)) {
        _item.ItemId = null;
      } else {
        _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
      }
    }
    if (_cursorIndexOfSyncJobItemId != -1) {
      if (_cursor.isNull(_cursorIndexOfSyncJobItemId)) {
        _item.SyncJobItemId = null;
      } else {
        _item.SyncJobItemId = _cursor.getInt(_cursorIndexOfSyncJobItemId);
      }
    }
    if (_cursorIndexOfLocalPath != -1) {
      if (_cursor.isNull(_cursorIndexOfLocalPath)) {
        _item.LocalPath = null;
      } else {
        _item.LocalPath = _cursor.getString(_cursorIndexOfLocalPath);
      }
    }
    if (_cursorIndexOfItemJson != -1) {
      if (_cursor.isNull(_cursorIndexOfItemJson)) {
        _item.ItemJson = null;
      } else {
        _item.ItemJson = _cursor.getString(_cursorIndexOfItemJson);
      }
    }
    // Status is decoded only when its column is present; otherwise the field is never set by this
    // method.
    if (_cursorIndexOfStatus != -1) {
      final Integer _tmp;
      if (_cursor.isNull(_cursorIndexOfStatus)) {
        _tmp = null;
      } else {
        _tmp = _cursor.getInt(_cursorIndexOfStatus);
      }
      _item.Status = Converters.fromInt(_tmp);
    }
    if (_cursorIndexOfSyncGuid != -1) {
      if (_cursor.isNull(_cursorIndexOfSyncGuid)) {
        _item.SyncGuid = null;
      } else {
        _item.SyncGuid = _cursor.getInt(_cursorIndexOfSyncGuid);
      }
    }
    if (_cursorIndexOfType != -1) {
      final String _tmpType;
      if (_cursor.isNull(_cursorIndexOfType)) {
        _tmpType = null;
      } else {
        _tmpType = _cursor.getString(_cursorIndexOfType);
      }
      _item.setType(_tmpType);
    }
    if (_cursorIndexOfParentId != -1) {
      final String _tmpParentId;
      if (_cursor.isNull(_cursorIndexOfParentId)) {
        _tmpParentId = null;
      } else {
        _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
      }
      _item.setParentId(_tmpParentId);
    }
    if (_cursorIndexOfAlbumId != -1) {
      final String _tmpAlbumId;
      if (_cursor.isNull(_cursorIndexOfAlbumId)) {
        _tmpAlbumId = null;
      } else {
        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
      }
      _item.setAlbumId(_tmpAlbumId);
    }
    if (_cursorIndexOfSeasonId != -1) {
      final String _tmpSeasonId;
      if (_cursor.isNull(_cursorIndexOfSeasonId)) {
        _tmpSeasonId = null;
      } else {
        _tmpSeasonId = _cursor.getString(_cursorIndexOfSeasonId);
      }
      _item.setSeasonId(_tmpSeasonId);
    }
    if (_cursorIndexOfSeriesId != -1) {
      final String _tmpSeriesId;
      if (_cursor.isNull(_cursorIndexOfSeriesId)) {
        _tmpSeriesId = null;
      } else {
        _tmpSeriesId = _cursor.getString(_cursorIndexOfSeriesId);
      }
      _item.setSeriesId(_tmpSeriesId);
    }
    if (_cursorIndexOfMediaType != -1) {
      final String _tmpMediaType;
      if (_cursor.isNull(_cursorIndexOfMediaType)) {
        _tmpMediaType = null;
      } else {
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
      }
      _item.setMediaType(_tmpMediaType);
    }
    if (_cursorIndexOfSortName != -1) {
      final String _tmpSortName;
      if (_cursor.isNull(_cursorIndexOfSortName)) {
        _tmpSortName = null;
      } else {
        _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
      }
      _item.setSortName(_tmpSortName);
    }
    // IsFolder uses the same two-step NULL-preserving mapping as the fixed readers, with any
    // nonzero value read as true.
    if (_cursorIndexOfIsFolder != -1) {
      final Boolean _tmpIsFolder;
      final Integer _tmp_1;
      if (_cursor.isNull(_cursorIndexOfIsFolder)) {
        _tmp_1 = null;
      } else {
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsFolder);
      }
      if (_tmp_1 == null) {
        _tmpIsFolder = null;
      } else {
        _tmpIsFolder = _tmp_1 != 0;
      }
      _item.setIsFolder(_tmpIsFolder);
    }
    // DateCreated goes through Converters.fromTimestamp only when its column exists, with NULL
    // passed as null.
    if (_cursorIndexOfDateCreated != -1) {
      final Date _tmpDateCreated;
      final Long _tmp_2;
      if (_cursor.isNull(_cursorIndexOfDateCreated)) {
        _tmp_2 = null;
      } else {
        _tmp_2 = _cursor.getLong(_cursorIndexOfDateCreated);
      }
      _tmpDateCreated = Converters.fromTimestamp(_tmp_2);
      _item.setDateCreated(_tmpDateCreated);
    }
    if (_cursorIndexOfIndexNumber != -1) {
      final Integer _tmpIndexNumber;
      if (_cursor.isNull(_cursorIndexOfIndexNumber)) {
        _tmpIndexNumber = null;
      } else {
        _tmpIndexNumber = _cursor.getInt(_cursorIndexOfIndexNumber);
      }
      _item.setIndexNumber(_tmpIndexNumber);
    }
    if (_cursorIndexOfParentIndexNumber != -1) {
      final Integer _tmpParentIndexNumber;
      if (_cursor.isNull(_cursorIndexOfParentIndexNumber)) {
        _tmpParentIndexNumber = null;
      } else {
        _tmpParentIndexNumber = _cursor.getInt(_cursorIndexOfParentIndexNumber);
      }
      _item.setParentIndexNumber(_tmpParentIndexNumber);
    }
    return _item;
  }

  /**
   * Returns an empty list. The converters here are called through the Converters class name, so no
   * converter instances need to be supplied to this DAO.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
