/*
 * Drives the switching week editor for one channel of an SHT7 schedule and reads back the
 * WeekSchedule it builds. Tests add slots through the add dialog with a day, a time range and an
 * on or off state, and edit, copy or delete through presses on the week view. They check the
 * decoded channel data, including slots that cross midnight, and the limit on how many entries the
 * tag holds. assertSlot looks for a matching slot anywhere in a day, so it does not depend on slot
 * order.
 */
package cz.dratemex.ihcnfcsetter.switching;

import static cz.dratemex.ihcnfcsetter.Ui.area;
import static cz.dratemex.ihcnfcsetter.Ui.click;
import static cz.dratemex.ihcnfcsetter.Ui.fragmentDialog;
import static cz.dratemex.ihcnfcsetter.Ui.idle;
import static cz.dratemex.ihcnfcsetter.Ui.pick;
import static cz.dratemex.ihcnfcsetter.Ui.press;
import static cz.dratemex.ihcnfcsetter.Ui.text;
import static cz.dratemex.ihcnfcsetter.Ui.time;
import static cz.dratemex.ihcnfcsetter.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ViewFlipper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.model.Schedule;

@RunWith(RobolectricTestRunner.class)
public class SwitchWeekEditorTest {

    private ActivitySwitchScheduleTime editor;

