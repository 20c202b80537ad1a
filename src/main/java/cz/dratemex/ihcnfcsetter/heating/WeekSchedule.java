/*
 * Holds a seven-day heating timetable and converts it to and from a 225-byte payload. The byte
 * constructor reads seven 32-byte day blocks starting at offset 1 and turns each valid triplet
 * into a TimeSlot. It then cuts these slots into a full-day default slot through
 * DaySchedule.setSlot, and encode() writes the same layout back out. Each DaySchedule keeps an
 * ordered list of slots over minutes 0 to 1440. Every edit through setSlot or clearSlot ends in
 * normalize, which drops zero-length slots, merges neighbours sharing an index and records
 * minStart/maxEnd for adjustBounds.
 */
package cz.dratemex.ihcnfcsetter.heating;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cz.dratemex.ihcnfcsetter.common.ByteUtils;

public class WeekSchedule implements Serializable {

    /**
     * Seven entries, Monday first; getDay finds them by name rather than by position.
     */
    public DaySchedule days[];
    /**
     * Temperature of time not covered by a heating slot, stored in the payload as twice its value
     * (5 → byte 10); encode() skips slots at exactly this value.
     */
    public double defaultTemperature = 5;

    public WeekSchedule() {
        this.days = new DaySchedule[7];
        this.days[0] = new DaySchedule("monday");
        this.days[1] = new DaySchedule("tuesday");
        this.days[2] = new DaySchedule("wednesday");
        this.days[3] = new DaySchedule("thursday");
        this.days[4] = new DaySchedule("friday");
        this.days[5] = new DaySchedule("saturday");
        this.days[6] = new DaySchedule("sunday");

        for (DaySchedule ds : this.days) {
            // Sets each day's single 1440-minute slot to 0–1440 and seeds its minStart/maxEnd.
            ds.resetBounds();
        }
    }

