/*
 * Stores key–value settings in the settings_helper table, one row per key in the name column, with
 * separate columns for string and integer values. Each put updates the key's row if it exists and
 * inserts one otherwise. Each get reads one column back and returns a fallback when the key is
 * absent.
 */
package cz.dratemex.ihcnfcsetter.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.dratemex.ihcnfcsetter.common.Application;

public class SettingsDao implements BaseColumns {

    /* Content URI of the settings table */
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/" + SettingsDao.TABLE_NAME);

    public static final String TABLE_NAME = "settings_helper";

    public static String getString(String key) {

        String[] projection = {SettingsDao.NAME, SettingsDao.STRV};
        String selection = SettingsDao.NAME + "=?";

        Cursor cursor =
                Application.contentResolver().query(SettingsDao.contentUri, projection, selection, new String[]{key}, null);

        // Stays empty when the key is missing or no cursor comes back.
        String result = "";
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getString(cursor.getColumnIndex(SettingsDao.STRV));
            cursor.close();
        }

        return result;
    }

    public static void putInt(String key, Integer value) {
        ContentValues values = new ContentValues();
        values.put(SettingsDao.NAME, key);
        values.put(SettingsDao.INTV, value);

        // The update sets only name and int_value, so a string stored under the same key is kept.
        if (exists(key)) {  // avoid duplicated entries
            Application.contentResolver().update(SettingsDao.contentUri, values, SettingsDao.NAME + " =?",
                    new String[]{key});
        } else {
            Application.contentResolver().insert(SettingsDao.contentUri, values);
        }
    }

    public static void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(SettingsDao.NAME, key);
        values.put(SettingsDao.STRV, value);

        // The update sets only name and string_value, so an integer stored under the same key is
        // kept.
        if (exists(key)) {  // avoid duplicated entries
            Application.contentResolver().update(SettingsDao.contentUri, values, SettingsDao.NAME + " =?",
                    new String[]{key});
        } else {
            Application.contentResolver().insert(SettingsDao.contentUri, values);
        }
    }

    public static Integer getInt(String key) {
        String[] projection = {SettingsDao.NAME, SettingsDao.INTV};
        String selection = SettingsDao.NAME + "=?";

        Cursor cursor =
                Application.contentResolver().query(SettingsDao.contentUri, projection, selection, new String[]{key}, null);

        // Stays -1 when the key is missing or no cursor comes back.
        int result = -1;
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getInt(cursor.getColumnIndex(SettingsDao.INTV));
            cursor.close();
        }

        return result;
    }

    /**
     * True when at least one row has this name; only the name column is fetched.
     */
    public static boolean exists(String key) {
        Uri uri = SettingsDao.contentUri;
        String[] projection = {SettingsDao.NAME};
        String selection = SettingsDao.NAME + "=?";

        Cursor cursor = Application.contentResolver().query(uri, projection, selection, new String[]{key}, null);
        boolean result = false;
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }

        return result;
    }

    // Columns of settings table
    public static final String NAME = "name";
    public static final String INTV = "int_value";
    public static final String STRV = "string_value";
}
