/*
 * Stores and reads Profile rows in SQLite through Room, implementing the Profile.ProfileDao
 * interface. The constructor builds the reusable statements against the given database, and
 * insert, update and deleteAll each run one inside their own transaction, which is committed only
 * when the statement finishes without throwing. getById and getMaxUserOrder run one-off queries
 * and map the cursor back to values. The insert binder, the update binder and the getById reader
 * must keep the same 22 columns in step with the Profile table. In all three, booleans are stored
 * as 1 or 0, and absent strings and an absent signal level are stored as NULL.
 */
package garmerio.vpn.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class ProfileDao implements Profile.ProfileDao {
    /**
     * All queries and transactions below go through this database.
     */
    private final RoomDatabase database;
    /**
     * Runs the INSERT below; the same compiled statement is reused across calls, with bind
     * refilling its 22 placeholders each time.
     */
    private final EntityInsertionAdapter<Profile> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<Profile> updateAdapter;
    /**
     * DELETE of every row, acquired and released around each deleteAll call.
     */
    private final SharedSQLiteStatement deleteAllAdapter;
    private final SharedSQLiteStatement deleteAdapter;

    /**
     * Builds the statements once; Room compiles each on first acquire and reuses it while no other
     * call holds it, so all calls share these objects.
     */
    public ProfileDao(final RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter<Profile>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a profile not yet given an id gets one
                // assigned by the database. OR ABORT makes a constraint conflict, such as an id
                // already in the table, throw and undo this statement.
                return "INSERT OR ABORT INTO `Profile`(`id`,`name`,`hostKey`,`hostIcon`,`signalLevel`,`host`,`remotePort`,`password`,`method`,`cc`,`route`,`remoteDns`,`proxyApps`,`bypass`,`udpdns`,`ipv6`,`individual`,`tx`,`rx`,`userOrder`,`plugin`,`pingTimeout`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Profile value) {
                // Placeholder numbers follow the column list in createQuery, from id in slot 1 to
                // pingTimeout in slot 22; adding a column means changing that list, this binder,
                // the update binder and getById together.
                statement.bindLong(1, value.getId());
                // Nullable strings go through bindNull because binding a null string throws;
                // getById reads the NULL back as null.
                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }
                if (value.getHostKey() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getHostKey());
                }
                if (value.getHostIcon() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getHostIcon());
                }
                // signalLevel is a boxed Integer, so a missing level is stored as NULL rather than
                // 0.
                if (value.getSignalLevel() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getSignalLevel());
                }
                if (value.getHost() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getHost());
                }
                // remotePort, tx, rx, userOrder and pingTimeout are primitives and are always
                // bound as numbers.
                statement.bindLong(7, value.getRemotePort());
                if (value.getPassword() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getPassword());
                }
                if (value.getMethod() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getMethod());
                }
                if (value.getCc() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getCc());
                }
                if (value.getRoute() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getRoute());
                }
                if (value.getRemoteDns() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getRemoteDns());
                }
                // Booleans are stored as 1 or 0; getById reads any nonzero value back as true.
                final int tmp = value.getProxyApps() ? 1 : 0;
                statement.bindLong(13, tmp);
                final int tmp_1 = value.getBypass() ? 1 : 0;
                statement.bindLong(14, tmp_1);
                final int tmp_2 = value.getUdpdns() ? 1 : 0;
                statement.bindLong(15, tmp_2);
                final int tmp_3 = value.getIpv6() ? 1 : 0;
                statement.bindLong(16, tmp_3);
                if (value.getIndividual() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value.getIndividual());
                }
                statement.bindLong(18, value.getTx());
                statement.bindLong(19, value.getRx());
                statement.bindLong(20, value.getUserOrder());
                if (value.getPlugin() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value.getPlugin());
                }
                statement.bindLong(22, value.getPingTimeout());
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter<Profile>(database) {
            @Override
            public String createQuery() {
                // The SET list repeats the insert columns and then adds a 23rd placeholder for the
                // WHERE clause. Both id slots get the same value, so an update never moves a row
                // to a new id, and a profile whose id is not in the table changes nothing.
                return "UPDATE OR ABORT `Profile` SET `id` = ?,`name` = ?,`hostKey` = ?,`hostIcon` = ?,`signalLevel` = ?,`host` = ?,`remotePort` = ?,`password` = ?,`method` = ?,`cc` = ?,`route` = ?,`remoteDns` = ?,`proxyApps` = ?,`bypass` = ?,`udpdns` = ?,`ipv6` = ?,`individual` = ?,`tx` = ?,`rx` = ?,`userOrder` = ?,`plugin` = ?,`pingTimeout` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Profile value) {
                // Slots 1 to 22 are bound exactly as in the insert binder.
                statement.bindLong(1, value.getId());
                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }
                if (value.getHostKey() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getHostKey());
                }
                if (value.getHostIcon() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getHostIcon());
                }
                if (value.getSignalLevel() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getSignalLevel());
                }
                if (value.getHost() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getHost());
                }
                statement.bindLong(7, value.getRemotePort());
                if (value.getPassword() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getPassword());
                }
                if (value.getMethod() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getMethod());
                }
                if (value.getCc() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getCc());
                }
                if (value.getRoute() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getRoute());
                }
                if (value.getRemoteDns() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getRemoteDns());
                }
                final int tmp = value.getProxyApps() ? 1 : 0;
                statement.bindLong(13, tmp);
                final int tmp_1 = value.getBypass() ? 1 : 0;
                statement.bindLong(14, tmp_1);
                final int tmp_2 = value.getUdpdns() ? 1 : 0;
                statement.bindLong(15, tmp_2);
                final int tmp_3 = value.getIpv6() ? 1 : 0;
                statement.bindLong(16, tmp_3);
                if (value.getIndividual() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value.getIndividual());
                }
                statement.bindLong(18, value.getTx());
                statement.bindLong(19, value.getRx());
                statement.bindLong(20, value.getUserOrder());
                if (value.getPlugin() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value.getPlugin());
                }
                statement.bindLong(22, value.getPingTimeout());
                // Slot 23 picks the row to change, using the same id already written to slot 1.
                statement.bindLong(23, value.getId());
            }
        };
        deleteAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Profile` WHERE `id` = ?";
            }
        };
        deleteAllAdapter = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM `Profile`";
                return _query;
            }
        };
    }

    @Override
    public long insert(final Profile p) {
        // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in
        // the finally block rolls the transaction back, and the exception still reaches the
        // caller.
        database.beginTransaction();
        try {
            // Returns the row id SQLite reports for the new row.
            final long _result = insertionAdapter.insertAndReturnId(p);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int update(final Profile p) {
        database.beginTransaction();
        try {
            // handle returns the number of rows changed: 1 when a row with the profile's id
            // exists, 0 when none does.
            int _total = 0;
            _total += updateAdapter.handle(p);
            database.setTransactionSuccessful();
            return _total;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int deleteAll() {
        // The shared statement is acquired before the transaction and released last in finally, so
        // it is handed back for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteAllAdapter.acquire();
        database.beginTransaction();
        try {
            // Returns how many rows were removed, which is 0 on an empty table.
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            deleteAllAdapter.release(_stmt);
        }
    }

    @Override
    public Profile getById(final long id) {
        // Looks up one profile by id and returns null when no row matches.
        final String _sql = "SELECT * FROM `Profile` WHERE `id` = ?";
        // acquire takes a pooled query sized for one argument; release in finally returns it to
        // the pool, so the statement must not be kept past this method.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, id);
        final Cursor _cursor = database.query(_statement);
        try {
            // Columns are looked up by name because SELECT * returns them in table order;
            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks any of
            // them.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfHostKey = _cursor.getColumnIndexOrThrow("hostKey");
            final int _cursorIndexOfHostIcon = _cursor.getColumnIndexOrThrow("hostIcon");
            final int _cursorIndexOfSignalLevel = _cursor.getColumnIndexOrThrow("signalLevel");
            final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
            final int _cursorIndexOfRemotePort = _cursor.getColumnIndexOrThrow("remotePort");
            final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
            final int _cursorIndexOfMethod = _cursor.getColumnIndexOrThrow("method");
            final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
            final int _cursorIndexOfRoute = _cursor.getColumnIndexOrThrow("route");
            final int _cursorIndexOfRemoteDns = _cursor.getColumnIndexOrThrow("remoteDns");
            final int _cursorIndexOfProxyApps = _cursor.getColumnIndexOrThrow("proxyApps");
            final int _cursorIndexOfBypass = _cursor.getColumnIndexOrThrow("bypass");
            final int _cursorIndexOfUdpdns = _cursor.getColumnIndexOrThrow("udpdns");
            final int _cursorIndexOfIpv6 = _cursor.getColumnIndexOrThrow("ipv6");
            final int _cursorIndexOfIndividual = _cursor.getColumnIndexOrThrow("individual");
            final int _cursorIndexOfTx = _cursor.getColumnIndexOrThrow("tx");
            final int _cursorIndexOfRx = _cursor.getColumnIndexOrThrow("rx");
            final int _cursorIndexOfUserOrder = _cursor.getColumnIndexOrThrow("userOrder");
            final int _cursorIndexOfPlugin = _cursor.getColumnIndexOrThrow("plugin");
            final int _cursorIndexOfPingTimeout = _cursor.getColumnIndexOrThrow("pingTimeout");
            final Profile _result;
            // Only the first row is mapped; moveToFirst is false for an unknown id, which gives
            // null.
            if (_cursor.moveToFirst()) {
                _result = new Profile();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final String _tmpName;
                // getString returns null for a NULL column, matching the bindNull used when
                // saving.
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result.setName(_tmpName);
                final String _tmpHostKey;
                _tmpHostKey = _cursor.getString(_cursorIndexOfHostKey);
                _result.setHostKey(_tmpHostKey);
                final String _tmpHostIcon;
                _tmpHostIcon = _cursor.getString(_cursorIndexOfHostIcon);
                _result.setHostIcon(_tmpHostIcon);
                final Integer _tmpSignalLevel;
                // isNull is checked first because getInt reads NULL as 0, which would turn a
                // missing signal level into level 0.
                if (_cursor.isNull(_cursorIndexOfSignalLevel)) {
                    _tmpSignalLevel = null;
                } else {
                    _tmpSignalLevel = _cursor.getInt(_cursorIndexOfSignalLevel);
                }
                _result.setSignalLevel(_tmpSignalLevel);
                final String _tmpHost;
                _tmpHost = _cursor.getString(_cursorIndexOfHost);
                _result.setHost(_tmpHost);
                final int _tmpRemotePort;
                // Primitive columns have no null check, so a NULL stored here would come back as
                // 0.
                _tmpRemotePort = _cursor.getInt(_cursorIndexOfRemotePort);
                _result.setRemotePort(_tmpRemotePort);
                final String _tmpPassword;
                _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                _result.setPassword(_tmpPassword);
                final String _tmpMethod;
                _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
                _result.setMethod(_tmpMethod);
                final String _tmpCc;
                _tmpCc = _cursor.getString(_cursorIndexOfCc);
                _result.setCc(_tmpCc);
                final String _tmpRoute;
                _tmpRoute = _cursor.getString(_cursorIndexOfRoute);
                _result.setRoute(_tmpRoute);
                final String _tmpRemoteDns;
                _tmpRemoteDns = _cursor.getString(_cursorIndexOfRemoteDns);
                _result.setRemoteDns(_tmpRemoteDns);
                final boolean _tmpProxyApps;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfProxyApps);
                // Any nonzero integer counts as true, so the 1 written by the binders reads back
                // as true and 0 as false.
                _tmpProxyApps = _tmp != 0;
                _result.setProxyApps(_tmpProxyApps);
                final boolean _tmpBypass;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfBypass);
                _tmpBypass = _tmp_1 != 0;
                _result.setBypass(_tmpBypass);
                final boolean _tmpUdpdns;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfUdpdns);
                _tmpUdpdns = _tmp_2 != 0;
                _result.setUdpdns(_tmpUdpdns);
                final boolean _tmpIpv6;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIpv6);
                _tmpIpv6 = _tmp_3 != 0;
                _result.setIpv6(_tmpIpv6);
                final String _tmpIndividual;
                _tmpIndividual = _cursor.getString(_cursorIndexOfIndividual);
                _result.setIndividual(_tmpIndividual);
                final long _tmpTx;
                _tmpTx = _cursor.getLong(_cursorIndexOfTx);
                _result.setTx(_tmpTx);
                final long _tmpRx;
                _tmpRx = _cursor.getLong(_cursorIndexOfRx);
                _result.setRx(_tmpRx);
                final long _tmpUserOrder;
                _tmpUserOrder = _cursor.getLong(_cursorIndexOfUserOrder);
                _result.setUserOrder(_tmpUserOrder);
                final String _tmpPlugin;
                _tmpPlugin = _cursor.getString(_cursorIndexOfPlugin);
                _result.setPlugin(_tmpPlugin);
                final int _tmpPingTimeout;
                _tmpPingTimeout = _cursor.getInt(_cursorIndexOfPingTimeout);
                _result.setPingTimeout(_tmpPingTimeout);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the query released whether mapping succeeds or a column
            // lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Highest userOrder plus one; null when there are no profiles.
    @Override
    public Long getMaxUserOrder() {
        // MAX over no rows yields one row holding NULL, and NULL + 1 stays NULL; with orders 0, 3
        // and 7 the row holds 8.
        final String _sql = "SELECT MAX(`userOrder`) + 1 FROM `Profile`";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = database.query(_statement);
        try {
            final Long _result;
            if (_cursor.moveToFirst()) {
                final Long _tmp;
                // Column 0 is the only column; isNull keeps the empty-table NULL from being read
                // as 0 by getLong.
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
