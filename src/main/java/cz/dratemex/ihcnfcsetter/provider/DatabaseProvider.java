package cz.dratemex.ihcnfcsetter.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.common.Application;

public class DatabaseProvider extends ContentProvider {

    /**
     * Declared before the static block that registers URIs with it; Java runs static initialisers
     * in source order, so it is set by then.
     */
    public static final String authority = Application.getStringOrEmpty(R.string.authority);
    private static final UriMatcher uriMatcher;
    /**
     * Created in onCreate, which the CRUD methods rely on having run.
     */
    private DbHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;

        switch (uriMatcher.match(uri)) {
            case 1:
                table = ScheduleDao.TABLE_NAME; break;
            case 2:
                table = SettingsDao.TABLE_NAME; break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null selection deletes every row of the table.
        int deleted = db.delete(table, selection, selectionArgs);
        // notify all listeners of changes
        getContext().getContentResolver().notifyChange(uri, null);

        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                // Both tables answer with the directory MIME type, since no single-row URIs are
                // matched.
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dratemex.schedules";
            case 2:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dratemex.settings_helper";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        Uri itemUri;

        switch (uriMatcher.match(uri)) {
            case 1:
                // replace rather than insert: because name is unique, a row with an existing name
                // deletes the old row and inserts the new one instead of failing.
                rowId = db.replace(ScheduleDao.TABLE_NAME, null, values);
                itemUri = ScheduleDao.contentUri;
                break;

            case 2:
                rowId = db.replace(SettingsDao.TABLE_NAME, null, values);
                itemUri = SettingsDao.contentUri;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // replace returns -1 on failure; then null comes back and no change is announced.
        if (rowId > 0) {
            Uri recordUri = ContentUris.withAppendedId(itemUri, rowId);
            // notify all listeners of changes and return the record uri
            getContext().getContentResolver().notifyChange(recordUri, null);
            return recordUri;
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setTables(ScheduleDao.TABLE_NAME);
                break;

            case 2:
                queryBuilder.setTables(SettingsDao.TABLE_NAME);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No grouping or having clause; projection, selection and sort order pass through
        // unchanged.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        switch (uriMatcher.match(uri)) {
            case 1:
                table = ScheduleDao.TABLE_NAME; break;
            case 2:
                table = SettingsDao.TABLE_NAME; break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int updated = db.update(table, values, selection, selectionArgs);
        // notify all listeners of changes
        getContext().getContentResolver().notifyChange(uri, null);

        return updated;
    }

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Codes 1 and 2 are the values every switch in this class matches on.
        uriMatcher.addURI(authority, ScheduleDao.TABLE_NAME, 1);
        uriMatcher.addURI(authority, SettingsDao.TABLE_NAME, 2);
    }

    private class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Database file nfc_temp.db at schema version 1.
            super(context, "nfc_temp.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The unique name column is what makes insert() replace rows sharing a name.
            db.execSQL("create table if not exists schedules (_id integer primary key autoincrement, " +
                                "name text not null unique, type text, payload blob);");
            db.execSQL("create table if not exists settings_helper (_id integer primary key autoincrement, " +
                                "name text not null unique, string_value text, bool_value boolean, " +
                                "int_value integer, real_value real);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i1) {
            // Both statements use "if not exists", so an upgrade keeps existing tables and data
            // and only adds missing tables.
            onCreate(db);
        }
    }
}
