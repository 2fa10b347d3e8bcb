/*
 * Opens config.db for PublicDatabase and hands out its one key-value DAO. createOpenHelper builds
 * the open callback, which creates or drops the KeyValuePair table and runs registered callbacks
 * on create and open. The configuration's open helper factory then opens the file under the
 * configured name. The invalidation tracker and clearAllTables both work on that same table.
 */
package garmerio.vpn.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room database of config.db, written by hand in ProfileDao's style (Room loads it by the
 * PublicDatabase_Impl name). One table: KeyValuePair.
 */
public final class PublicDatabase_Impl extends PublicDatabase {
    /**
     * Volatile so that the unlocked read in keyValuePairDao sees a fully built DAO written by
     * another thread.
     */
    private volatile KeyValuePair.KeyValuePairDao keyValuePairDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's 1 matches the database version. The two strings after it are the schema
        // identity hashes Room keeps in the file and compares on each open.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `KeyValuePair` (`key` TEXT NOT NULL, `valueType` INTEGER NOT NULL, `value` BLOB NOT NULL, PRIMARY KEY(`key`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `KeyValuePair`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database and invalidation tracker are set before the callbacks run, so a
                // callback that queries or observes the table already works.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The table above is the only schema version there is.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "garmerio.vpn.database.PublicDatabase.1", "garmerio.vpn.database.PublicDatabase.1");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers registered on KeyValuePair are told after writes to it, so this name must
        // match the table created above.
        return new InvalidationTracker(this, "KeyValuePair");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `KeyValuePair`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint copies the write-ahead log into the main file, and VACUUM then
            // shrinks that file. SQLite refuses VACUUM inside a transaction, so the check skips it
            // while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public KeyValuePair.KeyValuePairDao keyValuePairDao() {
        if (keyValuePairDao != null) {
            return keyValuePairDao;
        }
        synchronized (this) {
            if (keyValuePairDao == null) {
                keyValuePairDao = new KeyValuePairDao(this);
            }
            return keyValuePairDao;
        }
    }
}