    public WeekSchedule(byte[] payload) {

        // A payload of all zero bytes or all 0xFF bytes counts as blank; any other content or
        // length is parsed.
        byte[] cmp = new byte[225];
        Arrays.fill(cmp, (byte) 0);
        boolean isEmpty = Arrays.equals(payload, cmp);
        if (!isEmpty) {
            Arrays.fill(cmp, (byte) 0xFF);
            isEmpty = Arrays.equals(payload, cmp);
        }

        this.days = new DaySchedule[7];
        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
            // For a blank payload this day keeps the constructor's one full-day slot at 5 degrees,
            // and defaultTemperature stays 5.
            DaySchedule weekDay = new DaySchedule(dayIndex);
            Map<Integer, TimeSlot> processed = new TreeMap<>();
            if (!isEmpty) {
                // Offset 31 is byte 30 of the first day block, where encode() puts the default
                // temperature; only this first copy is read and it is applied to every day.
                defaultTemperature = (payload[31] & 0xFF) / 2.0F;
                weekDay.temperature = defaultTemperature;
                weekDay.slots = new ArrayList<>();

                int added = 0;
                // All ten triplets of the block are read, as many as encode() can write.
                for (int slotIndex = 0, j = 0; slotIndex < 10; slotIndex++, j++) {
                    // Day blocks start at 1 + 32·dayIndex and hold triplets of start/10, end/10
                    // and temperature·2; e.g. bytes 42, 54, 44 give 420–540 minutes (07:00–09:00)
                    // at 22.0 degrees.
                    int start = 10 * (payload[j * 3 + 1 + dayIndex * 32] & 0xFF);
                    int end = 10 * (payload[j * 3 + 2 + dayIndex * 32] & 0xFF);
                    double heatingT = (payload[j * 3 + 3 + dayIndex * 32] & 0xFF) / 2.0F;
                    // Unused triplets are 0xFF, which decode to 2550 minutes and fail this check.
                    if (start < 1440 && end <= 1440) {
                        // Keyed by start, so a later triplet with the same start replaces an
                        // earlier one and the values come out in start order.
                        processed.put(start, new TimeSlot(added, heatingT, end - start, start, end));
                        added++;
                    }
                }
                TimeSlot last = null;
                Map<Integer, TimeSlot> ordered = new TreeMap<>();
                // The full-day default slot goes in under key -1 so it sorts before every real
                // start and the decoded slots are later cut into it.
                TimeSlot fullDay = new TimeSlot(ordered.size(), this.defaultTemperature, 24 * 60, 0, 24 * 60);
                ordered.put(-1, fullDay);
                Iterator<TimeSlot> iterator = processed.values().iterator();
                while (iterator.hasNext()) {
                    last = iterator.next();
                    // Indexes 1, 2, … follow start order and differ from the full-day slot's 0, so
                    // mergeAdjacent never fuses a heating slot with the default time around it.
                    last.index = ordered.size();
                    ordered.put(last.start, last);
                }
                /* Add all processed and ordered day slots to day schedule */
                for (TimeSlot slot : ordered.values()) {
                    // setSlot with -1 goes to addSlot; e.g. with the day at [0,1440] index 0,
                    // adding 420–540 index 1 leaves [0,420] i0, [420,540] i1, [540,1440] i0.
                    weekDay.setSlot(slot, -1);
                }

                // Finds the slot reaching latest into the day; when it stops short of 1440, a
                // default-temperature slot fills the rest up to midnight.
                int latestEnd = 0;
                for (TimeSlot sl : weekDay.slots) {
                    if (sl.end > latestEnd) {
                        latestEnd = sl.end;
                        last = sl;
                    }
                }
                if (last != null && last.end != 1440) {
                    TimeSlot ds = new TimeSlot(weekDay.slots.size(), this.defaultTemperature, 1440 - last.end, last.end, 1440);
                    weekDay.slots.add(ds);  // add last (dummy) slot
                }

            }
            this.days[dayIndex] = weekDay;
        }
    }

    /**
     * Indexes outside 0–6 fall back to Monday; returns null when days is null or no day carries
     * the wanted name.
     */
    public DaySchedule getDay(int d) {
        String trgWeekDay;
        if (days == null)
            return null;
        switch (d) {
            case 0: trgWeekDay = "monday"; break;
            case 1: trgWeekDay = "tuesday"; break;
            case 2: trgWeekDay = "wednesday"; break;
            case 3: trgWeekDay = "thursday"; break;
            case 4: trgWeekDay = "friday"; break;
            case 5: trgWeekDay = "saturday"; break;
            case 6: trgWeekDay = "sunday"; break;
            default: trgWeekDay = "monday";
        }
        for (DaySchedule ds : days)
            if (ds.name.equals(trgWeekDay))
                return ds;
        return null;
    }

    /**
     * Builds the 225-byte payload: byte 0 stays 0 and day i fills bytes 1+32i to 32+32i. Each
     * block holds triplets in bytes 0–29 with 0xFF in unused ones, the default temperature·2 in
     * byte 30, and ByteUtils.sumComplement of the block in byte 31, computed while byte 31 still
     * holds 0xFF.
     */
    public byte[] encode() {
        byte[] out = new byte[225];

        for (int i = 0; i < days.length; i++) {
            byte[] weekDay = new byte[30 + 2];
            Arrays.fill(weekDay, (byte) 0xFF);

            // Slots at the default temperature are not written. Slots sharing a half-degree value
            // collapse into one entry, a copy that leaves the day's slots as they are, and entries
            // come highest temperature first.
            Map<Integer, TimeSlot> byTemperature = new TreeMap<>(Collections.reverseOrder());
            for (int j = 0; j < days[i].slots.size(); j++) {
                double t = days[i].slots.get(j).temperature;
                if (t != defaultTemperature) { // we skip default temperature slots
                    // Half-degree key, e.g. 21.5 → 43; when keys repeat, the first slot's start is
                    // kept and its end grows to the latest end seen.
                    int key = (int) (t * 2);
                    if (byTemperature.containsKey(key)) {
                        if (byTemperature.get(key).end < days[i].slots.get(j).end)
                            byTemperature.get(key).end = days[i].slots.get(j).end;
                    } else {
                        TimeSlot slot = days[i].slots.get(j);
                        byTemperature.put(key, new TimeSlot(slot.index, t, slot.duration, slot.start, slot.end));
                    }
                }
            }

            // order slots from longest to shortest
            List<TimeSlot> ordered = new ArrayList<>();
            for (TimeSlot ts : byTemperature.values()) {
                int idx = 0;
                // Insertion by length: each entry goes before the first one that is not longer, so
                // among equal lengths the later, cooler entry lands first; e.g. 60 min at 22° then
                // 60 min at 20° ends as [20°, 22°].
                for (TimeSlot ors : ordered)
                    if (ts.end - ts.start >= ors.end - ors.start)
                        break;
                    else
                        idx++;
                ordered.add(idx, ts);
            }

            int k = 1;
            for (TimeSlot sl : ordered) {
                // Entry k (from 1) fills bytes 3k-3 to 3k-1; minutes are divided by ten with the
                // remainder dropped, so a start of 425 is stored as 42.
                weekDay[k * 3 - 3] = (byte) (sl.start / 10);
                weekDay[k * 3 - 2] = (byte) (sl.end / 10);
                weekDay[k * 3 - 1] = (byte) (sl.temperature * 2);
                k++;
            }
            weekDay[30] = (byte) (defaultTemperature * 2);
            weekDay[31] = ByteUtils.sumComplement(weekDay);
            Log.e("dayPayload", ByteUtils.toHexString(weekDay));
            // Copies the block to offset 1 + 32i, where the byte constructor reads it back.
            for (int z = 0; z < 32; z++)
                out[z + i * 32 + 1] = weekDay[z];
        }

        Log.e("createPayload", ByteUtils.toHexString(out));
        return out;
    }


    /**
     * Schedule timeslot.
     */
    public static class TimeSlot implements Serializable {
        /**
         * Identity used by mergeAdjacent: neighbouring slots with equal index are fused into one.
         */
        public int index;
        public double temperature;
        /**
         * Length in minutes, used by resetBounds; addSlot updates it when splitting, while
         * replaceSlot, mergeAdjacent and adjustBounds change only start and end.
         */
        public int duration;
        /**
         * start and end are minutes from midnight; removeEmpty drops any slot with start >= end,
         * and edits set start = end to mark a slot for deletion.
         */
        public int start;
        public int end;
        /**
         * dynamic ranges (based on neighbours)
         */
        public int minStart;
        /**
         * Both are copies of start and end taken by commitBounds at the end of normalize;
         * adjustBounds compares against them when it meets an empty slot.
         */
        public int maxEnd;


        public TimeSlot() {
        }

        public TimeSlot(int index, double temperature, int duration, int start, int end) {
            this.index = index;
            this.temperature = temperature;
            this.duration = duration;
            this.start = start;
            this.end = end;
        }

    }

    /**
     * This class takes a role of day schedule: multiple adjacent time slots, each set to particular temperature.
     */
    public static class DaySchedule implements Serializable {

        /**
         * Kept in start order; edits move neighbours' bounds to each changed slot's edges and then
         * normalize.
         */
        public ArrayList<TimeSlot> slots;
        /** String representation of day of week. */
        public String name;
        /**
         * Given to the filler slots replaceSlot creates at either edge of the day.
         */
        public double temperature = 5;

        public DaySchedule() {
        }

        public DaySchedule(String day) {  // empty day schedule (one default ts added)
            this.name = day;
            this.slots = new ArrayList<>();
            // The field initialiser has already set temperature to 5, so this slot starts at 5
            // degrees.
            this.slots.add(new TimeSlot(0, this.temperature, 24 * 60, 0, 24 * 60));
        }

        public DaySchedule(int day) {  // empty day schedule (one default ts added)
            // An index outside 0–6 names the day Monday, as getDay does.
            switch (day) {
                case 0: this.name = "monday"; break;
                case 1: this.name = "tuesday"; break;
                case 2: this.name = "wednesday"; break;
                case 3: this.name = "thursday"; break;
                case 4: this.name = "friday"; break;
                case 5: this.name = "saturday"; break;
                case 6: this.name = "sunday"; break;
                default: this.name = "monday"; break;
            }
            this.slots = new ArrayList<>();
            this.slots.add(new TimeSlot(0, this.temperature, 24 * 60, 0, 24 * 60));
        }

        // nearest non-empty slot at or after pos (or the last one checked)
        private TimeSlot nextNonEmpty(int pos) {
            // Returns null only when pos is at or past the end of the list.
            int count = slots.size();
            TimeSlot ts = null;
            for (int i = pos; i < count; i++) {
                ts = slots.get(i);
                if (ts.start != ts.end)
                    return ts;
            }
            return ts;
        }

        // nearest non-empty slot at or before pos (or the last one checked)
        private TimeSlot prevNonEmpty(int pos) {
            // Returns null only for pos < 0, so a call with idx - 1 gets null exactly when idx is
            // 0.
            TimeSlot ts = null;
            for (int i = pos; i >= 0; i--) {
                ts = slots.get(i);
                if (ts.start != ts.end)
                    return ts;
            }
            return ts;
        }

        /**
         * Overwrites the slot at idx with slt's bounds, temperature and index, moves neighbours to
         * meet it and returns the edited slot's position after normalize. Example:
         * [0,420][420,540][540,1440] with idx 1 set to 400–600 leaves the first slot ending at 400
         * and the third starting at 600.
         */
        private int replaceSlot(TimeSlot slt, int idx) {  // idx >= 0 and < slots.size
            // if time boundaries of this slot changed then we must adapt prev and next ones
            TimeSlot chg = slots.get(idx);

            // first we must shift start of THIS slot to updated bounds
            // (no end of another slot can be behind our start or other then behind our end)
            if (chg.start != slt.start) {
                TimeSlot pslt = prevNonEmpty(idx - 1);
                if (pslt != null)
                    pslt.end = slt.start;
                else { // edge case: nothing in the front (edited slot is first in schedule)
                    pslt = new TimeSlot();
                    // Any index but the edited slot's, so normalize does not merge the two.
                    pslt.index = slt.index + 1;
                    pslt.temperature = temperature;
                    pslt.start = 0;
                    pslt.end = slt.start;
                    slots.add(0, pslt);
                    // The inserted filler shifts the edited slot one place to the right.
                    idx++;
                }
            }

            // first we must shift end of THIS slot to updated bounds
            // (no start of another slot can be behind our start or other then behind our end)
            if (chg.end != slt.end) {
                // Null only when idx is the last position.
                TimeSlot nslt = nextNonEmpty(idx + 1);
                if (nslt != null)
                    nslt.start = slt.end;
                else { // edge case: nothing in front (edited slot is last in schedule)
                    nslt = new TimeSlot();
                    // One above the edited slot's index, so the filler is not merged into it.
                    nslt.index = slt.index + 1;
                    nslt.temperature = temperature;
                    nslt.start = slt.end;
                    nslt.end = 24 * 60;
                    slots.add(slots.size(), nslt);
                }
            }

            // first update bounds of THIS slot
            chg.start = slt.start;
            chg.end = slt.end;
            chg.index = slt.index;
            chg.temperature = slt.temperature;

            // ts contained by slot (resided inside this slot) must be explicitly emptied (marked as to be deleted)
            for (TimeSlot ts : slots) {
                // The test is strict, so a slot starting exactly at slt.start or ending exactly at
                // slt.end is not emptied.
                if (ts.start > slt.start && ts.end < slt.end)
                    ts.start = ts.end;
            }

            // The first normalize drops the emptied slots before adjustBounds walks the list,
            // while idx keeps pointing at the edited slot as earlier entries go.
            idx = normalize(idx);
            adjustBounds(true, idx);
            adjustBounds(false, idx);

            // The second normalize removes slots that adjustBounds clamped to zero length and
            // commits the new bounds.
            return normalize(idx);
        }

        /**
         * Inserts x and cuts overlapped slots back to its edges. A slot running past x.end is
         * split, its tail becoming a new slot at x.end with the same index and temperature, and
         * slots starting after x.start are emptied. Always returns -1, since normalize(-1) has no
         * position to track.
         */
        private int addSlot(TimeSlot x) {
            // 0 lets the first slot go into an empty list; otherwise r becomes the position after
            // the last slot ending past x.start.
            int r = (this.slots.size() == 0) ? 0 : Integer.MAX_VALUE;
            TimeSlot ext = null;
            int pn = 0;
            int ei = 0;

            for (Iterator<TimeSlot> it = this.slots.iterator(); it.hasNext(); ++pn) {
                TimeSlot ta = it.next();
                if (ta.end > x.start) {
                    ei = r = pn + 1;
                    if (ta.end > x.end) {  // predecessor of x must be divided into two parts where this one becomes
                        ext = new TimeSlot();
                        ext.start = x.end;
                        ext.end = ta.end;
                        ext.index = ta.index;
                        ext.temperature = ta.temperature;

                        if (ext.duration == 0) {
                            ext.duration = ext.end - ext.start;
                        }

                        ta.end = x.start;
                        if (ta.duration != ta.end - ta.start) {
                            ta.duration = ta.end - ta.start;
                        }
                        // ext goes right after x, which goes right after ta.
                        ei++;
                        break;
                    } else {
                        ta.end = x.start;
                        // A slot starting after x.start and ending by x.end lies inside x, so it
                        // is emptied for removeEmpty.
                        if (ta.start > x.start) {
                            ta.start = ta.end;
                        }
                    }
                }
            }

            this.slots.add(r, x);
            if (ext != null) {
                this.slots.add(ei, ext);
            }

            return normalize(-1);
        }

        /**
         * p == -1 adds x as a new slot; any other p overwrites the slot at that position.
         */
        public int setSlot(TimeSlot x, int p) {
            if (p == -1)
                return addSlot(x);
            else
                return replaceSlot(x, p);
        }

        /**
         * Clears a slot by giving it a neighbour's index and temperature so mergeAdjacent folds
         * them into one span; e.g. clearing B in [A,B,C] leaves A plus one slot from B's start to
         * C's end with C's index and temperature. A lone slot is left alone, and every path
         * returns -1.
         */
        public int clearSlot(Integer pos) {
            int p = pos;
            if (p == 0 && slots.size() == 1)
                return -1;
            else {
                TimeSlot ta = this.slots.get(p);
                // take over index and temperature of the following slot, or of the preceding one for the last slot
                if (p >= 0 && p < slots.size() - 1) {
                    ta.index = slots.get(p + 1).index;
                    ta.temperature = slots.get(p + 1).temperature;
                } else {
                    ta.index = slots.get(p - 1).index;
                    ta.temperature = slots.get(p - 1).temperature;
                }
            }

            return normalize(-1);
        }

        /**
         * Walks backwards so removals do not shift slots still to be checked, and lowers p for
         * each removal at or before it, so p keeps naming the same slot, or its predecessor if p
         * itself was removed.
         */
        private int removeEmpty(int p) {
            for (int i = slots.size() - 1; i >= 0; i--) {
                TimeSlot ts = slots.get(i);
                if (ts.start >= ts.end) {
                    slots.remove(i);
                    if (p >= i) {
                        p--;
                    }
                }
            }

            return p;
        }

        /**
         * The earlier neighbour takes over the later one's end; walking from the back lets a run
         * of three equal indexes collapse step by step, and p is adjusted as in removeEmpty.
         */
        private int mergeAdjacent(int p) {
            for (int i = slots.size() - 1; i >= 1; i--) {
                TimeSlot ts = slots.get(i), prev = slots.get(i - 1);
                if (ts.index == prev.index) {
                    prev.end = ts.end;
                    slots.remove(ts);
                    if (p >= i) {
                        p--;
                    }
                }
            }
            return p;
        }

        public int normalize(int p) {
            // The second merge joins neighbours that became adjacent only after the empty slots
            // between them were removed.
            int result = mergeAdjacent(removeEmpty(mergeAdjacent(p)));
            commitBounds();
            return result;
        }

        /**
         * Ignores current start and end and rebuilds them from durations; e.g. durations 420, 120,
         * 900 become [0,420][420,540][540,1440].
         */
        public void resetBounds() {
            for (int i = 0, offset = 0; i < this.slots.size(); i++) {
                slots.get(i).minStart = slots.get(i).start = offset;
                slots.get(i).maxEnd = slots.get(i).end = offset += this.slots.get(i).duration;
            }
        }

        /**
         * With l2r true it walks from p toward the front, setting each previous non-empty slot's
         * end to the current slot's start. Otherwise it walks toward the back, setting each next
         * non-empty slot's start to the current slot's end. A neighbour pushed past its own far
         * edge is clamped to zero length.
         */
        public void adjustBounds(boolean l2r, int p) {
            TimeSlot middle = slots.get(p);
            if (l2r) {
                for (int i = p; i >= 1; i--) {
                    TimeSlot act = slots.get(i);
                    TimeSlot prv = prevNonEmpty(i - 1);
                    // An empty slot is skipped while the previous slot still ends within its
                    // committed maxEnd; otherwise its end is first set to the slot at p's start.
                    if (act.end == act.start) {
                        if (prv.end <= prv.maxEnd)
                            continue;
                        act.end = middle.start;
                    }
                    prv.end = act.start;
                    if (prv.end < prv.start)
                        prv.end = prv.start;
                }
            } else {
                int lp = slots.size() - 1;
                for (int i = p; i < lp; i++) {
                    TimeSlot act = slots.get(i);
                    TimeSlot nxt = nextNonEmpty(i + 1);
                    // An empty slot is skipped while the next slot still starts at or after its
                    // committed minStart; otherwise its start is first set to the slot at p's end.
                    if (act.end == act.start) {
                        if (nxt.start >= nxt.minStart)
                            continue;
                        act.start = middle.end;
                    }
                    nxt.start = act.end;
                    if (nxt.start > nxt.end)
                        nxt.start = nxt.end;
                }
            }
        }

        /**
         * normalize ends with this, so after each edit the limits match the normalized layout.
         */
        public void commitBounds() {
            for (TimeSlot ts : slots) {
                ts.minStart = ts.start;
                ts.maxEnd = ts.end;
            }
        }
    }
}
