/*
 * Implements the KeyValuePair lookups by hand over a RoomDatabase. get binds the key into a pooled
 * RoomSQLiteQuery and maps the first row, if any, back to a KeyValuePair. put runs a cached INSERT
 * OR REPLACE through an EntityInsertionAdapter, and delete reuses one compiled DELETE statement.
 * Cursors, queries and statements are handed back in finally blocks, so they are released even
 * when SQL throws.
 */
package garmerio.vpn.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room-backed implementation of the KeyValuePair DAO, in the style of ProfileDao. Each write runs
 * in its own transaction, and each read closes its cursor and releases its query.
 */
public final class KeyValuePairDao implements KeyValuePair.KeyValuePairDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<KeyValuePair> insertionAdapter;
    /**
     * Its acquire and release calls must be paired, so the compiled statement can be handed out
     * again.
     */
    private final SharedSQLiteStatement deleteAdapter;

    public KeyValuePairDao(final RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<KeyValuePair>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE: putting a key that exists overwrites its row.
                return "INSERT OR REPLACE INTO `KeyValuePair`(`key`,`valueType`,`value`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, KeyValuePair value) {
                // The ? positions are 1-based and follow the column order in createQuery: key,
                // valueType, value.
                statement.bindString(1, value.getKey());
                statement.bindLong(2, value.getValueType());
                statement.bindBlob(3, value.getValue());
            }
        };
        deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `KeyValuePair` WHERE `key` = ?";
            }
        };
    }

    /**
     * Returns null when no row has this key.
     */
    @Override
    public KeyValuePair get(final String key) {
        final String _sql = "SELECT * FROM `KeyValuePair` WHERE `key` = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, key);
        final Cursor _cursor = database.query(_statement);
        try {
            // Columns are found by name, so SELECT * works whatever order the table declares them
            // in; a missing column throws.
            final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
            final int _cursorIndexOfValueType = _cursor.getColumnIndexOrThrow("valueType");
            final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
            final KeyValuePair _result;
            // key is the primary key, so at most one row can match.
            if (_cursor.moveToFirst()) {
                _result = new KeyValuePair();
                _result.setKey(_cursor.getString(_cursorIndexOfKey));
                _result.setValueType(_cursor.getInt(_cursorIndexOfValueType));
                _result.setValue(_cursor.getBlob(_cursorIndexOfValue));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Returns the query to Room's pool; it must not be used after this.
            _statement.release();
        }
    }

    /**
     * Returns the rowid of the written row.
     */
    @Override
    public long put(final KeyValuePair value) {
        database.beginTransaction();
        try {
            // With REPLACE, a row with the same key is deleted and the new one inserted, so the
            // returned rowid can differ from the old row's.
            final long _result = insertionAdapter.insertAndReturnId(value);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            // Without setTransactionSuccessful, for example when insertAndReturnId throws,
            // endTransaction rolls the insert back.
            database.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed, 0 or 1.
     */
    @Override
    public int delete(final String key) {
        // Bound before the transaction begins; the finally block hands the statement back even
        // when the delete throws.
        final SupportSQLiteStatement _stmt = deleteAdapter.acquire();
        _stmt.bindString(1, key);
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            deleteAdapter.release(_stmt);
        }
    }
}
