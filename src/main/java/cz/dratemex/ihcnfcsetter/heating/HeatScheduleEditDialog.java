/*
 * A dialog for editing one heating time slot of a week schedule: the day, start, end and
 * temperature each come from a separate picker dialog, which reports its choice back through
 * setProperty. Save checks the input, turns the chosen seconds into minutes since midnight and
 * hands one or two new TimeSlot objects to the ActionSetter listener; an interval whose end is not
 * after its start is split at midnight. Delete sends the slot position and day instead. The fields
 * from newInstance are read in a(Bundle), which has to run before c builds the view that uses
 * them, and nothing is sent when no listener has been set.
 */
package cz.dratemex.ihcnfcsetter.heating;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.d;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.setting.ActionSetter;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter;
import cz.dratemex.ihcnfcsetter.view.ItemPickerDialog;
import cz.dratemex.ihcnfcsetter.view.TempPickerDialog;
import cz.dratemex.ihcnfcsetter.view.TimePickerDialog2;

/**
 * Serves as the click listener for every button and as the PropertySetter target for all four
 * pickers, so each picker's result arrives in setProperty.
 */
public class HeatScheduleEditDialog extends d implements View.OnClickListener, PropertySetter {

    /**
     * Index 0 is Monday through 6 for Sunday; dayPosition and originalDayPosition index this
     * array, and the day picker's returned string is matched against these names.
     */
    private static final int[] dayNameResIds = {
            R.string.temp_schedule_monday,
            R.string.temp_schedule_tuesday,
            R.string.temp_schedule_wednesday,
            R.string.temp_schedule_thursday,
            R.string.temp_schedule_friday,
            R.string.temp_schedule_saturday,
            R.string.temp_schedule_sunday};

    private TextView dayText, tempText;

    private ActionSetter scheduleListener;

    /**
     * originalDayPosition keeps the day the dialog opened with, so setProperty can tell whether an
     * existing slot is being moved to another day.
     */
    private int dayPosition = 0, originalDayPosition = 0;

    /**
     * Seconds since midnight, the unit the time pickers use; slots store minutes, so values are
     * multiplied or divided by 60 when converting.
     */
    private int fromSeconds = 0;

    private int toSeconds = 0;

    /**
     * -1 means no temperature chosen yet; saveSchedule refuses to save in that state.
     */
    private double temperature = -1;

    private WeekSchedule schedule;

    /**
     * Slot passed in for editing, null for a new one; on save it is replaced by freshly built
     * slots.
     */
    private WeekSchedule.TimeSlot editedEntry;

    /**
     * A position of -1 marks a new entry (see a(Bundle)), and it is passed unchanged to the
     * listener on delete and save.
     */
    private int position;
    /**
     * Index of the edited slot, or -1 until saveEntry or saveOvernightEntry assigns the next free
     * index for the day.
     */
    private int entryId;

    /**
     * Only updated for existing entries; when true, delete is refused and save also passes
     * originalDayPosition.
     */
    private boolean dayChanged = false;

    private boolean isNewEntry = false;

    /**
     * The slot is stored under the key "mode"; pass position -1 to create a new entry.
     */
    public static HeatScheduleEditDialog newInstance(final WeekSchedule schedule, final WeekSchedule.TimeSlot slot,
                                                     final int dayPosition, final int position, final boolean limitEditing) {
        final HeatScheduleEditDialog fragment = new HeatScheduleEditDialog();
        final Bundle args = new Bundle();
        args.putSerializable("schedule", schedule);
        args.putSerializable("mode", slot);
        args.putInt("dayPosition", dayPosition);
        args.putInt("position", position);
        args.putBoolean("limitEditing", limitEditing);
        fragment.g(args);
        return fragment;
    }

