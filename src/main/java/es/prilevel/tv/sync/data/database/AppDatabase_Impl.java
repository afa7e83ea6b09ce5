/*
 * Builds the app's Room database on SQLite with two tables, offline_action and local_item, and
 * hands out the two DAOs that read and write them. createOpenHelper wraps a RoomOpenHelper
 * delegate whose callbacks Room calls when the file is created, opened, migrated or validated.
 * onOpen stores the opened database and starts the invalidation tracker on both tables. Validation
 * only checks that the columns the DAOs use exist. clearAllTables empties both tables in one
 * transaction and then compacts the file. Each DAO is created on its first request and then
 * shared.
 */
package es.prilevel.tv.sync.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database Room builds for AppDatabase (Room looks it up under this name). The tables match the
 * columns that the SQL of LocalItemDao_Impl and OfflineActionDao_Impl uses: both have a numeric
 * key that SQLite assigns and never reuses, and the item JSON is in the local_item column Item.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Written into room_master_table when the tables are created; RoomOpenHelper compares it with
     * the stored value each time the database opens.
     */
    private static final String IDENTITY_HASH = "es.prilevel.tv.AppDatabase.3";

    /**
     * The columns onValidateSchema requires in local_item, in the order of the CREATE statement in
     * createAllTables.
     */
    private static final List<String> LOCAL_ITEM_COLUMNS = Arrays.asList("Id", "ServerId", "ItemId", "SyncJobItemId",
            "LocalPath", "Item", "Status", "SyncGuid", "Type", "ParentId", "AlbumId", "SeasonId", "SeriesId", "MediaType",
            "SortName", "IsFolder", "DateCreated", "IndexNumber", "ParentIndexNumber");
    /**
     * The columns required in offline_action; a table missing any of them fails validation.
     */
    private static final List<String> OFFLINE_ACTION_COLUMNS = Arrays.asList("ActionId", "Date", "ItemId", "ServerId",
            "PositionTicks", "Type", "UserId");

    /**
     * Volatile so that the double-checked locking in localItemDao never hands another thread a
     * half-built DAO; offlineActionDao does the same with the next field.
     */
    private volatile LocalItemDao localItemDao;
    private volatile OfflineActionDao offlineActionDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 3 passed to the Delegate is the schema version that RoomOpenHelper compares with the
        // file's version to decide whether it must migrate.
        final SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `offline_action` (`ActionId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Date` INTEGER, `ItemId` TEXT, `ServerId` TEXT, `PositionTicks` INTEGER, `Type` INTEGER NOT NULL, `UserId` TEXT)");
                // AUTOINCREMENT makes SQLite assign Id itself and never hand out a deleted row's
                // key again.
                db.execSQL("CREATE TABLE IF NOT EXISTS `local_item` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ServerId` TEXT NOT NULL, `ItemId` TEXT NOT NULL, `SyncJobItemId` INTEGER, `LocalPath` TEXT, `Item` TEXT NOT NULL, `Status` INTEGER, `SyncGuid` INTEGER, `Type` TEXT, `ParentId` TEXT, `AlbumId` TEXT, `SeasonId` TEXT, `SeriesId` TEXT, `MediaType` TEXT, `SortName` TEXT, `IsFolder` INTEGER, `DateCreated` INTEGER, `IndexNumber` INTEGER, `ParentIndexNumber` INTEGER)");
                // The unique index allows only one local_item row per ItemId, so a second row with
                // the same ItemId breaks the constraint.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_item_ItemId` ON `local_item` (`ItemId`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_item_ServerId` ON `local_item` (`ServerId`)");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `offline_action`");
                db.execSQL("DROP TABLE IF EXISTS `local_item`");
                // Room calls this on a destructive migration, and every registered callback hears
                // of it after both tables are gone.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Must be set before internalInitInvalidationTracker, which works on the database
                // it receives.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // offline_action is checked first, and local_item is checked only if it passes, so
                // a failure message names just the first bad table.
                RoomOpenHelper.ValidationResult result = validateColumns(db, "offline_action", OFFLINE_ACTION_COLUMNS);
                return result.isValid ? validateColumns(db, "local_item", LOCAL_ITEM_COLUMNS) : result;
            }
        }, IDENTITY_HASH);

        SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(openCallback)
                .build();
        return config.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    /**
     * A table is valid when it has at least the columns the DAOs read and write.
     */
    private static RoomOpenHelper.ValidationResult validateColumns(SupportSQLiteDatabase db, String table, List<String> columns) {
        // Column names are the keys of the map TableInfo reads. A missing table reads with no
        // columns and therefore fails the check. Extra columns and column types are not checked.
        Set<String> found = TableInfo.read(db, table).columns.keySet();
        if (found.containsAll(columns)) {
            return new RoomOpenHelper.ValidationResult(true, null);
        }
        // For example, a local_item without SortName gives "local_item", then the expected list
        // and the found set, each on its own line.
        return new RoomOpenHelper.ValidationResult(false, table + "\n Expected columns: " + columns + "\n Found: " + found);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables and no views, so the tracker observes only the two real tables.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "offline_action", "local_item");
    }

    @Override
    public void clearAllTables() {
        // Room may not run this on the main thread, because it blocks on writes and VACUUM.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `offline_action`");
            db.execSQL("DELETE FROM `local_item`");
            super.setTransactionSuccessful();
        } finally {
            // Runs in finally so that the transaction ends even when a DELETE throws; with no
            // successful mark, both deletes roll back together.
            super.endTransaction();
            // A full checkpoint first copies the WAL back into the main file, so VACUUM can
            // compact it.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction. If the caller holds an outer one,
            // endTransaction leaves it open and the compaction is skipped.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Converters is called statically by the DAOs, so no converter instance is needed.
        final HashMap<Class<?>, List<Class<?>>> result = new HashMap<>();
        result.put(LocalItemDao.class, Collections.<Class<?>>emptyList());
        result.put(OfflineActionDao.class, Collections.<Class<?>>emptyList());
        return result;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public LocalItemDao localItemDao() {
        // Double-checked locking: the lock is taken only while the DAO is still null, and the
        // second check inside stops two threads from both creating one.
        if (localItemDao == null) {
            synchronized (this) {
                if (localItemDao == null) {
                    localItemDao = new LocalItemDao_Impl(this);
                }
            }
        }
        return localItemDao;
    }

    @Override
    public OfflineActionDao offlineActionDao() {
        if (offlineActionDao == null) {
            synchronized (this) {
                if (offlineActionDao == null) {
                    offlineActionDao = new OfflineActionDao_Impl(this);
                }
            }
        }
        return offlineActionDao;
    }
}
