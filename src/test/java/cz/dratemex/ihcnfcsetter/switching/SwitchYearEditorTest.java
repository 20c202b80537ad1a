/*
 * Drives the dated-switching editor ActivitySwitchScheduleYear under Robolectric. start() opens it
 * for a new SHT7 schedule on channel 0, and open() and add() fill its yearScheduleDialog through
 * the Ui helpers. saved() presses save, follows the intent it starts to ActivitySwitchScheduleMenu
 * and decodes the returned schedule data as a WeekSchedule. Each test calls start() first, because
 * the other helpers use the editor field it sets.
 */
package cz.dratemex.ihcnfcsetter.switching;

import static cz.dratemex.ihcnfcsetter.Ui.answer;
import static cz.dratemex.ihcnfcsetter.Ui.click;
import static cz.dratemex.ihcnfcsetter.Ui.date;
import static cz.dratemex.ihcnfcsetter.Ui.fragmentDialog;
import static cz.dratemex.ihcnfcsetter.Ui.pick;
import static cz.dratemex.ihcnfcsetter.Ui.text;
import static cz.dratemex.ihcnfcsetter.Ui.time;
import static cz.dratemex.ihcnfcsetter.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.model.TimeSlot;

@RunWith(RobolectricTestRunner.class)
public class SwitchYearEditorTest {

    private ActivitySwitchScheduleYear editor;

    /**
     * A negative position opens the dialog through the add button; any other position opens the
     * list row at that position. Either way the dialog fragment tagged yearScheduleDialog is
     * returned.
     */
    private Dialog open(int position) {
        ListView list = editor.findViewById(R.id.list);
        if (position < 0) {
            click(editor.findViewById(R.id.add));
        } else {
            list.performItemClick(null, position, 0);
        }
        return fragmentDialog(editor, "yearScheduleDialog");
    }

    /**
     * Month is 0-based, as Calendar.MONTH is: assertSwitching later expects the same value back,
     * e.g. 11 for December.
     */
    private void add(int year, int month, int day, int hour, int minute, String state) {
        Dialog dialog = open(-1);
        date(dialog, R.id.selectDate, year, month, day);
        time(dialog, R.id.selectTime, hour, minute);
        click(dialog.findViewById(R.id.selectChannelState));
        pick(state);
        click(dialog.findViewById(R.id.save));
    }

    /**
     * Decoded singles keep the channel in hour, always 0 here, and the state in minute.
     */
    private static void assertSwitching(TimeSlot single, int year, int month, int day, int hour, int minute, int state) {
        assertEquals(0, single.hour);
        assertEquals(state, single.minute);
        assertEquals(year, single.date.get(Calendar.YEAR));
        assertEquals(month, single.date.get(Calendar.MONTH));
        assertEquals(day, single.date.get(Calendar.DAY_OF_MONTH));
        assertEquals(hour, single.date.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, single.date.get(Calendar.MINUTE));
    }

    private void start() {
        // setup() runs the activity through create, start and resume before the test touches its
        // views.
        editor = Robolectric.buildActivity(ActivitySwitchScheduleYear.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySwitchScheduleYear.class)
                        .putExtra("schedule", new Schedule(Schedule.DeviceType.SHT7.getLabel())).putExtra("channel", 0)).setup().get();
    }

    private WeekSchedule saved() {
        click(editor.findViewById(R.id.save));
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivitySwitchScheduleMenu.class.getName(), back.getComponent().getClassName());
        // The data is decoded for channel 0, the channel the editor was started on.
        return new WeekSchedule(((Schedule) back.getSerializableExtra("schedule")).data, 0);
    }

    @Test
    public void datedSwitchingsAreAddedEditedDeletedAndSaved() {
        start();

        Dialog dialog = open(-1);
        // The year 1999 is refused at once with a yearError toast, and the same dialog then takes
        // a valid date.
        date(dialog, R.id.selectDate, 1999, 11, 31);
        assertEquals(text(R.string.yearError), toast());
        date(dialog, R.id.selectDate, 2031, 4, 12);
        time(dialog, R.id.selectTime, 6, 45);
        // Saving with no state chosen is refused with a toast and leaves the dialog open, so the
        // state is then picked and saved on the same dialog.
        click(dialog.findViewById(R.id.save));
        assertEquals(text(R.string.switch_schedule_dialog_error_state), toast());
        click(dialog.findViewById(R.id.selectChannelState));
        pick(text(R.string.on));
        click(dialog.findViewById(R.id.save));

        add(2032, 11, 24, 18, 5, text(R.string.off));
        add(2033, 0, 1, 0, 0, text(R.string.on));
        ListView list = editor.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());

        // Row 1 is the 2032 entry; its time becomes 19:30 and its state on.
        dialog = open(1);
        time(dialog, R.id.selectTime, 19, 30);
        click(dialog.findViewById(R.id.selectChannelState));
        pick(text(R.string.on));
        click(dialog.findViewById(R.id.save));

        // A long press on row 2, the 2033 entry, asks for confirmation, and answering yes deletes
        // it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        answer(true);
        assertEquals(2, list.getAdapter().getCount());

        // Both remaining entries are on (state 1) and come back in singleDatesOff, first the 2031
        // entry and then the edited 2032 one, while singleDatesOn stays empty.
        WeekSchedule decoded = saved();
        List<TimeSlot> singles = decoded.singleDatesOff;
        assertEquals(2, singles.size());
        assertTrue(decoded.singleDatesOn.isEmpty());
        assertSwitching(singles.get(0), 2031, 4, 12, 6, 45, 1);
        assertSwitching(singles.get(1), 2032, 11, 24, 19, 30, 1);
    }

    @Test
    public void leavingTheDialogWithoutSavingKeepsTheEntry() {
        start();
        add(2031, 4, 12, 5, 20, text(R.string.on));
        Dialog dialog = open(0);
        time(dialog, R.id.selectTime, 11, 11);
        // Cancelling drops the time edit, so row 0 keeps 5:20.
        dialog.cancel();
        ListView list = editor.findViewById(R.id.list);
        assertSwitching((TimeSlot) list.getAdapter().getItem(0), 2031, 4, 12, 5, 20, 1);
    }

    @Test
    public void theLastYearThatSevenBitsHoldIsTheLastAccepted() {
        start();
        Dialog dialog = open(-1);
        // A year is held in seven bits, 0 to 127 above 2000, so 2128 is refused while 2127 saves
        // and decodes unchanged.
        date(dialog, R.id.selectDate, 2128, 0, 1);
        assertEquals(text(R.string.yearError), toast());
        add(2127, 11, 31, 23, 59, text(R.string.on));
        assertSwitching(saved().singleDatesOff.get(0), 2127, 11, 31, 23, 59, 1);
    }
}