    /**
     * Reads the schedule, slot, day and position back under the keys that newInstance writes.
     */
    @Override
    public void a(final Bundle savedInstanceState) {
        super.a(savedInstanceState);
        this.schedule = (WeekSchedule) l().getSerializable("schedule");
        editedEntry = (WeekSchedule.TimeSlot) l().getSerializable("mode");
        dayPosition = l().getInt("dayPosition");
        position = l().getInt("position");
        // Without a slot there is no index yet, so -1 defers picking one until save.
        entryId = editedEntry == null ? -1 : editedEntry.index;
        originalDayPosition = l().getInt("dayPosition");
        if (position == -1) {
            isNewEntry = true;
        }
    }

    /**
     * Called by the picker dialogs; a null value leaves the field and its label untouched.
     */
    @Override
    public void setProperty(final PropertySetter.ScheduleProperty property, final Object value) {
        switch (property) {
            case days:
                if (value != null) {
                    for (int index = 0; index < dayNameResIds.length; index++) {
                        // Case-insensitive match against the same localized names the day picker
                        // was given; if nothing matches, dayPosition stays as it was.
                        if (((String) value).equalsIgnoreCase(a(dayNameResIds[index]))) {
                            if (!isNewEntry) {
                                // Picking the original day again clears dayChanged, so a slot
                                // moved and moved back counts as unchanged.
                                if (originalDayPosition != index) {
                                    dayChanged = true;
                                } else {
                                    dayChanged = false;
                                }
                            }
                            dayPosition = index;
                            break;
                        }
                    }
                    dayText.setText(a(dayNameResIds[dayPosition]));
                }
                break;
            case fromTime:
                if (value != null) {
                    fromSeconds = ((Integer) value);
                    // Example: 27000 seconds gives 7 hours and (27000 - 25200) / 60 = 30 minutes,
                    // shown as "07:30".
                    final int hours = fromSeconds / 3600;
                    final int minutes = (fromSeconds - hours * 3600) / 60;
                    ((TextView) e().findViewById(R.id.selectFromText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
                }
                break;
            case toTime:
                if (value != null) {
                    toSeconds = ((Integer) value);
                    final int hours = toSeconds / 3600;
                    final int minutes = (toSeconds - hours * 3600) / 60;
                    ((TextView) e().findViewById(R.id.selectToText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
                }
                break;
            case temperature:
                if (value != null) {
                    // Shown with one decimal in the default locale, so 21.5 may appear as "21,5
                    // °C" where a comma is the decimal mark.
                    temperature = ((Double) value);
                    tempText.setText(String.format(Locale.getDefault(), "%.1f \u00B0C", temperature));
                }
                break;
        }
    }

    public void setScheduleListener(final ActionSetter scheduleListener) {
        this.scheduleListener = scheduleListener;
    }

    /**
     * Cancelable by back or by touching outside, with no title and a transparent window
     * background; this class is registered as the dismiss listener.
     */
    @Override
    public Dialog c(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(p(), f());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setOnDismissListener(this);
        final View view = createDialogView();
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.delete:
                if (scheduleListener != null) {
                    // A slot whose day was changed in this dialog cannot be deleted, because
                    // position refers to a slot on the original day, not on the day now selected.
                    if (dayChanged) {
                        Toast.makeText(p(), R.string.temp_schedule_dialog_error_day_changed, Toast.LENGTH_SHORT).show();
                    } else {
                        scheduleListener.performAction(ActionSetter.ScheduleAction.deleteTimeSchedule, position, dayPosition);
                    }
                }
                // d() runs on this path whether or not the delete was sent.
                d();
                break;
            case R.id.save:
                // validateInput runs first, so saveSchedule only runs once a day is chosen and the
                // interval limit allows the entry.
                try {
                    if (validateInput()) {
                        saveSchedule();
                    }
                } catch (final NumberFormatException nfe) {
                    Toast.makeText(p(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.selectDay:
                // Names are built in dayNameResIds order, so the string that comes back can be
                // matched by index in setProperty.
                final String[] items = new String[dayNameResIds.length];
                for (int index = 0; index < dayNameResIds.length; index++) {
                    items[index] = a(dayNameResIds[index]);
                }
                final ItemPickerDialog daysPicker = ItemPickerDialog.newInstance(items, PropertySetter.ScheduleProperty.days);
                daysPicker.setListener(this);
                daysPicker.a(r(), "dayPicker");
                break;
            case R.id.selectFrom:
                // Each time picker is seeded with the current value in seconds, which is 0 when
                // nothing was chosen yet.
                final TimePickerDialog2 fromPicker = TimePickerDialog2.newInstance(PropertySetter.ScheduleProperty.fromTime, fromSeconds);
                fromPicker.setListener(this);
                fromPicker.a(r(), "fromPicker");
                break;
            case R.id.selectTo:
                final TimePickerDialog2 toPicker = TimePickerDialog2.newInstance(PropertySetter.ScheduleProperty.toTime, toSeconds);
                toPicker.setListener(this);
                toPicker.a(r(), "toPicker");
                break;
            case R.id.selectTemp:
                final TempPickerDialog tempPicker = TempPickerDialog.newInstance(PropertySetter.ScheduleProperty.temperature, temperature, 40, schedule.defaultTemperature, 0.5);
                tempPicker.setListener(this);
                tempPicker.a(r(), "tempPicker");
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order and the first failure picks the toast; a successful save calls d() and
     * leaves no toast.
     */
    private void saveSchedule() {
        Toast toast = null;
        if (dayPosition == -1) {
            toast = Toast.makeText(p(), R.string.setDay, Toast.LENGTH_SHORT);
        } else if (this.fromSeconds / 3600 * 60 + ((this.fromSeconds - this.fromSeconds / 3600 * 3600) / 60) > 1440) {
            toast = Toast.makeText(p(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT);
        } else if (this.toSeconds / 3600 * 60 + ((this.toSeconds - this.toSeconds / 3600 * 3600) / 60) > 1440) {
            toast = Toast.makeText(p(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT);
        } else if (this.temperature == -1) {
            toast = Toast.makeText(p(), R.string.temp_schedule_dialog_error_temp, Toast.LENGTH_SHORT);
        } else {
            final int fromHours = fromSeconds / 3600;
            final int fromMinutes = (fromSeconds - fromHours * 3600) / 60;
            final int toHours = toSeconds / 3600;
            final int toMinutes = (toSeconds - toHours * 3600) / 60;
            // End not after start means the interval runs past midnight: 22:00 to 06:00 compares
            // 360 <= 1320. Equal times such as 08:00 to 08:00 also take this path and become 480
            // to 1440 plus 0 to 480.
            if ((toHours * 60 + toMinutes) <= (fromHours * 60 + fromMinutes)) {
                // interval crosses midnight, split into current and next day
                saveOvernightEntry(fromHours, fromMinutes, toHours, toMinutes, temperature);
                d();
            } else {
                // All three must hold to block the save, so existing entries and intervals not
                // lying inside an existing slot are saved even when the day is at its limit.
                if (overlapsExisting(fromHours, fromMinutes, toHours, toMinutes) && exceedsIntervalLimit(dayPosition, 1, temperature) && isNewEntry) {
                    toast = Toast.makeText(p(), a(R.string.maxIntervals,
                            "6"), Toast.LENGTH_SHORT);
                } else {
                    saveEntry(fromHours, fromMinutes, toHours, toMinutes, temperature);
                    d();
                }
            }
        }
        // Only rejected paths leave a toast to show.
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * Returns the highest index on the given day plus one; an empty day gives 1.
     */
    private int nextEntryId(int day) {
        int index = 0;
        for (WeekSchedule.TimeSlot slot : schedule.days[day].slots) {
            if (slot.index > index) {
                index = slot.index;
            }
        }
        index++;
        return index;
    }

    private View createDialogView() {
        final LayoutInflater inflater = LayoutInflater.from(p());
        // Inflated without a parent, since the view becomes the dialog's content in c.
        final View view = inflater.inflate(R.layout.heat_schedule_edit_dialog_new, null, false);

        bindPickerViews(view);
        bindActionButtons(view);

        return view;
    }

    /**
     * Builds a new slot rather than changing the one passed in; an existing entry keeps its index,
     * a new one gets the next free index on dayPosition.
     */
    private void saveEntry(final int fromHours, final int fromMinutes, final int toHours, final int toMinutes, final double temperature) {

        editedEntry = new WeekSchedule.TimeSlot();

        if (entryId == -1) {
            entryId = nextEntryId(dayPosition);
        }
        editedEntry.index = entryId;
        editedEntry.temperature = temperature;
        // Minutes since midnight: 07:30 to 09:00 gives start 450, end 540 and duration 90.
        editedEntry.start = fromHours * 60 + fromMinutes;
        editedEntry.end = toHours * 60 + toMinutes;
        editedEntry.duration = editedEntry.end - editedEntry.start;

        if (scheduleListener != null) {
            // For a moved slot the original day is passed as an extra argument next to the new
            // day.
            if (dayChanged) {
                scheduleListener.performAction(ActionSetter.ScheduleAction.addCurrentDaySchedule, editedEntry, position, dayPosition, originalDayPosition);
            } else {
                scheduleListener.performAction(ActionSetter.ScheduleAction.addCurrentDaySchedule, editedEntry, position, dayPosition);
            }
        }
    }

    /**
     * Counts distinct non-default temperatures already on the day and reports whether adding this
     * temperature would make more than 6.
     */
    private boolean exceedsIntervalLimit(final int dayPosition, final int duplicateEntries, final double temperature) {
        final Map<Integer, WeekSchedule.TimeSlot> slotsByKey = new TreeMap<>(Collections.reverseOrder());
        for (final WeekSchedule.TimeSlot timeSlot : schedule.getDay(dayPosition).slots) {
            //do not count defaults
            if (timeSlot.temperature != schedule.defaultTemperature) {
                // The key is twice the temperature truncated, so 21.0 and 21.4 both map to 42 and
                // count once, while 21.5 maps to 43.
                final double value = timeSlot.temperature * 2;
                final int key = (int) value;
                if (!slotsByKey.containsKey(key)) {
                    slotsByKey.put(key, timeSlot);
                }
            }
        }
        // A temperature already on the day adds nothing; otherwise duplicateEntries is added. Six
        // distinct values plus a new seventh gives 7 > 6, so true.
        final int newKey = (int) (temperature * 2);
        int duplicates = 0;
        if (!slotsByKey.containsKey(newKey)) {
            duplicates = duplicateEntries;
        }
        if (slotsByKey.size() + duplicates > 6) {
            return true;
        }
        return false;
    }

    /**
     * True only when the new interval lies strictly inside an existing slot: with a slot 480–720,
     * a new 540–600 is true, but 480–600 is false because its start is not after 480.
     */
    private boolean overlapsExisting(final int fromHours, final int fromMinutes, final int toHours, final int toMinutes) {
        boolean result = false;
        final WeekSchedule.TimeSlot newEntry = new WeekSchedule.TimeSlot();
        newEntry.start = fromHours * 60 + fromMinutes;
        newEntry.end = toHours * 60 + toMinutes;
        newEntry.duration = newEntry.end - newEntry.start;
        for (final WeekSchedule.TimeSlot timeSlot : schedule.getDay(dayPosition).slots) {
            if ((newEntry.start > timeSlot.start) && (newEntry.start < timeSlot.end) && (newEntry.end < timeSlot.end)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Sends the part from the start time to 1440 on dayPosition, using the same index and
     * moved-day rules as saveEntry, then the part from 0 to the end time as a next-day slot.
     */
    private void saveOvernightEntry(final int fromHours, final int fromMinutes, final int toHours, final int toMinutes, final double temperature) {
        editedEntry = new WeekSchedule.TimeSlot();

        if (entryId == -1) {
            entryId = nextEntryId(dayPosition);
        }
        editedEntry.index = entryId;
        editedEntry.start = fromHours * 60 + fromMinutes;
        editedEntry.end = 1440;
        editedEntry.duration = editedEntry.end - editedEntry.start;
        editedEntry.temperature = temperature;

        if (scheduleListener != null) {
            // As in saveEntry, a moved entry also passes the original day.
            if (dayChanged) {
                scheduleListener.performAction(ActionSetter.ScheduleAction.addCurrentDaySchedule, editedEntry, position, dayPosition, originalDayPosition);
            } else {
                scheduleListener.performAction(ActionSetter.ScheduleAction.addCurrentDaySchedule, editedEntry, position, dayPosition);
            }
        }

        // A new object leaves the first-half slot already handed to the listener unchanged. The
        // next day wraps, so Sunday (6) continues on Monday (0).
        editedEntry = new WeekSchedule.TimeSlot();

        // The next-day half takes an index that is free on the next day, so it joins no slot there.
        editedEntry.index = nextEntryId((dayPosition + 1) % 7);
        editedEntry.start = 0;
        editedEntry.end = toHours * 60 + toMinutes;
        editedEntry.duration = editedEntry.end - editedEntry.start;
        editedEntry.temperature = temperature;

        // An end of 00:00 gives a next-day part with duration 0, which is not sent.
        if (scheduleListener != null && editedEntry.duration != 0) {
            scheduleListener.performAction(ActionSetter.ScheduleAction.addNextDaySchedule, editedEntry, -1, dayPosition);
        }
    }

    /**
     * Wires the four picker rows and fills their labels from the slot passed in; without one the
     * times stay 0 and the temperature -1.
     */
    private void bindPickerViews(final View view) {
        view.findViewById(R.id.selectDay).setOnClickListener(this);
        view.findViewById(R.id.selectFrom).setOnClickListener(this);
        view.findViewById(R.id.selectTo).setOnClickListener(this);
        view.findViewById(R.id.selectTemp).setOnClickListener(this);
        dayText = (TextView) view.findViewById(R.id.selectDayText);
        tempText = (TextView) view.findViewById(R.id.selectTempText);

        // -1 means no day yet; otherwise the label is set from the string resource for that day.
        if (dayPosition != -1) {
            dayText.setText(dayNameResIds[dayPosition]);
        }
        if (editedEntry != null) {
            // Slot minutes back to seconds: start 450 becomes 27000, shown as "07:30".
            fromSeconds = editedEntry.start * 60;
            final int fromHours = fromSeconds / 3600;
            final int fromMinutes = (fromSeconds - fromHours * 3600) / 60;
            final TextView selectFromText = (TextView) view.findViewById(R.id.selectFromText);
            selectFromText.setText(String.format("%02d", fromHours) + ":" + String.format("%02d", fromMinutes));

            toSeconds = editedEntry.end * 60;
            final int toHours = toSeconds / 3600;
            final int toMinutes = (toSeconds - toHours * 3600) / 60;
            final TextView selectToText = (TextView) view.findViewById(R.id.selectToText);
            selectToText.setText(String.format("%02d", toHours) + ":" + String.format("%02d", toMinutes));

            temperature = editedEntry.temperature;
            // A negative temperature, such as the -1 placeholder, leaves the label as the layout
            // defines it.
            if (temperature >= 0) {
                tempText.setText(String.format(Locale.getDefault(), "%.1f \u00B0C", temperature));
            }
        }
    }

    private void bindActionButtons(final View view) {
        view.findViewById(R.id.delete).setOnClickListener(this);
        view.findViewById(R.id.save).setOnClickListener(this);

        // Delete is hidden when no slot was passed in, since there is nothing yet to delete.
        if (editedEntry == null) {
            view.findViewById(R.id.delete).setVisibility(View.GONE);
        }
    }

    /**
     * Runs before saveSchedule and shows at most one toast; returns false to stop the save.
     */
    private boolean validateInput() {
        boolean result = true;
        Toast toast = null;
        if (dayPosition == -1) {
            toast = Toast.makeText(p(), R.string.selectDay, Toast.LENGTH_SHORT);
            result = false;
        } else if (exceedsIntervalLimit(dayPosition, 1, temperature) && isNewEntry) {
            toast = Toast.makeText(p(), a(R.string.maxIntervals,
                    "6"), Toast.LENGTH_SHORT);
            result = false;
        }
        if (toast != null) {
            toast.show();
        }
        return result;
    }

}
