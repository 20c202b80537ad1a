/*
 * Reads and writes Schedule rows of the schedules table through the app's ContentResolver and
 * DatabaseProvider. It maps name, type (stored as the enum name) and the payload blob to columns.
 * Names act as keys: insert refuses a name already present, and existsOtherThan checks a name
 * against all rows but one id.
 */
package cz.dratemex.ihcnfcsetter.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.model.Schedule;

public class ScheduleDao implements BaseColumns {

    /* Content URI of the schedules table */
    public static final String TABLE_NAME = "schedules";
    public static final Uri contentUri = Uri.parse("content://" + DatabaseProvider.authority + "/" + TABLE_NAME);

    public static long insert(Schedule schedule) {
        ContentValues values = new ContentValues();
        values.put("name", schedule.name);
        values.put("type", schedule.type.name());
        values.put("payload", schedule.data);

        Uri uri;
        // Returns the new row id, or -1 when the name is taken or the provider returns no URI;
        // checking first keeps the provider's replace from overwriting a same-named row.
        if (!existsByName(schedule.name)) {  // prevent duplicates
            uri = Application.contentResolver().insert(contentUri, values);
            return uri != null ? ContentUris.parseId(uri) : -1;
        }

        return -1;
    }

    public static Schedule fromCursor(Cursor cursor) {
        Schedule schedule = new Schedule();
        schedule.scheduleId = cursor.getLong(cursor.getColumnIndex("_id"));
        schedule.name = cursor.getString(cursor.getColumnIndex("name"));
        // Type is read back from the text written by type.name().
        schedule.type = Schedule.DeviceType.find(cursor.getString(cursor.getColumnIndex("type")));
        schedule.data = cursor.getBlob(cursor.getColumnIndex("payload"));
        return schedule;
    }

    public static void deleteByName(String name) {
        Application.contentResolver().delete(contentUri, "name =?", new String[]{name});
    }

    /**
     * True when any row other than the one with id excludedID has this name; a null cursor counts
     * as no match.
     */
    public static boolean existsOtherThan(String name, long excludedID) {
        Cursor cursor = Application.contentResolver().query(contentUri, null, "name =? AND _id !=" + excludedID,
                new String[]{name}, null);
        if (cursor != null)
            try {
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            cursor.close();
        }

        return false;
    }

    public static void update(Schedule schedule) {
        ContentValues values = new ContentValues();
        values.put("name", schedule.name);
        values.put("type", schedule.type.name());
        values.put("payload", schedule.data);

        // Matches on _id, so this call may also change the stored name.
        Application.contentResolver().update(contentUri, values, "_id =" + schedule.scheduleId, null);
    }

    public static boolean existsByName(String name) {
        Cursor cursor = Application.contentResolver().query(contentUri, null, "name =?", new String[]{name}, null);
        if (cursor != null)
            try {
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            cursor.close();
        }

        return false;
    }
}
