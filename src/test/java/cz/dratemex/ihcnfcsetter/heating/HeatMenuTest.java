/*
 * Tests ActivityHeatScheduleMenu opened with an RFTC schedule extra: naming and saving through
 * ScheduleDao, opening the week editor, leaving for the main screen after a confirm, and writing
 * the schedule to a tag. The write test then reads that tag through ActivityMain's reader mode,
 * tying the write path to the read path. The Ui helpers idle the looper after each action, so
 * toasts and started activities are in place when asserted.
 */
package cz.dratemex.ihcnfcsetter.heating;

import static cz.dratemex.ihcnfcsetter.Ui.answer;
import static cz.dratemex.ihcnfcsetter.Ui.click;
import static cz.dratemex.ihcnfcsetter.Ui.idle;
import static cz.dratemex.ihcnfcsetter.Ui.stored;
import static cz.dratemex.ihcnfcsetter.Ui.text;
import static cz.dratemex.ihcnfcsetter.Ui.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.TestTags;
import cz.dratemex.ihcnfcsetter.activity.ActivityMain;
import cz.dratemex.ihcnfcsetter.common.ByteUtils;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.provider.ScheduleDao;
import nfc.InMemoryNdefTag;

@RunWith(RobolectricTestRunner.class)
public class HeatMenuTest {

    private ActivityController<ActivityHeatScheduleMenu> controller;

    /**
     * The schedule goes in as the schedule extra, and the controller is kept so tag intents can
     * reach this instance.
     */
    private ActivityHeatScheduleMenu open(Schedule schedule) {
        controller = Robolectric.buildActivity(ActivityHeatScheduleMenu.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityHeatScheduleMenu.class).putExtra("schedule", schedule)).setup();
        return controller.get();
    }

    private void save(ActivityHeatScheduleMenu menu, String name) {
        ((EditText) menu.findViewById(R.id.scheduleName)).setText(name);
        click(menu.findViewById(R.id.saveSchedule));
    }

    @Test
    public void nameSaveWeekEditorAndBack() {
        ActivityHeatScheduleMenu menu = open(new Schedule(Schedule.DeviceType.RFTC.getLabel()));
        // The year row is hidden for this RFTC schedule.
        assertEquals(View.GONE, menu.findViewById(R.id.yearSchedule).getVisibility());
        save(menu, "");
        assertEquals(text(R.string.nameError), toast());
        Schedule other = new Schedule(Schedule.DeviceType.RFTC.getLabel());
        other.name = "Taken";
        ScheduleDao.insert(other);
        // A name already stored by another schedule is refused with nameExists.
        save(menu, "Taken");
        assertEquals(text(R.string.nameExists), toast());

        save(menu, "Living room");
        assertEquals(text(R.string.dataSucessfullySaved), toast());
        Schedule row = stored("Living room");
        assertEquals(Schedule.DeviceType.RFTC, row.type);
        assertEquals(225, row.data.length);
        // Saving again under a new name updates the same row, same scheduleId, and the old name is
        // gone, so it renames rather than copies.
        save(menu, "Lounge");
        assertEquals(row.scheduleId, stored("Lounge").scheduleId);
        assertFalse(ScheduleDao.existsByName("Living room"));

        click(menu.findViewById(R.id.weekSchedule));
        Intent week = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityHeatScheduleTime.class.getName(), week.getComponent().getClassName());
        // The week editor receives the schedule under its current name.
        assertEquals("Lounge", ((Schedule) week.getSerializableExtra("schedule")).name);

        click(menu.findViewById(R.id.controlBoxLeft));
        // The left control box asks first; yes returns to ActivityMain.
        answer(true);
        assertEquals(ActivityMain.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    private void writeTo(ActivityHeatScheduleMenu menu, InMemoryNdefTag tag, String action) {
        // The write button is pressed before the tag intent arrives, then 1100 ms of looper time
        // passes for the screen to respond.
        click(menu.findViewById(R.id.writeSchedule));
        controller.newIntent(new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag.discover()));
        idle(1100);
    }

    @Test
    public void writtenTagHoldsTheScheduleAndReadsBackOnTheMainScreen() {
        // NFC is declared and switched on so the main screen used later can read the tag.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        WeekSchedule week = new WeekSchedule();
        week.days[0].setSlot(new WeekSchedule.TimeSlot(1, 21.5, 120, 360, 480), -1);
        Schedule schedule = new Schedule(Schedule.DeviceType.RFTC.getLabel());
        // encode gives the bytes that the tag's first record must then hold verbatim.
        schedule.data = week.encode();
        ActivityHeatScheduleMenu menu = open(schedule);

        InMemoryNdefTag tag = TestTags.blank(true);
        writeTo(menu, tag, NfcAdapter.ACTION_TAG_DISCOVERED);
        idle(3000);
        assertEquals(text(R.string.dataSucessfullyStored), toast());
        NdefRecord[] records = tag.message().getRecords();
        // The first record carries the schedule bytes and the second the device text that marks an
        // RFTC tag.
        assertArrayEquals(schedule.data, records[0].getPayload());
        assertEquals("RFTC 100\r\nEXAMPLE CO", ByteUtils.decodeString(records[1].getPayload(), 2));

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle(600);
        click(main.findViewById(R.id.loadNfcDevice));
        // The tag is dispatched on the test thread here, and the main screen must open the heating
        // menu with the same data.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).dispatchTagDiscovered(tag.discover());
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHeatScheduleMenu.class.getName(), read.getComponent().getClassName());
        assertArrayEquals(schedule.data, ((Schedule) read.getSerializableExtra("schedule")).data);

        InMemoryNdefTag readOnly = TestTags.blank(false);
        NdefMessage before = readOnly.message();
        // A read-only tag gives errorDuringWrite right away and again after 3 s, and its message
        // compares equal to the one captured before.
        writeTo(menu, readOnly, NfcAdapter.ACTION_NDEF_DISCOVERED);
        assertEquals(text(R.string.errorDuringWrite), toast());
        idle(3000);
        assertEquals(text(R.string.errorDuringWrite), toast());
        assertEquals(before, readOnly.message());
    }
}
