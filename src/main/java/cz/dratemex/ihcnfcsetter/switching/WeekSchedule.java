package cz.dratemex.ihcnfcsetter.switching;

import android.util.Log;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.common.ByteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the day plans of both output channels plus single-date switch records, and converts them
 * to and from a 526-byte payload: 14 header bytes, 5-byte records from offset 14, and a CRC in the
 * last two bytes. Bit indices follow byteToBits, where index 0 is the highest bit and 7 the
 * lowest. Byte 0 of a record is its number, and zero means unused. Byte 1 is either a weekly day
 * mask with the lowest bit clear (Monday 0x02 up to Sunday 0x80), or, with that bit set, the year
 * minus 2000 in the upper seven bits. Byte 2 holds the hour in its upper five bits, the state in
 * bit 1 and the channel flag in bit 0. Byte 3 holds the minute in its lower six bits; for single
 * dates its top bit is bit 3 of the month. Byte 4 of a single date holds the month's low three
 * bits on top and the day of month in the low five.
 */
public class WeekSchedule implements Serializable {

    /**
     * A day's switching plan for one channel. The editing methods expect slots in time order
     * covering 0 to 1440 minutes. After each edit, normalize merges adjacent slots with the same
     * index or group and drops empty ones.
     */
    public static class DayPlan implements Serializable {

        public String dayName; // English day name, e.g. "monday"
        public ArrayList<TimeSlot> slots;
        public int channel = 0; // output channel (0 or 1)

        public DayPlan() {
        }

        /**
         * Days outside 0 to 6 are named Monday. The plan starts as one OFF slot over the whole
         * day.
         */
        public DayPlan(int dayOfWeek, int channel) {
            switch (dayOfWeek) {
                case 0: dayName = "monday"; break;
                case 1: dayName = "tuesday"; break;
                case 2: dayName = "wednesday"; break;
                case 3: dayName = "thursday"; break;
                case 4: dayName = "friday"; break;
                case 5: dayName = "saturday"; break;
                case 6: dayName = "sunday"; break;
                default: dayName = "monday"; break;
            }
            this.channel = channel;
            slots = new ArrayList<>();
            // Arguments are index 0, group 0, length 1440, start 0 and end 1440.
            TimeSlot newSlot = new TimeSlot(0, 0, 1440, 0, 1440);
            newSlot.channel = channel;
            newSlot.state = 0;  //Always start with OFF
            slots.add(newSlot);
        }

        public DayPlan(String dayName, int channel) {
            this.dayName = dayName;
            this.channel = channel;
            slots = new ArrayList<>();
            TimeSlot newSlot = new TimeSlot(0, 0, 1440, 0, 1440);
            newSlot.channel = channel;
            newSlot.state = 0;  //Always start with OFF
            slots.add(newSlot);
        }

        /**
         * Inserts a new time slot into the schedule.
         *
         * <p>Every slot ending after the new slot's start is trimmed to end at that start.
         * The first slot that also ends after the new slot's end is split: its tail
         * {@code [newSlot.end, oldEnd]} is inserted again right after the new slot.
         * The list is normalized afterwards.
         *
         * @param newSlot the new slot to insert
         * @return the result of {@link #normalize(int)} called with {@code -1}
         */
        private int insertSlot(TimeSlot newSlot) {
            newSlot.channel = channel;
            TimeSlot saveForLater = null;
            boolean hasPriorOverlap = false;
            // If no slot ends after newSlot.start, index stays Integer.MAX_VALUE and the add below
            // throws IndexOutOfBoundsException. A plan ending at 1440 meets this for any start
            // below 1440.
            int index = Integer.MAX_VALUE;
            int indexLater = 0;
            int oldIndex = -1;
            boolean scanningForOverlap = true;
            // Trim every slot overlapping the start of the new slot; split the first one
            // that reaches past its end.
            Iterator<TimeSlot> iterator = slots.iterator();
            while (scanningForOverlap && iterator.hasNext()) {
                oldIndex++;
                TimeSlot elem = iterator.next();
                if (elem.end > newSlot.start) {
                    // This is recomputed for each overlapping slot, so the new slot lands right
                    // after the last slot trimmed or the one split.
                    index = oldIndex + 1;
                    if (elem.end > newSlot.end) {
                        // split original to cut off hidden portion.
                        hasPriorOverlap = true;
                        indexLater = index + 1; // new slot is inserted before saved slot
                        // Save copy for later addition
                        saveForLater = new TimeSlot();
                        saveForLater.start = newSlot.end;
                        saveForLater.end = elem.end;
                        saveForLater.index = slots.size() + 1;
                        saveForLater.group = elem.group;
                        saveForLater.channel = channel;
                        saveForLater.state = elem.state;
                        // Always true here, since the no-arg constructor leaves length at 0.
                        // Example: splitting at 600 a slot that ends at 1440 gives length 840.
                        if (saveForLater.length == 0) saveForLater.length = saveForLater.end - saveForLater.start;
                        // Cut off hidden portion
                        elem.end = newSlot.start;
                        if (elem.length != elem.end - elem.start) elem.length = elem.end - elem.start;
                        scanningForOverlap = false; // terminate loop
                    } else {
                        // original ends before new one -> no split, just trim down
                        elem.end = newSlot.start;
                        // A slot starting after the new start lies wholly inside it; giving it
                        // zero length lets normalize remove it.
                        if (elem.start > newSlot.start) elem.start = elem.end;
                    }
                }
            }
            slots.add(index, newSlot);
            if (hasPriorOverlap) slots.add(indexLater, saveForLater);
            return normalize(-1);
        }

