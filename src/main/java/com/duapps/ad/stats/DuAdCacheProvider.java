/*
 * A ContentProvider over one SQLite table, "cache", in the database "duad_cache.db". Each URI
 * operation first goes through tableOf, which maps the URI to the table name or throws. Queries,
 * inserts, updates and deletes then go straight to SQLiteDatabase with the caller's selection.
 */
package com.duapps.ad.stats;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the SDK's on-disk ad cache. Table 5, "cache", holds one row per app: ad_id, pkgName,
 * data (the ad as JSON) and ctime (when it was written, in ms).
 */
public class DuAdCacheProvider extends ContentProvider {
    /**
     * getUri builds a URI only for this table number.
     */
    public static final int TABLE_CACHE = 5;
    private static final String CACHE = "cache";

    private DbHelper dbHelper;
    private UriMatcher matcher;

    /**
     * The provider's authority: the app's package name with ".DuAdCacheProvider".
     */
    static String getAuthority(Context context) {
        // For an app "com.example.app" this is "com.example.app.DuAdCacheProvider", so each host
        // app has its own authority.
        return context.getPackageName() + ".DuAdCacheProvider";
    }

    public static Uri getUri(Context context, int table) {
        if (table != TABLE_CACHE) {
            throw new IllegalArgumentException("unknown table " + table);
        }
        return Uri.parse("content://" + getAuthority(context) + "/" + CACHE);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the exact path "cache" matches; a path with an appended id, such as the URI insert
        // returns, does not.
        matcher.addURI(getAuthority(getContext()), CACHE, TABLE_CACHE);
        return true;
    }

    /**
     * Any other URI throws IllegalArgumentException before any table is touched.
     */
    private String tableOf(Uri uri) {
        if (matcher.match(uri) != TABLE_CACHE) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return CACHE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query(tableOf(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + getAuthority(getContext()) + "." + tableOf(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(tableOf(uri), null, values);
        // SQLite returns -1 when the insert fails, and that gives null here; otherwise the new row
        // id is appended to the URI.
        return id < 0 ? null : Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete(tableOf(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(tableOf(uri), values, selection, selectionArgs);
    }

    private static final class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Schema version 1; raising it runs onUpgrade.
            super(context, "duad_cache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps _id values from being reused after rows are deleted.
            db.execSQL("CREATE TABLE " + CACHE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ad_id INTEGER,"
                    + " pkgName TEXT, data TEXT, ctime INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops every cached row and rebuilds the empty table.
            db.execSQL("DROP TABLE IF EXISTS " + CACHE);
            onCreate(db);
        }
    }
}