    /**
     * The channel extra chooses which channel of the schedule the editor shows and changes. Null
     * data keeps the Schedule's own default.
     */
    private ActivitySwitchScheduleTime open(byte[] data, int channel) {
        Schedule schedule = new Schedule(Schedule.DeviceType.SHT7.getLabel());
        if (data != null) {
            schedule.data = data;
        }
        editor = Robolectric.buildActivity(ActivitySwitchScheduleTime.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySwitchScheduleTime.class)
                        .putExtra("schedule", schedule).putExtra("channel", channel)).setup().get();
        return editor;
    }

    private SwitchScheduleTimeView view() {
        return editor.findViewById(R.id.time_schedule_view);
    }

    /**
     * Unlike the heating helper, this one also presses save and returns the dialog, so a caller
     * can see whether it closed.
     */
    private Dialog addSlot(String day, int fromHour, int toHour, String state) {
        click(editor.findViewById(R.id.add));
        Dialog dialog = fragmentDialog(editor, "timeScheduleDialog");
        click(dialog.findViewById(R.id.selectDay));
        pick(day);
        time(dialog, R.id.selectFrom, fromHour, 0);
        time(dialog, R.id.selectTo, toHour, 0);
        // A null state skips the state choice, which lets a test check the refusal.
        if (state != null) {
            click(dialog.findViewById(R.id.selectChannelState));
            pick(state);
        }
        click(dialog.findViewById(R.id.save));
        return dialog;
    }

    /** A schedule whose first channel is on from 08:00 to 12:00 on this day. */
    private static byte[] onFrom8To12(int day) {
        WeekSchedule week = new WeekSchedule(new byte[526], 0);
        // The third argument equals end minus start, 720 − 480 = 240, and state 1 means on.
        WeekSchedule.TimeSlot on = new WeekSchedule.TimeSlot(1, 1, 240, 480, 720);
        on.state = 1;
        week.days[day].setSlot(on, -1);
        return week.encode();
    }

    private static void assertSlot(WeekSchedule.DayPlan day, int start, int end, int state) {
        for (WeekSchedule.TimeSlot slot : day.slots) {
            if (slot.start == start && slot.end == end && slot.state == state) {
                return;
            }
        }
        // Fails with the day name and the slot it expected.
        throw new AssertionError(day.dayName + " has no " + start + "-" + end + " state " + state);
    }

    @Test
    public void slotsAddedInTheDialogAreSavedIntoTheSchedule() {
        open(null, 1);
        // Without a channel state the save is refused with a toast, and the dialog stays open.
        Dialog refused = addSlot(text(R.string.temp_schedule_tuesday), 8, 12, null);
        assertEquals(text(R.string.switch_schedule_dialog_error_state), toast());
        click(refused.findViewById(R.id.selectChannelState));
        pick(text(R.string.on));
        click(refused.findViewById(R.id.save));
        // After "on" is chosen, the same dialog saves and closes.
        assertFalse(refused.isShowing());
        // Friday 22:00 to 06:00 crosses midnight into Saturday.
        addSlot(text(R.string.temp_schedule_friday), 22, 6, text(R.string.on));

        click(editor.findViewById(R.id.save));
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivitySwitchScheduleMenu.class.getName(), back.getComponent().getClassName());
        byte[] data = ((Schedule) back.getSerializableExtra("schedule")).data;
        // Each decode gets its own copy of the returned bytes. The second argument picks the
        // channel, here the one that was edited.
        WeekSchedule second = new WeekSchedule(data.clone(), 1);
        assertSlot(second.days[1], 480, 720, 1);
        assertSlot(second.days[1], 720, 1440, 0);
        // The overnight slot is split into Friday 1320 to 1440 and Saturday 0 to 360, with the
        // rest of Saturday off.
        assertSlot(second.days[4], 1320, 1440, 1);
        assertSlot(second.days[5], 0, 360, 1);
        assertSlot(second.days[5], 360, 1440, 0);
        assertSlot(second.days[0], 0, 1440, 0);
        WeekSchedule first = new WeekSchedule(data.clone(), 0);
        // Editing channel 1 leaves channel 0 as a single off slot on every day.
        for (WeekSchedule.DayPlan day : first.days) {
            assertEquals(1, day.slots.size());
            assertEquals(0, day.slots.get(0).state);
        }
    }

    @Test
    public void overnightSlotsOfTheirOwnKeepTheirState() {
        open(null, 0);
        addSlot(text(R.string.temp_schedule_monday), 20, 2, text(R.string.on));
        // The later off slot from 22:00 to 01:00 overlaps the earlier on slot from 20:00 to 02:00
        // on both days.
        addSlot(text(R.string.temp_schedule_monday), 22, 1, text(R.string.off));
        WeekSchedule edited = view().getSwitchSchedule();
        // Only the overlap turns off: Monday stays on from 1200 to 1320, and Tuesday is on again
        // from 60 to 120.
        assertSlot(edited.days[0], 1200, 1320, 1);
        assertSlot(edited.days[0], 1320, 1440, 0);
        assertSlot(edited.days[1], 0, 60, 0);
        assertSlot(edited.days[1], 60, 120, 1);
    }

    @Test
    public void anEntryMovedToAnotherDayOvernightLeavesItsDay() throws Exception {
        open(onFrom8To12(0), 0);
        // Holding for 1000 ms on Monday's second entry (the on slot after the 0 to 480 gap) opens
        // the edit dialog.
        press(view(), area(view(), "dayRectMap", 0, 1), 1000);
        Dialog edit = fragmentDialog(editor, "scheduleEditDialog");
        click(edit.findViewById(R.id.selectDay));
        pick(text(R.string.temp_schedule_tuesday));
        time(edit, R.id.selectFrom, 22, 0);
        time(edit, R.id.selectTo, 2, 0);
        click(edit.findViewById(R.id.save));
        // Lets the editor's pending work run before the schedule is read.
        idle(600);
        WeekSchedule edited = view().getSwitchSchedule();
        // Monday is left with one off slot, while the moved entry spans Tuesday 1320 to 1440 and
        // Wednesday 0 to 120.
        assertSlot(edited.days[0], 0, 1440, 0);
        assertSlot(edited.days[1], 1320, 1440, 1);
        assertSlot(edited.days[2], 0, 120, 1);
    }

    @Test
    public void openedWithoutAScheduleEditsANewOne() {
        editor = Robolectric.buildActivity(ActivitySwitchScheduleTime.class).setup().get();
        click(editor.findViewById(R.id.save));
        Schedule back = (Schedule) shadowOf(editor).getNextStartedActivity().getSerializableExtra("schedule");
        assertEquals(Schedule.DeviceType.SHT7, back.type);
        // The editor makes a new SHT7 schedule whose channel 0 is off all day.
        assertSlot(new WeekSchedule(back.data, 0).days[0], 0, 1440, 0);
    }

    @Test
    public void copyAndDeleteThroughTheWeekView() throws Exception {
        open(onFrom8To12(1), 0);

        // A 0 ms press selects Tuesday's on slot, and the flipper switches to the copy controls.
        press(view(), area(view(), "dayRectMap", 1, 1), 0);
        assertEquals(1, ((ViewFlipper) editor.findViewById(R.id.AddAndSaveAndOk)).getDisplayedChild());
        press(view(), area(view(), "copyButtons", 0, 2), 0);
        click(editor.findViewById(R.id.copy));
        // After the copy, the flipper shows the add, save and OK controls again.
        assertEquals(0, ((ViewFlipper) editor.findViewById(R.id.AddAndSaveAndOk)).getDisplayedChild());
        WeekSchedule.DayPlan wednesday = view().getSwitchSchedule().days[2];
        // The copy gives Wednesday Tuesday's three entries: off, on from 480 to 720, then off.
        assertEquals(3, wednesday.slots.size());
        assertSlot(wednesday, 480, 720, 1);

        press(view(), area(view(), "dayRectMap", 2, 1), 1000);
        Dialog edit = fragmentDialog(editor, "scheduleEditDialog");
        click(edit.findViewById(R.id.delete));
        // This day object was read before the delete and now shows one off slot, so the editor
        // changes it in place.
        assertEquals(1, wednesday.slots.size());
        assertSlot(wednesday, 0, 1440, 0);
        // Deleting from Wednesday leaves the copy source on Tuesday unchanged.
        assertSlot(view().getSwitchSchedule().days[1], 480, 720, 1);
    }

    @Test
    public void addIsRefusedWhenTheTagIsFull() {
        WeekSchedule week = new WeekSchedule(new byte[526], 0);
        // Adds 100 single off dates to the schedule before it is encoded.
        for (int i = 0; i < 100; i++) {
            cz.dratemex.ihcnfcsetter.model.TimeSlot single = new cz.dratemex.ihcnfcsetter.model.TimeSlot();
            single.date = Calendar.getInstance();
            single.date.set(2030, 0, 1 + i % 28, 10, 0);
            week.singleDatesOff.add(single);
        }
        open(week.encode(), 0);
        click(editor.findViewById(R.id.add));
        // With 100 single dates stored, pressing add only shows a toast that names the limit of
        // 100.
        assertEquals(text(R.string.maxIntervalsSHT7, "100"), toast());
        // No add dialog fragment is created when the limit is reached.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("timeScheduleDialog"));
    }
}
