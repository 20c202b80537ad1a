/*
 * Exercises the schedule content provider and the ScheduleDao and SettingsDao helpers against the
 * application's database. It checks which URIs the provider accepts, how it handles a repeated
 * name, and how the DAO keeps names unique. It also checks that settings keep an int and a string
 * side by side under one key.
 */
package cz.dratemex.ihcnfcsetter.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.model.Schedule;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {

    /**
     * All access goes through the application's ContentResolver, so the provider's URI matching is
     * exercised too.
     */
    private final ContentResolver resolver = Application.contentResolver();

    private static Schedule schedule(String name) {
        Schedule s = new Schedule(Schedule.DeviceType.SHT7.getLabel());
        s.name = name;
        return s;
    }

    @Test
    public void providerRefusesUnknownUris() {
        Uri unknown = Uri.parse("content://" + DatabaseProvider.authority + "/other");
        // The table URI with a row id appended is refused just like an unknown path, so only the
        // bare table URI is accepted.
        Uri row = ContentUris.withAppendedId(ScheduleDao.contentUri, 1);
        for (Uri uri : new Uri[] {unknown, row}) {
            try {
                resolver.query(uri, null, null, null, null);
                fail("query " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.insert(uri, new ContentValues());
                fail("insert " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.update(uri, new ContentValues(), null, null);
                fail("update " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.delete(uri, null, null);
                fail("delete " + uri);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void providerInsertReplacesARowOfTheSameName() {
        ContentValues values = new ContentValues();
        values.put("name", "Hall");
        values.put("type", "SHT7");
        long first = ContentUris.parseId(resolver.insert(ScheduleDao.contentUri, values));
        values.put("type", "RFTC");
        // Inserting the same name again through the provider returns a new id instead of failing.
        long second = ContentUris.parseId(resolver.insert(ScheduleDao.contentUri, values));
        assertNotEquals(first, second);
        try (Cursor cursor = resolver.query(ScheduleDao.contentUri, null, null, null, null)) {
            // The second insert replaced the first row, so one row with the RFTC type remains.
            // This count assumes the table starts empty for this test.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(Schedule.DeviceType.RFTC, ScheduleDao.fromCursor(cursor).type);
        }
    }

    @Test
    public void scheduleNamesStayUnique() {
        long hall = ScheduleDao.insert(schedule("Hall"));
        long attic = ScheduleDao.insert(schedule("Attic"));
        assertTrue(hall > 0 && attic > 0);
        // Unlike the provider, ScheduleDao.insert returns -1 for a name that is already taken.
        assertEquals(-1, ScheduleDao.insert(schedule("Hall")));

        // existsOtherThan ignores the row with the given id, so "Hall" counts only when it is
        // checked against another row's id.
        assertFalse(ScheduleDao.existsOtherThan("Hall", hall));
        assertTrue(ScheduleDao.existsOtherThan("Hall", attic));

        Schedule renamed = schedule("Cellar");
        renamed.scheduleId = attic;
        // Update finds the row by scheduleId and replaces its name, so the old name no longer
        // exists.
        ScheduleDao.update(renamed);
        assertTrue(ScheduleDao.existsByName("Cellar"));
        assertFalse(ScheduleDao.existsByName("Attic"));
    }

    @Test
    public void settingsKeepAnIntAndAStringUnderOneKey() {
        // Missing keys read back as -1 and as an empty string.
        assertEquals(-1, (int) SettingsDao.getInt("missing"));
        assertEquals("", SettingsDao.getString("missing"));

        SettingsDao.putInt("key", 3);
        SettingsDao.putString("key", "three");
        // The int and the string under one key are kept apart, so writing the int again leaves
        // "three" in place.
        SettingsDao.putInt("key", 4);
        assertEquals(4, (int) SettingsDao.getInt("key"));
        assertEquals("three", SettingsDao.getString("key"));
    }
}