        /**
         * Replaces the slot at {@code index} with the times and values of {@code slot}.
         *
         * <p>If the start changes, the previous non-empty slot is made to end at the new
         * start (or a fill slot {@code [0, slot.start]} is added at the beginning). If the
         * end changes, the next non-empty slot is made to start at the new end (or a fill
         * slot {@code [slot.end, 1440]} is appended). Slots lying inside the new range are
         * collapsed, the list is normalized and the boundaries are propagated backward and
         * forward from the updated slot before a final normalization.
         *
         * @param slot  the slot holding the new values
         * @param index the index of the slot being replaced
         * @return the index of the slot after normalisation
         */
        private int updateSlot(TimeSlot slot, int index) {
            TimeSlot tempElement;
            // existingSlot is held by reference, so it stays the right object when a fill slot is
            // inserted in front and index moves.
            TimeSlot existingSlot = slots.get(index);
            // if the start changes, move the end of the previous slot
            // (create one at the beginning if there is none)
            if (existingSlot.start != slot.start) {
                // For index 0 this returns null and a fill slot [0, slot.start] is added at the
                // front. If every earlier slot is empty, the earliest of them gets the new end
                // instead.
                tempElement = prevNonEmpty(index - 1);
                if (tempElement != null) tempElement.end = slot.start;
                else {
                    tempElement = new TimeSlot();
                    // Any index but the updated slot's, so normalize does not merge the two.
                    tempElement.index = slot.index + 1;
                    tempElement.group = 0;
                    tempElement.channel = channel;
                    tempElement.state = 0;
                    tempElement.start = 0;
                    tempElement.end = slot.start;
                    slots.add(0, tempElement);
                    // The inserted fill slot shifts the updated slot one place down.
                    index += 1;
                }
            }
            // if the end changes, move the start of the next slot
            // (create one at the end if there is none)
            if (existingSlot.end != slot.end) {
                // This uses the index after any front insertion. Past the end it returns null, and
                // a fill slot [slot.end, 1440] is appended.
                tempElement = nextNonEmpty(index + 1);
                if (tempElement != null) tempElement.start = slot.end;
                else {
                    tempElement = new TimeSlot();
                    tempElement.index = slot.index + 1;
                    tempElement.group = 0;
                    tempElement.channel = channel;
                    tempElement.state = 0;
                    tempElement.start = slot.end;
                    tempElement.end = 1440;
                    slots.add(slots.size(), tempElement);
                }
            }
            existingSlot.start = slot.start;
            existingSlot.end = slot.end;
            existingSlot.index = slot.index;
            existingSlot.group = slot.group;
            existingSlot.channel = channel;
            existingSlot.state = slot.state;
            // slots lying completely inside the changed one are collapsed
            for (TimeSlot elem : slots) {
                // The strict comparisons leave alone slots that share a boundary with the new
                // range, and the updated slot itself.
                if (elem.start > slot.start && elem.end < slot.end) {
                    elem.start = elem.end; // Collapse to zero length
                }
            }
            // If slot.start is not below slot.end, removeEmpty drops the updated slot and the
            // returned index points before it. When it was first that index is -1, on which
            // slots.get in propagate throws.
            int newIndex = normalize(index);
            // The backward pass must see the saved times from the normalize just done. The final
            // normalize drops slots collapsed by propagation and commits the new times.
            propagate(true, newIndex);
            propagate(false, newIndex);
            return normalize(newIndex);
        }

        /**
         * Returns the first non-empty slot at or after {@code index}.
         *
         * <p>A slot is considered <em>empty</em> when {@code slot.start == slot.end}.
         * If all remaining slots are empty, the last one examined is returned;
         * {@code null} is returned only if {@code index} is past the end of the list.
         *
         * @param index starting iteration index (inclusive)
         * @return the first slot with {@code start != end}, the last examined slot, or {@code null}
         */
        private TimeSlot nextNonEmpty(int index) {
            TimeSlot returnSlot = null;
            int size = slots.size();
            while (index < size) {
                returnSlot = slots.get(index);
                if (returnSlot.start != returnSlot.end) break;
                index++;
            }
            return returnSlot;
        }

        /**
         * Returns the first non-empty slot at or before {@code index},
         * iterating <em>backwards</em> from {@code index} to 0.
         *
         * <p>Counterpart to {@link #nextNonEmpty(int)}: if all examined slots are empty,
         * the last one examined is returned; {@code null} is returned only if
         * {@code index} is negative.
         *
         * @param index starting iteration index (inclusive)
         * @return the first slot with {@code start != end} searching backward,
         *         the last examined slot, or {@code null}
         */
        private TimeSlot prevNonEmpty(int index) {
            TimeSlot returnSlot = null;
            while (index >= 0) {
                returnSlot = slots.get(index);
                if (returnSlot.start != returnSlot.end) break;
                index--;
            }
            return returnSlot;
        }

        /**
         * Removes all slots with {@code start >= end} and adjusts {@code oldIndex}
         * for every removal at or before it.
         *
         * @param oldIndex caller's slot index
         * @return the adjusted {@code oldIndex}
         */
        private int removeEmpty(int oldIndex) {
            TimeSlot tempElem;
            // Walking backwards keeps the indices still to be visited valid after a removal. If
            // oldIndex itself is removed it moves to the previous slot, or to -1 for the first; -1
            // stays -1.
            for (int i = slots.size() - 1; i >= 0; i--) {
                tempElem = slots.get(i);
                if (tempElem.start >= tempElem.end) { // we have empty time
                    slots.remove(i);
                    if (oldIndex >= i) oldIndex--;
                }
            }
            return oldIndex;
        }

        /**
         * Merges each pair of adjacent slots with the same {@code index} or the same
         * {@code group}: the earlier slot is extended to the later slot's end and the
         * later slot is removed. {@code oldIndex} is adjusted for every removal at or
         * before it.
         *
         * @param oldIndex caller's position marker
         * @return the adjusted {@code oldIndex} after all merges
         */
        private int mergeAdjacent(int oldIndex) {
            TimeSlot lastSlot;
            TimeSlot beforeLast;
            // Walking backwards lets a run of equal neighbours fold into its first slot in one
            // pass; for example, three slots with group 1 become one. group is a double compared
            // with ==.
            for (int i = slots.size() - 1; i >= 1; i--) {
                lastSlot = slots.get(i);
                beforeLast = slots.get(i - 1);
                if (lastSlot.index == beforeLast.index || lastSlot.group == beforeLast.group) {
                    // If the earlier slot's range is inverted, its start is pulled to its end
                    // before it is extended.
                    if (beforeLast.start > beforeLast.end) beforeLast.start = beforeLast.end;
                    beforeLast.end = lastSlot.end;
                    slots.remove(lastSlot);
                    if (oldIndex >= i) oldIndex--;
                }
            }
            return oldIndex;
        }

        /**
         * Merges adjacent slots, removes empty ones, merges again and saves the
         * resulting start and end times.
         *
         * @param oldIndex index into the list, adjusted as slots are removed or merged
         * @return the adjusted index
         */
        public int normalize(int oldIndex) {
            // The second merge joins neighbours that only became adjacent when an empty slot
            // between them was removed.
            oldIndex = mergeAdjacent(oldIndex);
            oldIndex = removeEmpty(oldIndex);
            oldIndex = mergeAdjacent(oldIndex);
            // This snapshot is the baseline propagate compares against.
            commit();
            return oldIndex;
        }

        /**
         * Inserts a new slot or replaces an existing one.
         *
         * @param newSlot New slot to insert or replace existing slot.
         * @param oldSlot Index of existing slot to be updated, or -1 if new slot is to be added.
         * @return Index of the slot after normalisation (which could have modified the index).
         */
        public int setSlot(TimeSlot newSlot, int oldSlot) {
            if (oldSlot == -1) {
                return insertSlot(newSlot);
            } else {
                return updateSlot(newSlot, oldSlot);
            }
        }

