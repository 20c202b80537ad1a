/*
 * Drives the switching schedule menu activity: naming and saving, opening the week and year
 * editors per channel, leaving with confirmation, and writing the schedule to an NFC tag. A tag is
 * delivered through the activity controller as a new intent after the write button is pressed. The
 * NDEF message left on the in-memory tag is then decoded back into a WeekSchedule.
 */
package cz.dratemex.ihcnfcsetter.switching;

import static cz.dratemex.ihcnfcsetter.Ui.answer;
import static cz.dratemex.ihcnfcsetter.Ui.click;
import static cz.dratemex.ihcnfcsetter.Ui.idle;
import static cz.dratemex.ihcnfcsetter.Ui.pick;
import static cz.dratemex.ihcnfcsetter.Ui.stored;
import static cz.dratemex.ihcnfcsetter.Ui.text;
import static cz.dratemex.ihcnfcsetter.Ui.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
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
public class SwitchMenuTest {

    /**
     * Kept so that writeTo can deliver NFC intents to the same activity instance.
     */
    private ActivityController<ActivitySwitchScheduleMenu> controller;

    private ActivitySwitchScheduleMenu open(Schedule schedule) {
        controller = Robolectric.buildActivity(ActivitySwitchScheduleMenu.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySwitchScheduleMenu.class).putExtra("schedule", schedule)).setup();
        return controller.get();
    }

    private void save(ActivitySwitchScheduleMenu menu, String name) {
        ((EditText) menu.findViewById(R.id.scheduleName)).setText(name);
        click(menu.findViewById(R.id.saveSchedule));
    }

    @Test
    public void nameSaveAndEditorsAndBack() {
        ActivitySwitchScheduleMenu menu = open(new Schedule(Schedule.DeviceType.SHT7.getLabel()));
        // An empty name gives the name error.
        save(menu, "");
        assertEquals(text(R.string.nameError), toast());

        Schedule other = new Schedule(Schedule.DeviceType.SHT7.getLabel());
        other.name = "Taken";
        ScheduleDao.insert(other);
        // A name already stored by another row gives the "name exists" toast.
        save(menu, "Taken");
        assertEquals(text(R.string.nameExists), toast());

        save(menu, "Porch");
        assertEquals(text(R.string.dataSucessfullySaved), toast());
        Schedule row = stored("Porch");
        assertEquals(Schedule.DeviceType.SHT7, row.type);
        // A new SHT7 schedule saved from the menu stores 512 bytes of data.
        assertEquals(512, row.data.length);
        save(menu, "Porch light");
        // Saving under a new name renames the same row (same scheduleId) instead of adding a
        // second one.
        assertEquals(row.scheduleId, stored("Porch light").scheduleId);
        assertFalse(ScheduleDao.existsByName("Porch"));

        click(menu.findViewById(R.id.weekSchedule));
        // Channels are chosen from a list, and the editor gets a zero-based index, so the second
        // channel is passed as 1.
        pick(text(R.string.channel2));
        Intent week = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivitySwitchScheduleTime.class.getName(), week.getComponent().getClassName());
        assertEquals(1, week.getIntExtra("channel", -1));

        click(menu.findViewById(R.id.yearSchedule));
        // The first channel is passed as 0 to the year editor.
        pick(text(R.string.channel1));
        Intent year = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivitySwitchScheduleYear.class.getName(), year.getComponent().getClassName());
        assertEquals(0, year.getIntExtra("channel", -1));

        menu.onBackPressed();
        // Refusing the leave prompt keeps the menu open, with no activity started.
        answer(false);
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        click(menu.findViewById(R.id.controlBoxLeft));
        answer(true);
        // Accepting the prompt opened from controlBoxLeft returns to ActivityMain.
        assertEquals(ActivityMain.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    private void writeTo(ActivitySwitchScheduleMenu menu, InMemoryNdefTag tag, String action) {
        // The write button must be pressed first. The tag then arrives as a new intent carrying it
        // in EXTRA_TAG.
        click(menu.findViewById(R.id.writeSchedule));
        controller.newIntent(new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag.discover()));
        // Gives the write time to finish before the toast and the tag are checked.
        idle(4000);
    }

    @Test
    public void writeStoresTheEncodedScheduleOnTheTag() {
        // Decodes channel 0 of a 526-byte zero array, then sets Monday on from 08:00 to 12:00 for
        // that channel.
        WeekSchedule week = new WeekSchedule(new byte[526], 0);
        WeekSchedule.TimeSlot on = new WeekSchedule.TimeSlot(1, 1, 240, 480, 720);
        on.state = 1;
        week.days[0].setSlot(on, -1);
        Schedule schedule = new Schedule(Schedule.DeviceType.SHT7.getLabel());
        schedule.data = week.encode();
        ActivitySwitchScheduleMenu menu = open(schedule);

        InMemoryNdefTag tag = TestTags.blank(true);
        writeTo(menu, tag, NfcAdapter.ACTION_TAG_DISCOVERED);
        assertEquals(text(R.string.dataSucessfullyStored), toast());
        // Record 0 carries the schedule bytes, and record 1 carries a text record.
        NdefRecord[] records = tag.message().getRecords();
        byte[] written = records[0].getPayload();
        assertEquals("application/octet-stream", records[0].toMimeType());
        // The full 526 bytes are written.
        assertEquals(526, written.length);
        byte[] crc = ByteUtils.crc16(written, 2);
        // The last two bytes, 524 and 525, must equal ByteUtils.crc16(written, 2).
        assertArrayEquals(crc, new byte[] {written[524], written[525]});
        // The text record starts with the device label, followed by CRLF.
        assertEquals("SHT-7\r\nACME", ByteUtils.decodeString(records[1].getPayload(), 2));
        WeekSchedule back = new WeekSchedule(written, 0);
        // Index 1 is the "on" slot because the 0 to 480 off gap comes first.
        assertEquals(480, back.days[0].slots.get(1).start);
        assertEquals(1, back.days[0].slots.get(1).state);

        InMemoryNdefTag readOnly = TestTags.blank(false);
        NdefMessage before = readOnly.message();
        // The tag from blank(false) refuses the write, this time delivered as NDEF_DISCOVERED.
        writeTo(menu, readOnly, NfcAdapter.ACTION_NDEF_DISCOVERED);
        assertEquals(text(R.string.errorDuringWrite), toast());
        // A failed write reports an error toast and leaves the tag's message as it was.
        assertEquals(before, readOnly.message());
    }
}
