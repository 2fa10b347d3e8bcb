/*
 * Builds and opens profile.db for Room. createOpenHelper wires a RoomOpenHelper delegate that
 * creates or drops the Profile and KeyValuePair tables and passes onCreate and onOpen on to
 * registered callbacks. It then hands the named configuration to the configured SQLite helper
 * factory. Each DAO is created on first request with double-checked locking over a volatile field,
 * so it is built once and shared.
 */
package garmerio.vpn.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room database of profile.db, written by hand in ProfileDao's style (Room loads it by the
 * PrivateDatabase_Impl name). Tables: Profile, with the columns ProfileDao binds, and KeyValuePair.
 */
public final class PrivateDatabase_Impl extends PrivateDatabase {
    private volatile Profile.ProfileDao profileDao;
    private volatile KeyValuePair.KeyValuePairDao keyValuePairDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) gives schema version 1, matching the @Database version in PrivateDatabase.
        // The two strings after the delegate are the identity hash values Room compares with the
        // one stored in the file.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS makes running this on a file that already has the table a no-op
                // rather than an error.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Profile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `hostKey` TEXT, `hostIcon` TEXT, `signalLevel` INTEGER, `host` TEXT, `remotePort` INTEGER NOT NULL, `password` TEXT, `method` TEXT, `cc` TEXT, `route` TEXT, `remoteDns` TEXT, `proxyApps` INTEGER NOT NULL, `bypass` INTEGER NOT NULL, `udpdns` INTEGER NOT NULL, `ipv6` INTEGER NOT NULL, `individual` TEXT, `tx` INTEGER NOT NULL, `rx` INTEGER NOT NULL, `userOrder` INTEGER NOT NULL, `plugin` TEXT, `pingTimeout` INTEGER NOT NULL)");
                // Making key the PRIMARY KEY is what lets KeyValuePairDao's INSERT OR REPLACE
                // overwrite a setting instead of adding a second row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `KeyValuePair` (`key` TEXT NOT NULL, `valueType` INTEGER NOT NULL, `value` BLOB NOT NULL, PRIMARY KEY(`key`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Profile`");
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
                // Stored before the tracker and callbacks below run, so the database is already
                // set when they run.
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
                // The tables above are the only schema version there is.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "garmerio.vpn.database.PrivateDatabase.1", "garmerio.vpn.database.PrivateDatabase.1");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Room's invalidation tracker follows writes to these two tables and notifies the
        // observers registered for them.
        return new InvalidationTracker(this, "Profile", "KeyValuePair");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Profile`");
            _db.execSQL("DELETE FROM `KeyValuePair`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM run after endTransaction because VACUUM cannot run inside
            // a transaction; the inTransaction check skips it while an outer transaction is still
            // open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Profile.ProfileDao profileDao() {
        if (profileDao != null) {
            return profileDao;
        }
        // The unlocked read above is the fast path. The second null check under the lock keeps two
        // threads from each creating a DAO.
        synchronized (this) {
            if (profileDao == null) {
                profileDao = new ProfileDao(this);
            }
            return profileDao;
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