        /**
         * Removes one time slot by giving it the index, group and state of its
         * neighbour (the next slot, or the previous one for the last slot) and
         * normalizing, so the two are merged.
         *
         * @param slot the index of the slot to remove
         * @return the result of {@link #normalize(int)} called with {@code -1},
         *         or {@code -1} if it is the only slot
         */
        public int removeSlot(Integer slot) {
            // A plan with a single slot is left as is.
            if (slot == 0 && slots.size() == 1) return -1;
            TimeSlot element = slots.get(slot);
            // The last slot takes its values from the one before it; any other slot takes them
            // from the next one. Matching index and group makes normalize merge the two, and the
            // merged slot keeps the neighbour's state.
            if (slot < 0 || slot >= slots.size() - 1) slot--;
            else slot++;
            element.index = slots.get(slot).index;
            element.group = slots.get(slot).group;
            element.channel = channel;
            element.state = slots.get(slot).state;
            return normalize(-1);
        }

        /**
         * Rebuild start/end timestamps across all slots from their lengths.
         */
        public void recalculate() {
            // Example: lengths 360 and 1080 give [0, 360] and [360, 1440]. The saved times are
            // overwritten too.
            int time = 0;
            for (TimeSlot slot : slots) {
                slot.savedStart = time;
                slot.start = time;
                slot.end = slot.savedEnd = time + slot.length;
                time = slot.end;
            }
        }

        /**
         * Moves slot boundaries step by step from the fixed slot, backward to the
         * start of the list or forward to its end, so that the neighbouring
         * non-empty slots close up against it.
         */
        public void propagate(boolean backward, int fixed) {
            // A backward pass snaps each earlier non-empty slot's end to the start of the slot
            // after it. A forward pass snaps each later non-empty slot's start to the end of the
            // slot before it. Clamping keeps any slot from inverting. fixed must be a valid index.
            // normalize has just committed, so savedEnd and savedStart hold the times before this
            // pass. An empty anchor is therefore passed over unless this pass has already moved
            // the edge beyond its saved time.
            TimeSlot fixedSlot = slots.get(fixed);
            if (backward) {
                for (int anchor = fixed; anchor >= 1; anchor--) {
                    TimeSlot anchorSlot = slots.get(anchor);
                    // anchor is at least 1, so the search starts at 0 or above and never returns
                    // null.
                    TimeSlot edgeSlot = prevNonEmpty(anchor - 1);
                    if (anchorSlot.end == anchorSlot.start) {
                        // empty anchor: only move on while the edge reaches past its saved end
                        if (edgeSlot.end <= edgeSlot.savedEnd) continue;
                        anchorSlot.end = fixedSlot.start;
                    }
                    edgeSlot.end = anchorSlot.start;
                    // clamp to make slot range sane
                    if (edgeSlot.end < edgeSlot.start) edgeSlot.end = edgeSlot.start;
                }
            } else {
                int size = slots.size();
                int anchor = fixed;
                while (anchor < size - 1) {
                    TimeSlot anchorSlot = slots.get(anchor);
                    anchor++;
                    // anchor stays below size here, so nextNonEmpty never returns null.
                    TimeSlot edgeSlot = nextNonEmpty(anchor);
                    if (anchorSlot.end == anchorSlot.start) {
                        // empty anchor: only move on while the edge starts before its saved start
                        if (edgeSlot.start >= edgeSlot.savedStart) continue;
                        anchorSlot.start = fixedSlot.end;
                    }
                    edgeSlot.start = anchorSlot.end;
                    // clamp to make slot range sane
                    if (edgeSlot.start > edgeSlot.end) edgeSlot.start = edgeSlot.end;
                }
            }
        }

        /**
         * Snapshot the current start and end times of every slot into savedStart and savedEnd.
         */
        public void commit() {
            for (TimeSlot slot : slots) {
                slot.savedStart = slot.start;
                slot.savedEnd = slot.end;
            }
        }

    }

    /**
     * start and end are minutes of the day, 0 to 1440. normalize merges adjacent slots with equal
     * index or group, and decoding sets group to the slot's state. savedStart and savedEnd hold
     * the times at the last commit and are read by propagate; length is what recalculate lays out.
     */
    public static class TimeSlot implements Serializable {

        public int index;
        public double group;
        public int savedStart, savedEnd;
        public int start, end;
        public int length;
        public int state;
        public int channel; // output channel (0 or 1)

        public TimeSlot() {
        }

        public TimeSlot(int index, int group, int length, int start, int end) {
            this.index = index;
            this.group = group;
            this.length = length;
            this.start = start;
            this.end = end;
        }

    }

    /**
     * Plans decoded from records with the channel flag clear. This stays null after the int
     * constructor until encode stores days here.
     */
    public DayPlan[] channel1Days;
    /**
     * Plans decoded from records with the channel flag set.
     */
    public DayPlan[] channel2Days;
    public int channel = 0;  // selected channel for main "days"
    public DayPlan[] days;
    /**
     * Single dates with channel flag 0; buildRecords writes them before singleDatesOn.
     */
    public List<cz.dratemex.ihcnfcsetter.model.TimeSlot> singleDatesOff = new ArrayList<>();
    /**
     * Single dates with channel flag 1.
     */
    public List<cz.dratemex.ihcnfcsetter.model.TimeSlot> singleDatesOn = new ArrayList<>();

    /**
     * Builds seven all-day OFF plans on the given channel; channel1Days and channel2Days stay
     * null.
     */
    public WeekSchedule(int channel) {
        this.channel = channel;
        days = new DayPlan[7];
        days[0] = new DayPlan("monday", this.channel);
        days[1] = new DayPlan("tuesday", this.channel);
        days[2] = new DayPlan("wednesday", this.channel);
        days[3] = new DayPlan("thursday", this.channel);
        days[4] = new DayPlan("friday", this.channel);
        days[5] = new DayPlan("saturday", this.channel);
        days[6] = new DayPlan("sunday", this.channel);
        for (DayPlan element: days
             ) {
            element.recalculate();
        }
    }

