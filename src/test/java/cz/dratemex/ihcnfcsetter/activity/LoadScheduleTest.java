/*
 * Stores two SHT7 schedules, opens ActivityLoadSchedule and checks group 0 of its list: a tap
 * opens ActivitySwitchScheduleMenu with that schedule, and a long press asks before deleting. The
 * list fills in asynchronously, so waitUntil polls it, and row measures and lays the list out
 * itself because list views only create child rows during layout.
 */
package cz.dratemex.ihcnfcsetter.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.provider.ScheduleDao;
import cz.dratemex.ihcnfcsetter.switching.ActivitySwitchScheduleMenu;

@RunWith(RobolectricTestRunner.class)
public class LoadScheduleTest {

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of a 10 ms real sleep and a main looper drain, about 2 s, so work
        // posted back from other threads gets delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static TextView row(ExpandableListView list, String name) {
        // A fixed 480 by 800 px layout creates the visible rows; rows are matched on their
        // R.id.text view, and null comes back when no visible row has the name.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null && name.equals(((TextView) text).getText().toString())) {
                return (TextView) text;
            }
        }
        return null;
    }

    /**
     * marker makes each schedule's data distinct, so comparing arrays shows which schedule the
     * menu received.
     */
    private static Schedule sht7(String name, byte marker) {
        Schedule s = new Schedule(Schedule.DeviceType.SHT7.getLabel());
        s.name = name;
        s.data[0] = marker;
        return s;
    }

    @Test
    public void savedSchedulesAreListedOpenedAndDeleted() throws Exception {
        ScheduleDao.insert(sht7("Garden", (byte) 1));
        ScheduleDao.insert(sht7("Garage", (byte) 2));
        ActivityLoadSchedule screen = Robolectric.buildActivity(ActivityLoadSchedule.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.list);
        // expandGroup is called only after both children are loaded, so the layout in row finds
        // them.
        waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        list.expandGroup(0);

        row(list, "Garage").performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivitySwitchScheduleMenu.class.getName(), opened.getComponent().getClassName());
        Schedule s = (Schedule) opened.getSerializableExtra("schedule");
        assertEquals("Garage", s.name);
        assertArrayEquals(sht7("Garage", (byte) 2).data, s.data);

        row(list, "Garden").performLongClick();
        // The negative button of the delete question keeps the schedule.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScheduleDao.existsByName("Garden"));

        row(list, "Garden").performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's work before checking that the row is gone from ScheduleDao.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ScheduleDao.existsByName("Garden"));
        // The list refreshes asynchronously too, leaving Garage as the only child.
        waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals("Garage", ((Schedule) list.getExpandableListAdapter().getChild(0, 0)).name);
    }
}
