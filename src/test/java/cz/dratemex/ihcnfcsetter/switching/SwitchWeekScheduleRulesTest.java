/*
 * Checks how WeekSchedule encodes to and decodes from its 526-byte image. A schedule is built for
 * one channel on a zeroed or earlier image, edited through DayPlan.setSlot/removeSlot or its
 * single-date lists, and written by encode(); a new WeekSchedule on that image reads it back. The
 * helpers pin single 5-byte records, the trailing CRC and each day's slot list, so the tests
 * assert both exact bytes and round trips. Edits on a bare DayPlan must keep the day's slots
 * gap-free from minute 0 to 1440.
 */
package cz.dratemex.ihcnfcsetter.switching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dratemex.ihcnfcsetter.common.ByteUtils;
import cz.dratemex.ihcnfcsetter.model.TimeSlot;

@RunWith(RobolectricTestRunner.class)
public class SwitchWeekScheduleRulesTest {

    /**
     * An on-slot from start to end minutes of the day. State 1 is what decoded on-slots carry,
     * while the gaps filled around them carry 0.
     */
    private static WeekSchedule.TimeSlot on(int start, int end) {
        WeekSchedule.TimeSlot slot = new WeekSchedule.TimeSlot(1, 1, end - start, start, end);
        slot.state = 1;
        return slot;
    }

    /**
     * The 5-byte record with the given 1-based number. Records start at offset 14, so record 1 is
     * bytes 14–18 and record 2 is bytes 19–23.
     */
    private static byte[] record(byte[] payload, int number) {
        return Arrays.copyOfRange(payload, 14 + 5 * (number - 1), 14 + 5 * number);
    }

    /**
     * Every encoded image is 526 bytes and ends with the two bytes ByteUtils.crc16(payload, 2)
     * gives, at indexes 524 and 525.
     */
    private static void assertCrc(byte[] payload) {
        assertEquals(526, payload.length);
        assertArrayEquals(ByteUtils.crc16(payload, 2), new byte[] {payload[524], payload[525]});
    }

    /**
     * Expected values come as start, end, state triples, one per slot in order, and the slot count
     * must match as well.
     */
    private static void assertDay(WeekSchedule.DayPlan day, int... startEndState) {
        assertEquals(startEndState.length / 3, day.slots.size());
        for (int i = 0; i < day.slots.size(); i++) {
            WeekSchedule.TimeSlot slot = day.slots.get(i);
            assertArrayEquals(day.dayName + " slot " + i, Arrays.copyOfRange(startEndState, 3 * i, 3 * i + 3),
                    new int[] {slot.start, slot.end, slot.state});
        }
    }

    @Test
    public void weeklyRecordsOfBothChannelsRoundTrip() {
        WeekSchedule first = new WeekSchedule(new byte[526], 0);
        // Index -1 adds the slot. A 450–1020 slot (7:30 to 17:00) on day 0 fills the first two
        // records with the bytes pinned below.
        first.days[0].setSlot(on(450, 1020), -1);
        byte[] payload = first.encode();
        assertArrayEquals(new byte[] {1, 0x02, 0x3A, 30, 0}, record(payload, 1));
        assertArrayEquals(new byte[] {2, 0x02, (byte) 0x88, 0, 0}, record(payload, 2));
        assertCrc(payload);

        // Each WeekSchedule gets its own copy of the image, so a later edit can't change the bytes
        // an earlier schedule read.
        WeekSchedule second = new WeekSchedule(payload.clone(), 1);
        second.days[2].setSlot(on(600, 660), -1);
        payload = second.encode();
        assertCrc(payload);

        // Each channel decodes only its own slot, with off slots filling the rest of that day; an
        // untouched day is one off slot 0–1440.
        WeekSchedule channel1 = new WeekSchedule(payload.clone(), 0);
        assertDay(channel1.days[0], 0, 450, 0, 450, 1020, 1, 1020, 1440, 0);
        assertDay(channel1.days[2], 0, 1440, 0);
        WeekSchedule channel2 = new WeekSchedule(payload.clone(), 1);
        assertDay(channel2.days[0], 0, 1440, 0);
        assertDay(channel2.days[2], 0, 600, 0, 600, 660, 1, 660, 1440, 0);
        assertEquals(1, channel2.days[2].slots.get(1).channel);
    }

    @Test
    public void anOvernightSlotIntoMondaySurvivesWhereTheWeekStartsOnSunday() {
        // The US default locale starts the Calendar week on Sunday. The 22:00–24:00 slot on day 6
        // and the 0:00–1:30 slot on day 0 must each come back unchanged on its own day.
        Locale.setDefault(Locale.US);
        WeekSchedule week = new WeekSchedule(new byte[526], 0);
        week.days[6].setSlot(on(1320, 1440), -1);
        week.days[0].setSlot(on(0, 90), -1);
        WeekSchedule back = new WeekSchedule(week.encode(), 0);
        assertDay(back.days[0], 0, 90, 1, 90, 1440, 0);
        assertDay(back.days[6], 0, 1320, 0, 1320, 1440, 1);
    }

