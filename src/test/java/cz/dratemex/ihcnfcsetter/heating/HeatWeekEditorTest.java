/*
 * Drives the heating week editor activity through its dialogs and pickers, as a user would, and
 * reads back the WeekSchedule it holds or hands on. Each test opens the editor with an RFTC
 * schedule, adds or edits slots through the add dialog, the time and temperature pickers, and
 * presses on the week view. It then checks the resulting slots, the toasts and the activity
 * started on save. Times are minutes from midnight, and the gaps between set slots always read as
 * 5 degrees.
 */
package cz.dratemex.ihcnfcsetter.heating;

import static cz.dratemex.ihcnfcsetter.Ui.area;
import static cz.dratemex.ihcnfcsetter.Ui.click;
import static cz.dratemex.ihcnfcsetter.Ui.fragmentDialog;
import static cz.dratemex.ihcnfcsetter.Ui.idle;
import static cz.dratemex.ihcnfcsetter.Ui.pick;
import static cz.dratemex.ihcnfcsetter.Ui.press;
import static cz.dratemex.ihcnfcsetter.Ui.tap;
import static cz.dratemex.ihcnfcsetter.Ui.stored;
import static cz.dratemex.ihcnfcsetter.Ui.text;
import static cz.dratemex.ihcnfcsetter.Ui.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.model.Schedule;

@RunWith(RobolectricTestRunner.class)
public class HeatWeekEditorTest {

    /**
     * Set by open or by the tests that build the activity themselves; every helper below reads it.
     */
    private ActivityHeatScheduleTime editor;

