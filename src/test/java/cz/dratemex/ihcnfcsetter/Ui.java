/*
 * Static helpers that perform a user action on a Robolectric-hosted screen and then drain the
 * paused main looper, so dialog shows, listeners and toasts have run before a test asserts. The
 * dialog helpers act on the newest recorded dialog, so each must follow directly after the action
 * that opened it.
 */
package cz.dratemex.ihcnfcsetter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.provider.ScheduleDao;

/** What a user does on the screens: taps, picker choices and dialog buttons. */
public class Ui {

    /**
     * Runs only tasks already due at the looper's current time; delayed posts wait for
     * idle(millis).
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) {
        // Advances the looper clock and runs everything falling due, so a post delayed 1000 ms
        // runs under idle(1100).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** The dialog of a shown dialog fragment. */
    public static Dialog fragmentDialog(FragmentActivity activity, String tag) {
        // DialogFragment.show commits its transaction asynchronously, so the fragment is only
        // findable after the looper runs.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    /** Taps the item with this label in the newest item picker. */
    public static void pick(String label) {
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = picker.getListView();
        // Clicks the first item whose toString equals label; no match is an AssertionError.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(picker).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Answers the newest yes/no question. */
    public static void answer(boolean yes) {
        idle();
        // Only the newest AlertDialog is answered, so an older dialog still open beneath it is
        // left alone.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Taps the row, then sets the time in the clock that opens. */
    public static void time(Dialog dialog, int rowId, int hour, int minute) {
        click(dialog.findViewById(rowId));
        // Relies on the row's click having opened the clock as the newest dialog.
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(hour, minute);
        // updateTime only moves the picker; the positive button is what delivers the time to the
        // screen's listener.
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the row, then sets the date in the calendar that opens. */
    public static void date(Dialog dialog, int rowId, int year, int month, int day) {
        click(dialog.findViewById(rowId));
        DatePickerDialog calendar = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month follows DatePickerDialog's zero-based numbering, so 0 is January.
        calendar.updateDate(year, month, day);
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a picker arrow this many times. */
    public static void tap(View arrow, int times) {
        for (int i = 0; i < times; i++) {
            // DOWN and UP share one timestamp at point (1, 1), so each pair reads as a quick tap
            // rather than a long press.
            long now = SystemClock.uptimeMillis();
            arrow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            arrow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        idle();
    }

    /**
     * Draws a week view as the screen does, then gives the area it drew: of a day's segment when
     * the view keeps them by day, or else of a copy toggle.
     */
    @SuppressWarnings("unchecked")
    public static RectF area(View week, String field, int day, int index) throws Exception {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw; drawing fills the field read below.
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)));
        Field f = week.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object value = f.get(week);
        // A Map is read as day then index; for a List the day argument is ignored.
        return value instanceof Map ? ((Map<Integer, List<RectF>>) value).get(day).get(index) : ((List<RectF>) value).get(index);
    }

    /** Touches the middle of an area and lifts the finger after holdMillis. */
    public static void press(View view, RectF area, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        // Both events share the down time, and idling holdMillis between them lets a long-press
        // timer posted on DOWN fire.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, area.centerX(), area.centerY(), 0));
        idle(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, area.centerX(), area.centerY(), 0));
        idle();
    }

    /** The stored schedule of this name. */
    public static Schedule stored(String name) {
        // Matches the exact name, uses only the first row, and the try block closes the cursor
        // even when the assertion throws.
        try (Cursor cursor = Application.contentResolver().query(ScheduleDao.contentUri, null, "name =?", new String[] {name}, null)) {
            if (!cursor.moveToFirst()) {
                throw new AssertionError("no schedule " + name);
            }
            return ScheduleDao.fromCursor(cursor);
        }
    }
}
