/*
 * Tests WeekSchedule's slot rules and its byte encoding without any UI, along with the ByteUtils
 * helpers the encoding uses. Slots added to a DaySchedule always tile the whole day from 0 to 1440
 * minutes, with uncovered time read as 5-degree gaps. encode gives a 225-byte payload made of one
 * leading byte and seven 32-byte day blocks, each ending in a checksum. Decoding that payload
 * gives back the same tiling.
 */
package cz.dratemex.ihcnfcsetter.heating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.dratemex.ihcnfcsetter.common.ByteUtils;

@RunWith(RobolectricTestRunner.class)
public class HeatWeekScheduleRulesTest {

    /**
     * Each triple is start, end and temperature for one slot in order, compared within 0.001.
     */
    private static void assertDay(WeekSchedule.DaySchedule day, double... startEndTemperature) {
        assertEquals(day.name, startEndTemperature.length / 3, day.slots.size());
        for (int i = 0; i < day.slots.size(); i++) {
            WeekSchedule.TimeSlot slot = day.slots.get(i);
            assertArrayEquals(day.name + " slot " + i, Arrays.copyOfRange(startEndTemperature, 3 * i, 3 * i + 3),
                    new double[] {slot.start, slot.end, slot.temperature}, 0.001);
        }
    }

    @Test
    public void encodeThenDecodeRoundTrips() {
        WeekSchedule week = new WeekSchedule();
        week.days[0].setSlot(new WeekSchedule.TimeSlot(1, 21.5, 120, 360, 480), -1);
        week.days[0].setSlot(new WeekSchedule.TimeSlot(2, 19, 300, 1020, 1320), -1);
        week.days[6].setSlot(new WeekSchedule.TimeSlot(1, 23, 60, 0, 60), -1);
        byte[] payload = week.encode();
        // 225 = 1 + 7 × 32. The Monday block is bytes 1 to 32, and Tuesday is bytes 33 to 64.
        assertEquals(225, payload.length);
        byte[] monday = Arrays.copyOfRange(payload, 1, 33);
        assertArrayEquals(new byte[] {102, (byte) 132, 38, 36, 48, 43, (byte) 0xFF}, Arrays.copyOfRange(monday, 0, 7));
        assertEquals(10, monday[30]);
        // The last byte of each day block is ByteUtils.sumComplement of that block.
        assertEquals(ByteUtils.sumComplement(monday), monday[31]);
        byte[] tuesday = Arrays.copyOfRange(payload, 33, 65);
        // The test expects a day with no set slots to start its block with 0xFF.
        assertEquals((byte) 0xFF, tuesday[0]);
        assertEquals(ByteUtils.sumComplement(tuesday), tuesday[31]);

        WeekSchedule back = new WeekSchedule(payload);
        // Decoding restores the gaps: Monday has its two set slots and three 5-degree gaps.
        assertDay(back.days[0], 0, 360, 5, 360, 480, 21.5, 480, 1020, 5, 1020, 1320, 19, 1320, 1440, 5);
        assertDay(back.days[1], 0, 1440, 5);
        assertDay(back.days[6], 0, 60, 23, 60, 1440, 5);
    }

    @Test
    public void allTenTripletsOfADayDecode() {
        WeekSchedule week = new WeekSchedule();
        for (int i = 0; i < 8; i++) {
            // Eight slots of 60 minutes, 120 minutes apart, ending at 960.
            week.days[2].setSlot(new WeekSchedule.TimeSlot(i + 1, 16 + i, 60, 60 + 120 * i, 120 + 120 * i), -1);
        }
        WeekSchedule.DaySchedule back = new WeekSchedule(week.encode()).days[2];
        // 8 set slots plus 9 gaps (before, between and after them) give 17 entries, and all of
        // them must round-trip.
        assertEquals(17, back.slots.size());
        for (int i = 0; i < 17; i++) {
            WeekSchedule.TimeSlot sent = week.days[2].slots.get(i), read = back.slots.get(i);
            assertArrayEquals(new double[] {sent.start, sent.end, sent.temperature}, new double[] {read.start, read.end, read.temperature}, 0.001);
        }
    }

    @Test
    public void encodingLeavesTheDaysSlotsAsTheyAre() {
        WeekSchedule week = new WeekSchedule();
        week.days[0].setSlot(new WeekSchedule.TimeSlot(1, 21, 150, 360, 510), -1);
        week.days[0].setSlot(new WeekSchedule.TimeSlot(2, 21, 60, 720, 780), -1);
        week.encode();
        // Two separate slots of the same temperature, 21, stay separate after encode, with the 510
        // to 720 gap between them kept.
        assertDay(week.days[0], 0, 360, 5, 360, 510, 21, 510, 720, 5, 720, 780, 21, 780, 1440, 5);
    }