    private void open(WeekSchedule week) {
        // The schedule is passed in the intent under the "schedule" key. Without a week it keeps
        // whatever data the Schedule constructor gives an RFTC schedule.
        Schedule schedule = new Schedule(Schedule.DeviceType.RFTC.getLabel());
        if (week != null) {
            schedule.data = week.encode();
        }
        editor = Robolectric.buildActivity(ActivityHeatScheduleTime.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityHeatScheduleTime.class).putExtra("schedule", schedule)).setup().get();
    }

    /**
     * The week view that holds the schedule being edited; tests press on it and read
     * getTempSchedule from it.
     */
    private HeatScheduleTimeView view() {
        return editor.findViewById(R.id.time_schedule_view);
    }

    /** Sets the time with the hour and ten-minute arrows of the time picker. */
    private void time(Dialog dialog, int rowId, String tag, int hours, int tensOfMinutes) {
        // Clicking the row opens the picker as a dialog fragment under the given tag. Taps are
        // counted from the time the picker opens with, which is 00:00 for a new slot, so 6 taps
        // give 06:00.
        click(dialog.findViewById(rowId));
        Dialog picker = fragmentDialog(editor, tag);
        tap(picker.findViewById(R.id.pickerHourTop), hours);
        tap(picker.findViewById(R.id.pickerMinuteTop), tensOfMinutes);
        click(picker.findViewById(R.id.save));
    }

    /** Sets the temperature with the whole-degree and half-degree arrows, from the 5 °C minimum. */
    private void temperature(Dialog dialog, int degrees, int halves) {
        click(dialog.findViewById(R.id.selectTemp));
        Dialog picker = fragmentDialog(editor, "tempPicker");
        // Example: 16 whole-degree taps and 1 half-degree tap from 5 give 21.5.
        tap(picker.findViewById(R.id.pickerTempTop), degrees);
        tap(picker.findViewById(R.id.pickerTempDecTop), halves);
        click(picker.findViewById(R.id.save));
    }

    /**
     * Opens the add dialog, picks the day from the list and sets whole hours for both ends. The
     * temperature is left unset, and the dialog is returned unsaved.
     */
    private Dialog add(String day, int from, int to) {
        click(editor.findViewById(R.id.add));
        Dialog dialog = fragmentDialog(editor, "timeScheduleDialog");
        click(dialog.findViewById(R.id.selectDay));
        pick(day);
        time(dialog, R.id.selectFrom, "fromPicker", from, 0);
        time(dialog, R.id.selectTo, "toPicker", to, 0);
        return dialog;
    }

    /** Saves under this name through the name dialog, which is given back. */
    private Dialog saveAs(String name) {
        click(editor.findViewById(R.id.controlBoxRight));
        // Taken as the latest dialog rather than by fragment tag.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ipName)).setText(name);
        click(dialog.findViewById(R.id.save));
        return dialog;
    }

    /**
     * Takes flat triples of start, end and temperature, one per slot in order. The slot count must
     * be the number of values divided by 3.
     */
    private static void assertDay(WeekSchedule.DaySchedule day, double... startEndTemperature) {
        assertEquals(day.name, startEndTemperature.length / 3, day.slots.size());
        for (int i = 0; i < day.slots.size(); i++) {
            WeekSchedule.TimeSlot slot = day.slots.get(i);
            assertArrayEquals(day.name + " slot " + i, new double[] {startEndTemperature[3 * i], startEndTemperature[3 * i + 1],
                    startEndTemperature[3 * i + 2]}, new double[] {slot.start, slot.end, slot.temperature}, 0.001);
        }
    }

    @Test
    public void slotsAddedInTheDialogAreSavedAndNamed() {
        open(null);
        Dialog dialog = add(text(R.string.temp_schedule_monday), 6, 8);
        assertEquals("06:00", ((TextView) dialog.findViewById(R.id.selectFromText)).getText().toString());
        // Saving before any temperature is chosen is refused with a toast, and the dialog stays
        // open for the next step.
        click(dialog.findViewById(R.id.save));
        assertEquals(text(R.string.temp_schedule_dialog_error_temp), toast());
        temperature(dialog, 16, 1);
        assertTrue(((TextView) dialog.findViewById(R.id.selectTempText)).getText().toString().startsWith("21"));
        click(dialog.findViewById(R.id.save));
        // Once a temperature is set, the same save closes the dialog.
        assertFalse(dialog.isShowing());

        // A slot from 22:00 to 02:00 runs past midnight. Its 13 taps give 18 degrees.
        dialog = add(text(R.string.temp_schedule_wednesday), 22, 2);
        temperature(dialog, 13, 0);
        click(dialog.findViewById(R.id.save));

        // Saving the editor starts the menu activity and passes the schedule back in the intent.
        click(editor.findViewById(R.id.save));
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityHeatScheduleMenu.class.getName(), back.getComponent().getClassName());
        WeekSchedule week = new WeekSchedule(((Schedule) back.getSerializableExtra("schedule")).data);
        // Monday gets 06:00 to 08:00 (360 to 480) at 21.5, with 5-degree gaps filling the rest of
        // the day.
        assertDay(week.days[0], 0, 360, 5, 360, 480, 21.5, 480, 1440, 5);
        // The overnight slot is split: Wednesday keeps 22:00 to midnight (1320 to 1440)...
        assertDay(week.days[2], 0, 1320, 5, 1320, 1440, 18);
        // ...and Thursday gets midnight to 02:00 (0 to 120).
        assertDay(week.days[3], 0, 120, 18, 120, 1440, 5);
        // A day that was never touched stays a single 5-degree slot.
        assertDay(week.days[1], 0, 1440, 5);

        // An empty name is refused with a toast, and the name dialog stays usable for a second
        // try.
        Dialog name = saveAs("");
        assertEquals(text(R.string.nameError), toast());
        ((EditText) name.findViewById(R.id.ipName)).setText("Bedroom");
        click(name.findViewById(R.id.save));
        assertEquals(text(R.string.dataSucessfullySaved), toast());
        // The row stored under the name holds the same Monday slots that were handed back.
        assertDay(new WeekSchedule(stored("Bedroom").data).days[0], 0, 360, 5, 360, 480, 21.5, 480, 1440, 5);
    }

    @Test
    public void savingAsTheSameNameAgainStoresTheChange() {
        open(null);
        Dialog dialog = add(text(R.string.temp_schedule_monday), 6, 8);
        temperature(dialog, 16, 0);
        click(dialog.findViewById(R.id.save));
        saveAs("X");
        dialog = add(text(R.string.temp_schedule_tuesday), 6, 8);
        temperature(dialog, 16, 0);
        click(dialog.findViewById(R.id.save));
        // Saving again under a name that is already stored still reports success and keeps the
        // newer data, here the Tuesday slot at 5 + 16 = 21 degrees.
        saveAs("X");
        assertEquals(text(R.string.dataSucessfullySaved), toast());
        assertDay(new WeekSchedule(stored("X").data).days[1], 0, 360, 5, 360, 480, 21, 480, 1440, 5);
    }

    @Test
    public void anOvernightSlotKeepsTheNextDaysSlots() {
        open(null);
        Dialog dialog = add(text(R.string.temp_schedule_sunday), 8, 12);
        temperature(dialog, 17, 0);
        click(dialog.findViewById(R.id.save));
        dialog = add(text(R.string.temp_schedule_saturday), 23, 0);
        // add left the end at 00:00, so 9 hour taps and 3 ten-minute taps set it to 09:30, which
        // is 570 minutes.
        time(dialog, R.id.selectTo, "toPicker", 9, 3);
        temperature(dialog, 13, 0);
        click(dialog.findViewById(R.id.save));
        // The Saturday slot from 23:00 to 09:30 (at 18 degrees) overwrites Sunday from 0 to 570,
        // including the first 90 minutes of the existing 480 to 720 slot. The rest of that slot is
        // kept from 570 to 720 at 22.
        assertDay(view().getTempSchedule().days[6], 0, 570, 18, 570, 720, 22, 720, 1440, 5);
    }

    @Test
    public void anEntryMovedToAnotherDayOvernightLeavesItsDay() throws Exception {
        WeekSchedule week = new WeekSchedule();
        // TimeSlot arguments: the third one equals end minus start in every call here, and index
        // -1 adds the slot.
        week.days[0].setSlot(new WeekSchedule.TimeSlot(1, 21.5, 120, 360, 480), -1);
        week.days[1].setSlot(new WeekSchedule.TimeSlot(1, 18, 120, 600, 720), -1);
        open(week);
        // A 1000 ms hold on Monday's second entry opens the edit dialog. The short press in
        // copyAndDeleteThroughTheWeekView selects the entry instead.
        press(view(), area(view(), "dayRectsByDay", 0, 1), 1000);
        Dialog dialog = fragmentDialog(editor, "scheduleEditDialog");
        click(dialog.findViewById(R.id.selectDay));
        pick(text(R.string.temp_schedule_tuesday));
        // The picker opens on the entry's 06:00, so 16 taps give 22:00 (1320).
        time(dialog, R.id.selectFrom, "fromPicker", 16, 0);
        click(dialog.findViewById(R.id.selectTo));
        Dialog to = fragmentDialog(editor, "toPicker");
        // Six taps down from the entry's 08:00 give 02:00, so the moved slot now crosses midnight.
        tap(to.findViewById(R.id.pickerHourBot), 6);
        click(to.findViewById(R.id.save));
        click(dialog.findViewById(R.id.save));
        // Lets the editor's pending work run before the schedule is read.
        idle(600);
        WeekSchedule edited = view().getTempSchedule();
        // Tuesday keeps its own 600 to 720 slot and gains the moved slot from 1320.
        assertDay(edited.days[1], 0, 600, 5, 600, 720, 18, 720, 1320, 5, 1320, 1440, 21.5);
        assertDay(edited.days[2], 0, 120, 21.5, 120, 1440, 5);
        // The moved slot leaves Monday completely, so every slot left there is a 5-degree gap.
        for (WeekSchedule.TimeSlot slot : edited.days[0].slots) {
            assertEquals(5, slot.temperature, 0);
        }
    }

    @Test
    public void openedWithoutAScheduleEditsANewOne() {
        // No "schedule" extra is given, so the editor must make its own.
        editor = Robolectric.buildActivity(ActivityHeatScheduleTime.class).setup().get();
        click(editor.findViewById(R.id.save));
        Schedule back = (Schedule) shadowOf(editor).getNextStartedActivity().getSerializableExtra("schedule");
        assertEquals(Schedule.DeviceType.RFTC, back.type);
        // The new schedule is RFTC and starts as one 5-degree slot per day.
        assertDay(new WeekSchedule(back.data).days[0], 0, 1440, 5);
    }

    @Test
    public void copyAndDeleteThroughTheWeekView() throws Exception {
        WeekSchedule week = new WeekSchedule();
        week.days[0].setSlot(new WeekSchedule.TimeSlot(1, 21.5, 120, 360, 480), -1);
        open(week);

        // A 0 ms press on an entry selects it, and the ViewFlipper shows its second child, the
        // copy controls.
        press(view(), area(view(), "dayRectsByDay", 0, 1), 0);
        assertEquals(1, ((ViewFlipper) editor.findViewById(R.id.AddAndSaveAndOk)).getDisplayedChild());
        press(view(), area(view(), "copyRects", 0, 1), 0);
        // After the Tuesday copy target is pressed, the copy button copies Monday's slots to
        // Tuesday.
        click(editor.findViewById(R.id.copy));
        // This object is read once and checked again after the delete below, so the later asserts
        // depend on it showing later edits.
        WeekSchedule edited = view().getTempSchedule();
        assertDay(edited.days[1], 0, 360, 5, 360, 480, 21.5, 480, 1440, 5);

        press(view(), area(view(), "dayRectsByDay", 1, 1), 1000);
        // Deleting the copied entry returns Tuesday to one gap and leaves Monday's original slot
        // alone.
        click(fragmentDialog(editor, "scheduleEditDialog").findViewById(R.id.delete));
        assertDay(edited.days[1], 0, 1440, 5);
        assertDay(edited.days[0], 0, 360, 5, 360, 480, 21.5, 480, 1440, 5);
    }

    @Test
    public void aSeventhTemperatureOnADayIsRefused() {
        WeekSchedule week = new WeekSchedule();
        for (int i = 0; i < 6; i++) {
            // Six slots of 60 minutes, each followed by a 60-minute gap, give Tuesday 6 set slots
            // and 7 gaps.
            week.days[1].setSlot(new WeekSchedule.TimeSlot(i + 1, 16 + i, 60, 60 + 120 * i, 120 + 120 * i), -1);
        }
        open(week);
        Dialog dialog = add(text(R.string.temp_schedule_tuesday), 20, 21);
        temperature(dialog, 20, 0);
        click(dialog.findViewById(R.id.save));
        // A seventh set temperature on the day is refused with a toast that names the limit of 6.
        assertEquals(text(R.string.maxIntervals, "6"), toast());
        assertTrue(dialog.isShowing());
        // The refused slot changes nothing: Tuesday still has 13 entries (6 slots and 7 gaps), and
        // no activity is started.
        assertEquals(13, view().getTempSchedule().days[1].slots.size());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