    public WeekSchedule(byte[] payload, int channel) {
        byte[] schedule = new byte[526];
        Arrays.fill(schedule, (byte) 0);
        // The CRC written by encode lands at record offsets 510 and 511. Zeroing it in the
        // caller's array makes the record read from offset 510 count as unused. The payload must
        // be 14 to 540 bytes long; an encoded one is 526.
        payload[payload.length - 2] = 0x00;
        payload[payload.length - 1] = 0x00;

        this.channel = channel;
        days = new DayPlan[7];
        channel1Days = new DayPlan[7];
        channel2Days = new DayPlan[7];
        singleDatesOff = new ArrayList<>();
        singleDatesOn = new ArrayList<>();

        // copy payload without its first 14 bytes.
        System.arraycopy(payload, 6 + 8, schedule, 0, payload.length - 6 - 8);
        // Records are 5 bytes long. A record is used if its first byte is non-zero;
        // it is a weekly record if the lowest bit of its second byte is clear.
        List<byte[]> weeklyRecords = new ArrayList<>();
        List<byte[]> singleRecords = new ArrayList<>();
        byte[] record = new byte[5];
        boolean first = false;
        boolean isUsed = false;
        boolean isWeekSchedule = false;
        // Every fifth byte starts a new array, so the arrays added to the lists are never shared.
        // The usage and weekly flags read from bytes 0 and 1 apply when byte 4 completes the
        // record.
        for (int i = 0; i < schedule.length; i++) {
            first = i % 5 == 0;
            if (first) {
                record = new byte[5];
                isUsed = (schedule[i] & 0xff) > 0;
            }
            if (i % 5 == 1) {
                isWeekSchedule = byteToBits(schedule[i] & 0xff)[7] == 0;
            }
            record[i % 5] = schedule[i];
            if (i % 5 == 4 && isUsed) {
                if (isWeekSchedule) {
                    weeklyRecords.add(record);
                } else {
                    singleRecords.add(record);
                }
            }
        }

        Map<Long, DayPlan> channel1Plans = new TreeMap<>();
        Map<Long, DayPlan> channel2Plans = new TreeMap<>();

        for (byte[] entry: weeklyRecords
        ) {
            // Example: 0x3A (00111010) gives hour 0x3A >> 3 = 7, state 1 and channel flag 0.
            int[] hourStateChannelBits = stringToBits(String.format("%8s", Integer.toBinaryString(entry[2] & 0xFF)).replace(' ', '0'));

            int channelFlag = hourStateChannelBits[7];
            int isChannelOn = hourStateChannelBits[6];

            int hh = bitsToValue(hourStateChannelBits, false, 3);
            int mm = bitsToValue(byteToBits(entry[3]), true, 2);

            // Mask index i is day 6 - i, so index 0 (0x80) is Sunday and index 6 (0x02) is Monday,
            // matching dayMask[6 - dayIndex] in buildRecords. Example: 0x22 marks Monday and
            // Friday.
            int[] byteDays = stringToBits(String.format("%8s", Integer.toBinaryString(entry[1] & 0xFF)).replace(' ', '0'));
            for (int i = 0; i < 7; i++) {
                int day = 6 - i;
                if (byteDays[i] == 1) {

                    DayPlan dayPlan = new DayPlan(day, channel);

                    dayPlan.slots = new ArrayList<>();
                    // Each weekly record becomes one slot from its switch time to midnight, with
                    // index set to the day and group to the state. Example: 07:30 gives start 450
                    // and length 990. A later record on the same day trims its end below.
                    TimeSlot ts = new TimeSlot(day, isChannelOn, 1440 - (hh * 60 + mm), hh * 60 + mm, 1440);
                    ts.channel = channelFlag;
                    ts.state = isChannelOn;
                    dayPlan.slots.add(ts);
                    // The key orders plans by weekday and time within the current week, which
                    // starts on Monday whatever the locale, so Sunday sorts last. Seconds and
                    // milliseconds come from the current time, and an equal key replaces the
                    // earlier plan.
                    Locale locale = Locale.getDefault();
                    Calendar calendar = Calendar.getInstance(locale);
                    calendar.setFirstDayOfWeek(Calendar.MONDAY);
                    calendar.set(Calendar.HOUR_OF_DAY, hh);
                    calendar.set(Calendar.MINUTE, mm);
                    // Calendar numbers Sunday 1 and Monday 2, so Monday (0) maps to 2, and Sunday
                    // (6) maps to 8, which wraps to 1.
                    int calendarDay = day + 2;
                    if (calendarDay == 8) {
                        calendarDay = 1;
                    }
                    calendar.set(Calendar.DAY_OF_WEEK, calendarDay);
                    long timeInMillis = calendar.getTimeInMillis();
                    // A record with the channel flag set goes to channel2Plans and so into
                    // channel2Days; a clear flag leads to channel1Days.
                    if (channelFlag == 1) {
                        channel2Plans.put(timeInMillis, dayPlan);
                    } else {
                        channel1Plans.put(timeInMillis, dayPlan);
                    }
                }
            }
        }
        Log.i("DONE", "" + (channel1Plans.size() + channel2Plans.size()));

        boolean isOn, isChannel2;
        int hr, min, dd, mm, yyyy;
        for (byte[] entry: singleRecords
        ) {

            cz.dratemex.ihcnfcsetter.model.TimeSlot singleDate = new cz.dratemex.ihcnfcsetter.model.TimeSlot();
            int[] hourStateChannelBits = stringToBits(String.format("%8s", Integer.toBinaryString(entry[2] & 0xFF)).replace(' ', '0'));

            isChannel2 = hourStateChannelBits[7] == 0x01;
            isOn = hourStateChannelBits[6] == 0x01;

            hr = bitsToValue(hourStateChannelBits, false, 3);
            min = bitsToValue(byteToBits(entry[3]), true, 2);

            yyyy = bitsToValue(byteToBits(entry[1]), false, 1);
            dd = bitsToValue(byteToBits(entry[4]), true, 3);
            // Example: byte 3 0x9E and byte 4 0x99 give day 0x99 & 0x1F = 25 and month 8 (top bit
            // of byte 3) + 4 (0x99 >> 5) = 12.
            mm = decodeMonth(byteToBits(entry[3]), byteToBits(entry[4]));

            Locale locale = Locale.getDefault();
            Calendar calendar = Calendar.getInstance(locale);
            calendar.set(Calendar.HOUR_OF_DAY, hr);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.YEAR, 2000 + yyyy);
            calendar.set(Calendar.MONTH, mm - 1);
            calendar.set(Calendar.DAY_OF_MONTH, dd);

            singleDate.hour = isChannel2 ? 1 : 0;
            singleDate.minute = isOn ? 1 : 0;
            singleDate.date = calendar;
            // Entries with the channel flag set go to singleDatesOn and the others to
            // singleDatesOff, whatever their state.
            if (isChannel2) {
                singleDatesOn.add(singleDate);
            } else {
                singleDatesOff.add(singleDate);
            }

        }

