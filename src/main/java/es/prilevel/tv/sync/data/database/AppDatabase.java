/*
 * Room database for the OfflineAction and LocalItem entities, built lazily once per process and
 * shared by every caller through getInstance, with Converters supplying the column type mappings.
 */
package es.prilevel.tv.sync.data.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {OfflineAction.class, LocalItem.class}, version = 3, exportSchema = false)
@TypeConverters(Converters.class)
abstract class AppDatabase extends RoomDatabase {

    public abstract LocalItemDao localItemDao();
    public abstract OfflineActionDao offlineActionDao();

    private static final String DATABASE_NAME = "offline_action_db";
    private static AppDatabase instance;

    // Synchronized so that concurrent first calls build only one instance. The application context
    // keeps the singleton from holding a shorter-lived context.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME)
                    .addMigrations(new Migration(2, 3) {
                        @Override
                        public void migrate(@NonNull SupportSQLiteDatabase database) {
                            database.execSQL("ALTER TABLE local_item ADD COLUMN SortName TEXT");
                            database.execSQL("ALTER TABLE local_item ADD COLUMN IndexNumber INTEGER");
                            database.execSQL("ALTER TABLE local_item ADD COLUMN ParentIndexNumber INTEGER");
                        }
                    })
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }
}