    @Test
    public void blankPayloadsGiveOneDefaultSlotADay() {
        byte[] ones = new byte[225];
        Arrays.fill(ones, (byte) 0xFF);
        // Both an all-zero payload and an all-0xFF payload decode to the default week.
        for (byte[] blank : new byte[][] {new byte[225], ones}) {
            WeekSchedule week = new WeekSchedule(blank);
            for (WeekSchedule.DaySchedule day : week.days) {
                assertDay(day, 0, 1440, 5);
            }
        }
    }

    @Test
    public void daySlotEditsKeepTheDayWhole() {
        WeekSchedule.DaySchedule day = new WeekSchedule.DaySchedule(2);
        day.setSlot(new WeekSchedule.TimeSlot(1, 22, 240, 420, 660), -1);
        assertDay(day, 0, 420, 5, 420, 660, 22, 660, 1440, 5);
        // Index 1 replaces the existing slot. The gaps on both sides shrink to meet the new 360 to
        // 900 range.
        day.setSlot(new WeekSchedule.TimeSlot(1, 20, 300, 360, 900), 1);
        assertDay(day, 0, 360, 5, 360, 900, 20, 900, 1440, 5);
        // A slot that runs to 1440 splits the trailing gap, and no gap is left after it.
        day.setSlot(new WeekSchedule.TimeSlot(3, 24, 440, 1000, 1440), -1);
        assertDay(day, 0, 360, 5, 360, 900, 20, 900, 1000, 5, 1000, 1440, 24);
        // Clearing a slot merges it with the gaps around it, giving 0 to 1000 at 5.
        day.clearSlot(1);
        assertDay(day, 0, 1000, 5, 1000, 1440, 24);
        // Index 1 is now the 24-degree slot, so the day goes back to a single gap.
        day.clearSlot(1);
        assertDay(day, 0, 1440, 5);
    }

    @Test
    public void movingTheOuterEdgeOfTheFirstOrLastSlotKeepsItsTemperature() {
        WeekSchedule.DaySchedule day = new WeekSchedule.DaySchedule(0);
        day.setSlot(new WeekSchedule.TimeSlot(1, 21, 360, 0, 360), -1);
        // Moving the first slot's start from 0 to 60 opens a new 0 to 60 gap, and the slot keeps
        // 21.
        day.setSlot(new WeekSchedule.TimeSlot(1, 21, 300, 60, 360), 0);
        assertDay(day, 0, 60, 5, 60, 360, 21, 360, 1440, 5);
        day.setSlot(new WeekSchedule.TimeSlot(1, 23, 240, 1200, 1440), -1);
        // Index 3 is the last slot. Pulling its end back to 1380 adds a 1380 to 1440 gap, and the
        // slot keeps 23.
        day.setSlot(new WeekSchedule.TimeSlot(1, 23, 180, 1200, 1380), 3);
        assertDay(day, 0, 60, 5, 60, 360, 21, 360, 1200, 5, 1200, 1380, 23, 1380, 1440, 5);
    }

    @Test
    public void byteUtilsOnKnownValues() {
        assertArrayEquals(new byte[] {0x1E, (byte) 0xEB}, ByteUtils.crc16(new byte[] {1, 2, 3}, 0));
        assertArrayEquals(new byte[] {0x37, 0x48}, ByteUtils.crc16("123456789".getBytes(), 0));
        assertArrayEquals(new byte[] {0x04, 0x49}, ByteUtils.crc16(new byte[] {(byte) 0xFF, (byte) 0x80, 0, 0x7F, 1, 2}, 2));

        byte[] block = new byte[32];
        for (int i = 0; i < 32; i++) {
            block[i] = (byte) (i + 1);
        }
        // Matches 255 minus the low byte of the sum of the first 31 bytes: 1 + ... + 31 = 496, 496
        // mod 256 = 240, and 255 − 240 = 15.
        assertEquals(15, ByteUtils.sumComplement(block));
        Arrays.fill(block, (byte) 0xFF);
        // With all bytes 0xFF: 31 × 255 = 7905, 7905 mod 256 = 225, and 255 − 225 = 30.
        assertEquals(30, ByteUtils.sumComplement(block));

        // The text follows a first byte of 2 and two language letters. A payload that ends after
        // those letters gives an empty string.
        assertEquals("hi", ByteUtils.decodeString(new byte[] {2, 'e', 'n', 'h', 'i'}, 2));
        assertEquals("", ByteUtils.decodeString(new byte[] {2, 'e'}, 2));
    }
}