        TimeSlot lastRaw;
        TimeSlot last1 = null;
        TimeSlot last2 = null;
        for (int i = 0; i < 7; i++) {

            // create DayPlans with start time outlined
            int setter = 0;
            DayPlan dayPlan = new DayPlan(i, 0);
            dayPlan.channel = 0;
            // The TreeMap yields this day's entries in time order. Each entry ends the previous
            // slot at its own start, and the last one keeps its end of 1440. The TimeSlot objects
            // are taken from the map as they are, not copied.
            for (DayPlan each : channel1Plans.values()) {

                if (each.dayName.equalsIgnoreCase(dayPlan.dayName)) {
                    TimeSlot ts = each.slots.get(0);
                    ts.index = setter;

                    if (setter > 0) {
                        dayPlan.slots.get(setter - 1).end = ts.start;
                    }

                    if (setter == 0) {
                        // The first entry replaces the default all-day OFF slot. If it starts
                        // after midnight, a leading slot from 0 carries the state the channel had
                        // at the end of the previous day.
                        dayPlan.slots = new ArrayList<>();

                        if (ts.start > 0) {
                            TimeSlot newSlot = new TimeSlot();
                            if (last1 != null) {
                                newSlot.start = 0;
                                newSlot.end = ts.start;
                                newSlot.length = newSlot.end - newSlot.start;
                                newSlot.channel = last1.channel;
                                newSlot.state = last1.state;
                                newSlot.group = last1.state;
                            } else {
                                // Only the first day with entries reaches here without an earlier
                                // slot. Its leading part takes the state of the latest entry in
                                // the map, wrapping around the week.
                                DayPlan lastDayOfWeek = channel1Plans.get(((TreeMap<Long, DayPlan>) channel1Plans).lastKey());
                                newSlot.start = 0;
                                newSlot.end = ts.start;
                                newSlot.length = newSlot.end - newSlot.start;
                                newSlot.channel = lastDayOfWeek.slots.get(lastDayOfWeek.slots.size() - 1).channel;
                                newSlot.state = lastDayOfWeek.slots.get(lastDayOfWeek.slots.size() - 1).state;
                                newSlot.group = lastDayOfWeek.slots.get(lastDayOfWeek.slots.size() - 1).state;
                            }
                            newSlot.index = 0;
                            dayPlan.slots.add(newSlot);
                            setter++;
                        }
                    }
                    ts.index = setter;
                    dayPlan.slots.add(ts);
                    last1 = ts;
                    setter++;
                }
            }

            // a day without entries takes the state of the last entry for the whole day
            if (setter == 0 && channel1Plans.size() > 0) {
                dayPlan.slots = new ArrayList<>();

                TimeSlot newSlot = new TimeSlot();
                if (last1 != null) {
                    newSlot.start = 0;
                    newSlot.end = 1440;
                    newSlot.length = newSlot.end - newSlot.start;
                    newSlot.channel = last1.channel;
                    newSlot.state = last1.state;
                    newSlot.group = last1.state;

                } else {
                    Object[] lastDay;
                    lastDay = channel1Plans.values().toArray();
                    // Monday takes the state of the latest entry in the map, carried over from the
                    // end of the week.
                    if (i == 0) {
                        lastRaw = ((DayPlan) lastDay[channel1Plans.size() - 1]).slots.get(((DayPlan) lastDay[channel1Plans.size() - 1]).slots.size() - 1);
                        newSlot.start = 0;
                        newSlot.end = 1440;
                        newSlot.length = newSlot.end - newSlot.start;
                        newSlot.channel = dayPlan.channel;
                        newSlot.state = lastRaw.state;
                        newSlot.group = lastRaw.state;
                    } else {
                        lastRaw = ((DayPlan) lastDay[0]).slots.get(((DayPlan) lastDay[0]).slots.size() - 1);
                        newSlot.start = 0;
                        newSlot.end = 1440;
                        newSlot.length = newSlot.end - newSlot.start;
                        newSlot.channel = dayPlan.channel;
                        newSlot.state = lastRaw.state;
                        newSlot.group = lastRaw.state;
                    }
                }
                newSlot.index = 0;
                dayPlan.slots.add(newSlot);
                last1 = newSlot;
            }

            channel1Days[i] = dayPlan;

            // create DayPlans with start time outlined
            setter = 0;
            DayPlan dayPlan2 = new DayPlan(i, 1);
            dayPlan2.channel = 1;
            for (DayPlan each : channel2Plans.values()) {

                if (each.dayName.equalsIgnoreCase(dayPlan2.dayName)) {
                    TimeSlot ts = each.slots.get(0);
                    ts.index = setter;

                    if (setter > 0) {
                        dayPlan2.slots.get(setter - 1).end = ts.start;
                    }

                    if (setter == 0) {
                        dayPlan2.slots = new ArrayList<>();

                        if (ts.start > 0) {
                            TimeSlot newSlot = new TimeSlot();
                            if (last2 != null) {
                                newSlot.start = 0;
                                newSlot.end = ts.start;
                                newSlot.length = newSlot.end - newSlot.start;
                                newSlot.channel = 1;
                                newSlot.state = last2.state;
                                newSlot.group = last2.state;
                            } else {
                                DayPlan lastDayOfWeek = channel2Plans.get(((TreeMap<Long, DayPlan>) channel2Plans).lastKey());
                                newSlot.start = 0;
                                newSlot.end = ts.start;
                                newSlot.length = newSlot.end - newSlot.start;
                                newSlot.channel = 1;
                                newSlot.state = lastDayOfWeek.slots.get(lastDayOfWeek.slots.size() - 1).state;
                                newSlot.group = lastDayOfWeek.slots.get(lastDayOfWeek.slots.size() - 1).state;
                            }
                            newSlot.index = 0;
                            dayPlan2.slots.add(newSlot);
                            setter++;
                        }
                    }
                    ts.index = setter;
                    dayPlan2.slots.add(ts);
                    last2 = ts;
                    setter++;
                }
            }

            // a day without entries takes the state of the last entry for the whole day
            if (setter == 0 && channel2Plans.size() > 0) {
                dayPlan2.slots = new ArrayList<>();

                TimeSlot newSlot = new TimeSlot();
                if (last2 != null) {
                    newSlot.start = 0;
                    newSlot.end = 1440;
                    newSlot.length = newSlot.end - newSlot.start;
                    newSlot.channel = last2.channel;
                    newSlot.state = last2.state;
                    newSlot.group = last2.state;

                } else {
                    Object[] lastDay;
                    lastDay = channel2Plans.values().toArray();
                    if (i == 0) {
                        DayPlan fallbackDay = (DayPlan) lastDay[channel2Plans.size() - 1];
                        newSlot.start = 0;
                        newSlot.end = 1440;
                        newSlot.length = newSlot.end - newSlot.start;
                        newSlot.channel = dayPlan2.channel;
                        newSlot.state = fallbackDay.slots.get(fallbackDay.slots.size() - 1).state;
                        newSlot.group = newSlot.state;
                    } else {
                        lastRaw = ((DayPlan) lastDay[0]).slots.get(((DayPlan) lastDay[0]).slots.size() - 1);
                        newSlot.start = 0;
                        newSlot.end = 1440;
                        newSlot.length = newSlot.end - newSlot.start;
                        newSlot.channel = dayPlan2.channel;
                        newSlot.state = lastRaw.state;
                        newSlot.group = lastRaw.state;
                    }
                }
                newSlot.index = 0;
                dayPlan2.slots.add(newSlot);
                last2 = newSlot;
            }

            channel2Days[i] = dayPlan2;
            // days refers to the same array as the selected channel's, so edits made through days
            // change that array directly.
            if (channel == 0) {
                days = channel1Days;
            } else {
                days = channel2Days;
            }

        }
        Log.i("DONE", "" + days.length);
    }

    /**
     * Reads an 8-bit array, highest bit first, as a number after dropping toTrim bits. With front,
     * the highest toTrim bits are zeroed; otherwise the value is shifted right by toTrim.
     * Examples: 00111010 with (false, 3) gives 7, and 10011110 with (true, 2) gives 30.
     */
    public static int bitsToValue(int[] bits, boolean front, int toTrim) {
        String bitsString = bitsToString(bits);
        String zeros = "";
        for (int i = 0; i < toTrim; i++) {
            zeros += "0";
        }
        if (front) {
            bitsString = zeros + bitsString.substring(toTrim, bitsString.length());
        } else {
            bitsString = zeros + bitsString.substring(0, bitsString.length() - toTrim);
        }
        return Integer.parseInt(bitsToString(stringToBits(bitsString)), 2);
    }

    /**
     * Rebuilds the month of a single-date record. The top three bits of target become its bits 2
     * to 0, and the top bit of source becomes its bit 3. Example: source 0x9E and target 0x99 give
     * 8 + 4 = 12.
     */
    public static int decodeMonth(int[] source, int[] target) {
        int[] target5bits = byteToBits(bitsToValue(target, false, 5));
        target5bits[4] = source[0];
        return Integer.parseInt(bitsToString(target5bits), 2);
    }

    /**
     * Each character must be a decimal digit, or Integer.parseInt throws NumberFormatException. An
     * empty string gives an empty array.
     */
    public static int[] stringToBits(String input) {
        int[] bits = new int[input.length()];
        for (int i = 0; i < input.length(); i++) {
            bits[i] = Integer.parseInt(String.valueOf(input.charAt(i)));
        }
        return bits;
    }

    /**
     * Masking with 0xFF gives the unsigned 8 bits of a negative byte, so -1 becomes eight ones.
     * Index 0 is the highest bit.
     */
    public static int[] byteToBits(int input) {
        return stringToBits(String.format("%8s", Integer.toBinaryString(input & 0xFF)).replace(' ', '0'));
    }

    public static String bitsToString(int[] input) {
        String inputString = "";
        for (int i = 0; i < input.length; i++) {
            inputString += String.valueOf(input[i]);
        }
        return inputString;
    }

    public static String stateLabel(int channelState) {
        String status = Application.getStringOrEmpty(channelState == 1 ? R.string.on : R.string.off);
        return Application.getStringOrEmpty(R.string.channelState) + " " + status;
    }

    /**
     * A channel value of 1 gives the channel2 string; any other value gives channel1.
     */
    public static String channelLabel(int channel) {
        String status = Application.getStringOrEmpty(channel == 1 ? R.string.channel2 : R.string.channel1);
        return Application.getStringOrEmpty(R.string.channel) + " " + status;
    }

    /**
     * Reads the array highest bit first. Callers cast the result to byte, so 255 becomes -1.
     */
    public static int bitsToInt(int[] bytes) {
        return Integer.parseInt(bitsToString(bytes), 2);
    }

    /**
     * Unknown names give 0, the same as Monday.
     */
    public int dayIndex(String day) {
        int result = 0;
        switch (day) {
            case "monday":
                result = 0;
                break;
            case "tuesday":
                result = 1;
                break;
            case "wednesday":
                result = 2;
                break;
            case "thursday":
                result = 3;
                break;
            case "friday":
                result = 4;
                break;
            case "saturday":
                result = 5;
                break;
            case "sunday":
                result = 6;
                break;
        }
        return result;
    }

    /**
     * A day outside 0 to 6 is looked up as Monday. The result is null when days is null or holds
     * no plan with that name.
     */
    public DayPlan getDayPlan(int day) {
        if (days == null) return null;
        String dayName;
        switch (day) {
            case 0: dayName = "monday"; break;
            case 1: dayName = "tuesday"; break;
            case 2: dayName = "wednesday"; break;
            case 3: dayName = "thursday"; break;
            case 4: dayName = "friday"; break;
            case 5: dayName = "saturday"; break;
            case 6: dayName = "sunday"; break;
            default: dayName = "monday"; break;
        }
        for (DayPlan dp : days) {
            if (dp.dayName.equals(dayName)) return dp;
        }
        return null;
    }

    /**
     * Records are packed from offset 0 of a 512-byte area. More than 102 records (510 bytes)
     * overrun it and throw ArrayIndexOutOfBoundsException. Both channel arrays must be non-null,
     * since buildRecords walks both.
     */
    public byte[] encode() {
        byte[] schedule = new byte[512];
        Arrays.fill(schedule, (byte) 0);

        if (channel == 0) {
            channel1Days = days;
        } else {
            channel2Days = days;
        }

        int i = 0;
        for (byte[] element : buildRecords()
        ) {
            for (int j = 0; j < element.length; j++) {
                schedule[i] = element[j];
                i++;
            }
        }

        byte[] payload = new byte[6 + 512 + 8]; // 14-byte header followed by 512 bytes of records
        Arrays.fill(payload, (byte) 0);
        System.arraycopy(schedule, 0, payload, 6 + 8, schedule.length);
        // The CRC bytes go to payload offsets 524 and 525, which are record-area bytes 510 and
        // 511. No whole record reaches them, since 102 records end at byte 509.
        byte[] crc16 = ByteUtils.crc16(payload, 2);
        payload[payload.length - 2] = crc16[0];
        payload[payload.length - 1] = crc16[1];
        Log.e("createPayload", ByteUtils.toHexString(payload));
        return payload;
    }

    /**
     * Writes dataVal into a field of width 5 (isLetter), 7 (isYear), 6 (isMonth), 5 (setHour) or
     * 8, checked in that order, then pads it to 8 bits. With setLeft the zeros go on the left so
     * the value sits in the low bits; otherwise they go on the right and the value sits in the
     * high bits. Examples: hour 7 with setHour gives 00111000, and minute 30 with setLeft and
     * isMonth gives 00011110. The value must fit its width.
     */
    public int[] toBits(int dataVal, boolean setLeft, boolean setHour, boolean isMonth, boolean isYear, boolean isLetter) {
        String fillIn = "%8s";
        if (isLetter) fillIn = "%5s";
        else if (isYear) fillIn = "%7s";
        else if (isMonth) fillIn = "%6s";
        else if (setHour) fillIn = "%5s";

        String bitString = String.format(fillIn, Integer.toBinaryString(dataVal & 0xFF)).replace(' ', '0');

        String filler = "";
        for (int k = 0; k < 8 - bitString.length(); k++) filler += "0";
        if (setLeft) filler = filler + bitString;
        else filler = bitString + filler;

        return stringToBits(filler);
    }

    /**
     * Builds the records of channel 1, then channel 2, then singleDatesOff and singleDatesOn,
     * numbered from 1 without gaps. Within a channel, a slot only produces a record when its group
     * or channel differs from the slot before it. A record with the same hour, minute, state and
     * channel as one already stored only sets this day's bit in that stored record.
     */
    public List<byte[]> buildRecords() {
        List<byte[]> byteSchedule = new ArrayList<>();
        List<byte[]> byteSaveList1 = new ArrayList<>();
        List<byte[]> byteFullList1 = new ArrayList<>();
        List<byte[]> byteSaveList2 = new ArrayList<>();
        List<byte[]> byteFullList2 = new ArrayList<>();

        int groupIndex = 1;
        int rawIndex = 0;

        // --AT-- Channel 1
        TimeSlot lastImportedSlot = null;
        for (DayPlan day : channel1Days
        ) {
            for (int j = 0; j < day.slots.size(); j++) {
                byte[] record = new byte[5];
                int hour = day.slots.get(j).start / 60;
                int minute = day.slots.get(j).start % 60;

                // groupIndex only counts stored records; the number written here is replaced by
                // recordIndex below.
                record[0] = (byte) (groupIndex); // record number
                int[] dayMask = WeekSchedule.byteToBits(record[1]);
                dayMask[7] = 0; // weekly record
                dayMask[6 - dayIndex(day.dayName)] = 1; // mark the day
                record[1] = (byte) bitsToInt(dayMask);

                int[] hourBits = toBits(hour, false, true, false, false, false);
                hourBits[7] = day.slots.get(j).channel; // output channel
                hourBits[6] = day.slots.get(j).state == 1 ? 1 : 0;
                record[2] = (byte) bitsToInt(hourBits);
                record[3] = (byte) bitsToInt(toBits(minute, true, false, true, false, false));

                boolean newGroup = false;
                byte[] joinedSlot = null;

                // the very first slot is compared with the last slot of the week
                if (rawIndex == 0) {
                    lastImportedSlot = channel1Days[channel1Days.length - 1].slots.get(channel1Days[channel1Days.length - 1].slots.size() - 1);
                }
                if (lastImportedSlot == null || (lastImportedSlot.group != day.slots.get(j).group || lastImportedSlot.channel != day.slots.get(j).channel)) newGroup = true;

                // a new group joins a stored record with the same time and output
                if (newGroup) {
                    for (byte[] comparer : byteSaveList1
                    ) {
                        if (comparer[2] == record[2] && comparer[3] == record[3]) {
                            joinedSlot = comparer;
                            break;
                        }
                    }
                }

                if (joinedSlot != null) { // join this day in slot elements
                    int[] dayByte = byteToBits(joinedSlot[1]);
                    dayByte[6 - dayIndex(day.dayName)] = 1;
                    joinedSlot[1] = (byte) bitsToInt(dayByte);
                } else if (newGroup) { // add first day in slot
                    byteSaveList1.add(record);
                    groupIndex++;
                }
                // Every slot's record is kept here, so the last element is the week's last switch,
                // which the loop below compares against.
                byteFullList1.add(record);
                lastImportedSlot = day.slots.get(j);
                rawIndex++;
            }
        }

        int recordIndex = 1;
        byte[] lastSlot;
        for (int j = 0; j < byteSaveList1.size(); j++) {
            byte[] buffer = byteSaveList1.get(j);

            if (j == 0) {
                // compare with last slot from raw list
                lastSlot = byteFullList1.get(byteFullList1.size() - 1);

                int[] bitFirst = byteToBits(buffer[2]);
                int[] bitLast = byteToBits(lastSlot[2]);

                // if states remained the same unmark monday
                if (bitFirst[7] == bitLast[7] && bitFirst[6] == bitLast[6] && byteSaveList1.size() > 0) {
                    int[] dayByte = byteToBits(buffer[1]);
                    dayByte[6 - dayIndex("monday")] = 0;
                    buffer[1] = (byte) bitsToInt(dayByte);
                }
            }

            buffer[0] = (byte) recordIndex;

            if (byteSchedule.size() == 94) Log.d("95", "STOP 95");

            // When a channel's only stored record has no day marked, byte 2 equal to 1 (00:00,
            // state off, channel flag set) and zero bytes 3 and 4, nothing is written and the
            // numbering does not advance.
            if (byteSaveList1.size() == 1) {
                if (buffer[1] == 0 && buffer[2] == 1 && buffer[3] == 0 && buffer[4] == 0) {
                    Log.d("skip", "skip");
                } else {
                    byteSchedule.add(buffer);
                    recordIndex++;
                }
            } else {
                byteSchedule.add(buffer);
                recordIndex++;
            }
        }

        // --AT-- Channel 2
        for (DayPlan day : channel2Days
        ) {
            for (int j = 0; j < day.slots.size(); j++) {
                byte[] record = new byte[5];
                int hour = day.slots.get(j).start / 60;
                int minute = day.slots.get(j).start % 60;
                record[0] = (byte) (groupIndex); // record number
                int[] dayMask = WeekSchedule.byteToBits(record[1]);
                dayMask[7] = 0; // weekly record
                dayMask[6 - dayIndex(day.dayName)] = 1; // mark the day
                record[1] = (byte) bitsToInt(dayMask);
                int[] hourBits = toBits(hour, false, true, false, false, false);
                hourBits[7] = day.slots.get(j).channel; // output channel
                hourBits[6] = day.slots.get(j).state == 1 ? 1 : 0;
                record[2] = (byte) bitsToInt(hourBits);
                record[3] = (byte) bitsToInt(toBits(minute, true, false, true, false, false));

                boolean newGroup = false;
                byte[] joinedSlot = null;

                // only if channel 1 had no slots: compare with the last slot of the week
                if (rawIndex == 0) {
                    lastImportedSlot = channel2Days[channel2Days.length - 1].slots.get(channel2Days[channel2Days.length - 1].slots.size() - 1);
                }

                // channel is part of the comparison, so a channel-2 slot whose channel differs
                // from the channel-1 slot before it always starts a new record.
                if (lastImportedSlot == null || (lastImportedSlot.group != day.slots.get(j).group || lastImportedSlot.channel != day.slots.get(j).channel)) newGroup = true;
                // a new group joins a stored record with the same time and output
                if (newGroup) {
                    for (byte[] comparer : byteSaveList2
                    ) {
                        if (comparer[2] == record[2] && comparer[3] == record[3]) {
                            joinedSlot = comparer;
                            break;
                        }
                    }
                }

                if (joinedSlot != null) {
                    int[] dayByte = byteToBits(joinedSlot[1]);
                    dayByte[6 - dayIndex(day.dayName)] = 1;
                    joinedSlot[1] = (byte) bitsToInt(dayByte);
                } else if (newGroup) {
                    byteSaveList2.add(record);
                    groupIndex++;
                }
                byteFullList2.add(record);
                lastImportedSlot = day.slots.get(j);
            }
        }

        for (int j = 0; j < byteSaveList2.size(); j++) {
            byte[] buffer = byteSaveList2.get(j);

            if (j == 0) {
                // compare with last slot from raw list
                lastSlot = byteFullList2.get(byteFullList2.size() - 1);

                int[] bitFirst = byteToBits(buffer[2]);
                int[] bitLast = byteToBits(lastSlot[2]);

                // if states remained the same unmark monday
                if (bitFirst[7] == bitLast[7] && bitFirst[6] == bitLast[6] && byteSaveList2.size() > 0) {
                    int[] dayByte = byteToBits(buffer[1]);
                    dayByte[6 - dayIndex("monday")] = 0;
                    buffer[1] = (byte) bitsToInt(dayByte);
                }
            }

            buffer[0] = (byte) recordIndex;

            if (byteSchedule.size() == 94) Log.d("95", "STOP 95");

            if (byteSaveList2.size() == 1) {
                if (buffer[1] == 0 && buffer[2] == 1 && buffer[3] == 0 && buffer[4] == 0) {
                    Log.d("skip", "skip");
                } else {
                    byteSchedule.add(buffer);
                    recordIndex++;
                }
            } else {
                byteSchedule.add(buffer);
                recordIndex++;
            }
        }

        // --AT-- Single dates
        for (cz.dratemex.ihcnfcsetter.model.TimeSlot ts : singleDatesOff
        ) { // channel 0
            byte[] record = new byte[5];
            int hour = ts.date.get(Calendar.HOUR_OF_DAY);
            int minute = ts.date.get(Calendar.MINUTE);
            int year = ts.date.get(Calendar.YEAR) - 2000;
            int month = ts.date.get(Calendar.MONTH) + 1;
            int day = ts.date.get(Calendar.DAY_OF_MONTH);
            // Weekly records are numbered 1 to n without gaps, so size + 1 continues the sequence.
            record[0] = (byte) (byteSchedule.size() + 1); // record number
            // With both setHour and isYear set, isYear wins and the year takes the upper seven
            // bits. For 2024, 24 << 1 gives 0x30, and the flag below makes it 0x31.
            int[] yearBits = toBits(year, false, true, false, true, false);
            yearBits[7] = 1; // not a weekly record
            record[1] = (byte) bitsToInt(yearBits);
            int[] hourBits = toBits(hour, false, true, false, false, false);
            hourBits[7] = ts.hour; // channel 0 - 1
            hourBits[6] = ts.minute == 1 ? 1 : 0;
            record[2] = (byte) bitsToInt(hourBits);
            // Month bit index 4 (value 8) goes to the top of byte 3, above the 6-bit minute. Bits
            // 5 to 7 (values 4, 2, 1) go to the top of byte 4, above the 5-bit day. Example:
            // December 25 at minute 30 gives bytes 0x9E and 0x99.
            int[] monthBits = byteToBits(month);
            int[] minuteBits = toBits(minute, true, false, true, false, false);
            minuteBits[0] = monthBits[4];
            record[3] = (byte) bitsToInt(minuteBits);
            int[] dayBits = toBits(day, true, false, false, false, true);
            dayBits[0] = monthBits[5];
            dayBits[1] = monthBits[6];
            dayBits[2] = monthBits[7];
            record[4] = (byte) bitsToInt(dayBits);
            if (byteSchedule.size() == 94) Log.d("95", "STOP 95");
            byteSchedule.add(record);
        }
        for (cz.dratemex.ihcnfcsetter.model.TimeSlot ts : singleDatesOn
        ) { // channel 1
            byte[] record = new byte[5];
            int hour = ts.date.get(Calendar.HOUR_OF_DAY);
            int minute = ts.date.get(Calendar.MINUTE);
            int year = ts.date.get(Calendar.YEAR) - 2000;
            int month = ts.date.get(Calendar.MONTH) + 1;
            int day = ts.date.get(Calendar.DAY_OF_MONTH);
            record[0] = (byte) (byteSchedule.size() + 1); // record number
            int[] yearBits = toBits(year, false, false, false, true, false);
            yearBits[7] = 1; // not a weekly record
            record[1] = (byte) bitsToInt(yearBits);
            int[] hourBits = toBits(hour, false, true, false, false, false);
            hourBits[7] = ts.hour; // channel 0 - 1
            hourBits[6] = ts.minute == 1 ? 1 : 0; // is on or off
            record[2] = (byte) bitsToInt(hourBits);
            int[] monthBits = byteToBits(month);
            int[] minuteBits = toBits(minute, true, false, true, false, false);
            minuteBits[0] = monthBits[4];
            record[3] = (byte) bitsToInt(minuteBits);
            int[] dayBits = toBits(day, true, false, false, false, true);
            dayBits[0] = monthBits[5];
            dayBits[1] = monthBits[6];
            dayBits[2] = monthBits[7];
            record[4] = (byte) bitsToInt(dayBits);
            if (byteSchedule.size() == 94) Log.d("95", "STOP 95");
            byteSchedule.add(record);
        }
        return byteSchedule;
    }

    /**
     * True when fewer than 100 records would be written, which is at most 495 bytes of the
     * 512-byte area. It reads channel1Days and channel2Days as they stand; encode stores days back
     * first.
     */
    public boolean fitsPayload() {
        return buildRecords().size() < 100;
    }

}