    private static TimeSlot single(int channel, int state, int year, int month, int day, int hour, int minute) {
        // The channel goes into hour and the state into minute, which is how the decoded singles
        // are read back below. Month is 1-based here and is turned into Calendar's 0-based one;
        // seconds stay those of the current time.
        TimeSlot single = new TimeSlot();
        single.hour = channel;
        single.minute = state;
        single.date = Calendar.getInstance();
        single.date.set(year, month - 1, day, hour, minute);
        return single;
    }

    @Test
    public void singleDatesRoundTripWithTheMonthSplitOverTwoBytes() {
        WeekSchedule week = new WeekSchedule(new byte[526], 0);
        // An off-list entry (channel 0, state 1, 25 Dec 2031 6:30) and an on-list entry (channel
        // 1, state 0, 5 Mar 2024 23:59) fill records 1 and 2.
        week.singleDatesOff.add(single(0, 1, 2031, 12, 25, 6, 30));
        week.singleDatesOn.add(single(1, 0, 2024, 3, 5, 23, 59));
        byte[] payload = week.encode();
        assertArrayEquals(new byte[] {1, 0x3F, 0x32, (byte) 0x9E, (byte) 0x99}, record(payload, 1));
        assertArrayEquals(new byte[] {2, 0x31, (byte) 0xB9, 0x3B, 0x65}, record(payload, 2));
        assertCrc(payload);

        WeekSchedule back = new WeekSchedule(payload, 0);
        TimeSlot off = back.singleDatesOff.get(0);
        TimeSlot on = back.singleDatesOn.get(0);
        // Calendar months come back 0-based, so December is 11 and March is 2.
        assertArrayEquals(new int[] {0, 1, 2031, 11, 25, 6, 30}, new int[] {off.hour, off.minute,
                off.date.get(Calendar.YEAR), off.date.get(Calendar.MONTH), off.date.get(Calendar.DAY_OF_MONTH),
                off.date.get(Calendar.HOUR_OF_DAY), off.date.get(Calendar.MINUTE)});
        assertArrayEquals(new int[] {1, 0, 2024, 2, 5, 23, 59}, new int[] {on.hour, on.minute,
                on.date.get(Calendar.YEAR), on.date.get(Calendar.MONTH), on.date.get(Calendar.DAY_OF_MONTH),
                on.date.get(Calendar.HOUR_OF_DAY), on.date.get(Calendar.MINUTE)});
    }

    @Test
    public void dayPlanEditsKeepTheDayWhole() {
        // A new day plan is one off slot 0–1440, and every edit splits or merges slots so they
        // stay gap-free.
        WeekSchedule.DayPlan day = new WeekSchedule.DayPlan(3, 0);
        day.setSlot(on(480, 720), -1);
        assertDay(day, 0, 480, 0, 480, 720, 1, 720, 1440, 0);
        // Index 1 is the 480–720 on-slot, so this replaces it: the off gaps move to 0–600 and
        // 900–1440. A later slot that ends at 1440 leaves no off slot after it.
        day.setSlot(on(600, 900), 1);
        assertDay(day, 0, 600, 0, 600, 900, 1, 900, 1440, 0);
        day.setSlot(on(1200, 1440), -1);
        assertDay(day, 0, 600, 0, 600, 900, 1, 900, 1200, 0, 1200, 1440, 1);
        // Removing the 600–900 on-slot merges its off neighbours into 0–1200. Removing the
        // remaining on-slot then leaves the whole day off.
        day.removeSlot(1);
        assertDay(day, 0, 1200, 0, 1200, 1440, 1);
        day.removeSlot(1);
        assertDay(day, 0, 1440, 0);
    }

    @Test
    public void movingTheOuterEdgeOfTheFirstOrLastSlotKeepsItsState() {
        WeekSchedule.DayPlan day = new WeekSchedule.DayPlan(0, 0);
        day.setSlot(on(0, 360), -1);
        // Index 0 is the on-slot 0–360. Moving its start to 60 keeps it on and makes 0–60 a new
        // off slot.
        day.setSlot(on(60, 360), 0);
        assertDay(day, 0, 60, 0, 60, 360, 1, 360, 1440, 0);
        day.setSlot(on(1200, 1440), -1);
        // Index 3 is the 1200–1440 on-slot. Pulling its end back to 1380 keeps it on and adds an
        // off slot 1380–1440.
        day.setSlot(on(1200, 1380), 3);
        assertDay(day, 0, 60, 0, 60, 360, 1, 360, 1200, 0, 1200, 1380, 1, 1380, 1440, 0);
    }
}
