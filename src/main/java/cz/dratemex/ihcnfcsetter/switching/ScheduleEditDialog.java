package cz.dratemex.ihcnfcsetter.switching;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.d;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.setting.ActionSetter;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter;
import cz.dratemex.ihcnfcsetter.view.ItemPickerDialog;

/**
 * Dialog for editing one time slot of a WeekSchedule. Picker choices come back through
 * setProperty, and the result goes to the ActionSetter listener.
 */
public class ScheduleEditDialog extends d implements View.OnClickListener, PropertySetter {

    /**
     * The order must match dayPosition (0 is Monday, 6 is Sunday). setProperty maps a picked label
     * back to its index by case-insensitive comparison with these strings.
     */
    private static final int[] dayNameIds = new int[] {R.string.temp_schedule_monday, R.string.temp_schedule_tuesday,
            R.string.temp_schedule_wednesday, R.string.temp_schedule_thursday, R.string.temp_schedule_friday,
            R.string.temp_schedule_saturday, R.string.temp_schedule_sunday};

    private ActionSetter listener;
    private WeekSchedule schedule;
    private int dayPosition = 0; // 0-6 from Monday to Sunday or -1 for no day.
    /**
     * The day the dialog was opened for. It stays fixed so that a later day selection can be
     * detected and passed to the listener as the source day.
     */
    private int originalDayPosition = 0;
    private int fromSeconds = 0;
    private int toSeconds = 0;
    /**
     * -1 means no state was chosen, and saveEntry refuses to save while it stays -1. The picker
     * sets 0 for OFF and 1 for ON.
     */
    private double channelState = -1;
    private int channel = 0; //0 for Channel 1 or 1 for Channel 2.
    private int position;
    /**
     * Index of the edited slot, or -1 for a new entry; addSchedule replaces -1 with the next free
     * index.
     */
    private int entryId;
    /**
     * Set only while limitEditing is false. A true value blocks deletion.
     */
    private boolean dayChanged = false;
    private WeekSchedule.TimeSlot entry; // maybe from intent
    private boolean limitEditing = false; // set when position is -1

    private TextView dayText;
    private TextView channelText;
    private TextView channelStateText;



    public ScheduleEditDialog() {
        // Required empty public constructor
    }

    /**
     * This method creates new instance of this fragment depending on mode.
     * @param schedule  actual schedule used for finding a free slot index.
     * @param entry  actual entry to display of null for new entry.
     * @param dayPosition 0-6 day from Monday to Sunday.
     * @param position  position of the entry within the day; -1 limits day editing.
     * @param limitEditing flag stored in the arguments.
     * @param channel  0 for Channel 1 or 1 for Channel 2.
     * @return new instance of this fragment.
     */
    public static ScheduleEditDialog newInstance(WeekSchedule schedule, WeekSchedule.TimeSlot entry, int dayPosition,
                                                int position, boolean limitEditing, int channel) {
        ScheduleEditDialog fragment = new ScheduleEditDialog();
        Bundle args = new Bundle();
        args.putSerializable("schedule", schedule);
        // The "mode" key holds the entry itself; the fragment reads it back under the same key.
        args.putSerializable("mode", entry);
        args.putInt("dayPosition", dayPosition);
        args.putInt("position", position);
        args.putBoolean("limitEditing", limitEditing);
        args.putInt("channel", channel);
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        schedule = (WeekSchedule) l().getSerializable("schedule");
        entry = (WeekSchedule.TimeSlot) l().getSerializable("mode");
        dayPosition = l().getInt("dayPosition");
        position = l().getInt("position");
        channel = l().getInt("channel");
        entryId = entry == null ? -1 : entry.index;
        // Reads the same argument as dayPosition but is never changed afterwards.
        originalDayPosition = l().getInt("dayPosition");
        // limitEditing follows position alone; a position of -1 turns off day-change tracking.
        if (position == -1) limitEditing = true;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(p(), f());

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(this);
        dialog.setContentView(createView());

        return dialog;
    }

    /**
     * This method creates UI of this dialog.
     * @return root view for passing to dialog.setContentView.
     */
    private View createView() {
        View rootView = LayoutInflater.from(p()).inflate(R.layout.switch_schedule_edit_dialog_new, null, false);
        initViews(rootView);
        setupButtons(rootView);
        return rootView;
    }

    /**
     * This method init all layout fields, update them and listening on click.
     * @param rootView  root layout
     */
    private void initViews(View rootView) {
        rootView.findViewById(R.id.selectDay).setOnClickListener(this);
        rootView.findViewById(R.id.selectFrom).setOnClickListener(this);
        rootView.findViewById(R.id.selectTo).setOnClickListener(this);
        rootView.findViewById(R.id.selectChannel).setOnClickListener(this);
        rootView.findViewById(R.id.selectChannelState).setOnClickListener(this);
        // The channel row is hidden, so channel keeps the value given to newInstance.
        rootView.findViewById(R.id.selectChannel).setVisibility(View.GONE);
        dayText = (TextView) rootView.findViewById(R.id.selectDayText);
        channelText = (TextView) rootView.findViewById(R.id.selectChannelText);
        channelStateText = (TextView) rootView.findViewById(R.id.selectChannelStateText);
        // -1 means no day, and the day text keeps its layout default; indexing dayNameIds with -1
        // would throw.
        if (dayPosition != -1) dayText.setText(dayNameIds[dayPosition]);

        if (entry != null) {

            // Slot times are stored in minutes but are kept here in seconds, like the picker
            // results. For example, start 450 becomes 27000 s and shows as 07:30.
            fromSeconds = entry.start * 60;
            int hour = fromSeconds / 3600;
            int minute = (fromSeconds - hour * 3600) / 60;
            TextView fromText = (TextView) rootView.findViewById(R.id.selectFromText);
            fromText.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));


            toSeconds = entry.end * 60;
            hour = toSeconds / 3600;
            minute = (toSeconds - hour * 3600) / 60;
            TextView toText = (TextView) rootView.findViewById(R.id.selectToText);
            toText.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));

            channelState = entry.group;
            // A negative group leaves the state label unset.
            if (channelState >= 0) {
                channelStateText.setText(WeekSchedule.stateLabel((int)channelState));
            }
            if (channel >= 0 ) {
                channelText.setText(WeekSchedule.channelLabel(channel));
            }

        }
    }

    /**
     * This method listens for the save and delete buttons and show (hide) delete button.
     * @param rootView  root layout
     */
    private void setupButtons(View rootView) {

        rootView.findViewById(R.id.delete).setOnClickListener(this);
        rootView.findViewById(R.id.save).setOnClickListener(this);

        // A new entry has nothing to delete.
        if (entry == null) rootView.findViewById(R.id.delete).setVisibility(View.GONE);

    }

    /**
     * This interface implementation method is responsible for handling clicks on child dialogs entries.
     * @param property  type of property
     * @param value  string or integer value
     */
    @Override
    public void setProperty(ScheduleProperty property, Object value) {

        switch (property) {
            case days:
                if (value != null) {
                    for (int i = 0; i < dayNameIds.length; i++) {
                        // If no label matches, dayPosition keeps its previous value and the text
                        // is refreshed from it.
                        if (((String) value).equalsIgnoreCase(a(dayNameIds[i]))) {
                            if (!limitEditing) { // day change is tracked only without limited editing
                                // Picking the original day again clears the flag.
                                if (originalDayPosition != i) dayChanged = true; else dayChanged = false;
                            }
                            dayPosition = i;

                            break;
                        }

                    }
                    dayText.setText(a(dayNameIds[dayPosition]));
                }
                break;

            case fromTime:
                if (value != null) {
                    // The value is seconds since midnight; anything other than an Integer fails
                    // the cast.
                    fromSeconds = (int) value;
                    int hour = fromSeconds / 3600;
                    int minute = (fromSeconds - hour * 3600) / 60;
                    TextView fromText = (TextView) e().findViewById(R.id.selectFromText);
                    fromText.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                }
                break;

            case toTime:
                if (value != null) {
                    toSeconds = (int) value;
                    int hour = toSeconds / 3600;
                    int minute = (toSeconds - hour * 3600) / 60;
                    TextView toText = (TextView) e().findViewById(R.id.selectToText);
                    toText.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                }
                break;

            case channel:
                if (value != null) {
                    // Any label other than the channel 2 string maps to channel 0.
                    channel = 0; // defaul channel 1.
                    if (((String) value).equalsIgnoreCase(a(R.string.channel2))) channel = 1; // set channel 2.
                    channelText.setText(WeekSchedule.channelLabel(channel));
                }
                break;

            case channelState:
                if (value != null) {
                    // Any label other than the ON string maps to OFF (0).
                    channelState = 0; // defaul OFF state.
                    if (((String) value).equalsIgnoreCase(a(R.string.on))) channelState = 1; // set ON.
                    channelStateText.setText(WeekSchedule.stateLabel((int) channelState));
                }
                break;
        }

    }

    /**
     * Sets the listener that receives the schedule changes.
     * @param listener  listener for schedule actions.
     */
    public void setListener(ActionSetter listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.selectDay:
                String[] dayListNames = new String[dayNameIds.length];
                for (int id = 0; id < dayNameIds.length; id++) {
                    dayListNames[id] = a(dayNameIds[id]);
                }

                ItemPickerDialog dayPicker = ItemPickerDialog.newInstance(dayListNames, ScheduleProperty.days);
                dayPicker.setListener(this);
                dayPicker.a(r(), "dayPicker");
                break;


            case R.id.selectFrom:
                // Splits seconds for the picker. For example, 27000 s gives 7 h and 30 min.
                int hour = fromSeconds / 3600;
                int minute = (fromSeconds - hour * 3600) / 60;
                TimePickerDialog fromDialog = new TimePickerDialog(p(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // The picker gives hours 0-23 and minutes 0-59, so the value stays below
                        // 86400.
                        fromSeconds = hour * 3600 + minute * 60;
                        TextView fromText = (TextView) e().findViewById(R.id.selectFromText);
                        fromText.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                    }
                }, hour, minute, true);
                fromDialog.show();
                break;

            case R.id.selectTo:
                hour = toSeconds / 3600;
                minute = (toSeconds - hour * 3600) / 60;
                TimePickerDialog toDialog = new TimePickerDialog(p(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        toSeconds = hour * 3600 + minute * 60;
                        TextView toText = (TextView) e().findViewById(R.id.selectToText);
                        toText.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
                    }
                }, hour, minute, true);
                toDialog.show();
                break;

            case R.id.selectChannel:

                String[] channelListNames = new String[] {a(R.string.channel1), a(R.string.channel2)};

                ItemPickerDialog channelPicker = ItemPickerDialog.newInstance(channelListNames, ScheduleProperty.channel);
                channelPicker.setListener(this);
                channelPicker.a(r(), "channelPicker");
                break;

            case R.id.selectChannelState:

                String[] channelStateListNames = new String[] {a(R.string.on), a(R.string.off)};

                ItemPickerDialog channelStatePicker = ItemPickerDialog.newInstance(channelStateListNames, ScheduleProperty.channelState);
                channelStatePicker.setListener(this);
                channelStatePicker.a(r(), "channelStatePicker");
                break;

            case R.id.save:
                try {
                    if (isDaySelected()) {
                        saveEntry();
                    }
                } catch (NumberFormatException exception) {
                    Toast.makeText(p(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.delete:
                if (listener != null) {
                    // Deletion passes position together with the current dayPosition. After a day
                    // change the two refer to different days, so the delete is refused with a
                    // message.
                    if (dayChanged) {
                        Toast.makeText(p(), R.string.temp_schedule_dialog_error_day_changed, Toast.LENGTH_SHORT).show();
                    } else {

                        listener.performAction(ActionSetter.ScheduleAction.deleteTimeSchedule, position, dayPosition);
                    }
                }
                // The dialog closes whether or not anything was deleted.
                this.d();
                break;
        } // switch end
    }


    /**
     * This method checks if day was selected, show message if not.
     * @return true if day was selected, otherwise false.
     */
    private boolean isDaySelected() {
        if (dayPosition == -1) {
            Toast.makeText(p(), R.string.selectDay, Toast.LENGTH_SHORT).show();
            return false;
        } else
            return true;
    }

    /**
     * This method checks the selected times, channelState and channel. Then depending on from < to adds a new entry
     * or in case from >= to adds two entries.
     */
    private void saveEntry() {
        Toast errorMsg = null; // message for error handling

        if (dayPosition != -1) {
            int hourStart = fromSeconds / 3600;
            int minuteStart = (fromSeconds - hourStart * 3600) / 60;
            int startTime = hourStart * 60 + minuteStart; // Start of activity in minutes.

            // Exactly 1440 (24:00) still passes; only larger values are rejected.
            if (startTime > 24 * 60) { // startTime in minutes up to 1440.
                errorMsg = Toast.makeText(p(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT);

            } else {
                int hourEnd = toSeconds / 3600;
                int minuteEnd = (toSeconds - hourEnd * 3600) / 60;
                int endTime = hourEnd * 60 + minuteEnd;
                if (endTime > 24 * 60) { //endTime in minutes up to 1440.
                    errorMsg = Toast.makeText(p(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT);

                } else {

                    if (channelState == -1) {
                        errorMsg = Toast.makeText(p(), R.string.switch_schedule_dialog_error_state, Toast.LENGTH_SHORT);

                    } else {

                        if (channel != -1) {
                            // An end at or before the start crosses midnight. For 22:00-06:00
                            // (1320 to 360), the result is 1320-1440 on this day and 0-360 on the
                            // next. Equal times such as 08:00-08:00 are also split, into 480-1440
                            // and 0-480.
                            if (endTime <= startTime) {
                                addOvernightSchedule(hourStart, minuteStart, hourEnd, minuteEnd, channelState, channel);
                            } else {
                                addSchedule(hourStart, minuteStart, hourEnd, minuteEnd, channelState, channel);
                            }
                            // The dialog closes only after an entry was passed on. On error it
                            // stays open and the message is shown.
                            d();

                        } else {
                            errorMsg = Toast.makeText(p(), R.string.switch_schedule_dialog_error_channel, Toast.LENGTH_SHORT);

                        }
                    }
                }
            }

        } else {
            errorMsg = Toast.makeText(p(), R.string.setDay, Toast.LENGTH_SHORT);
        }

        //show error if errorMsg != null only
        if (errorMsg != null) errorMsg.show();

    }

    /**
     * This method adds to schedule a new timeSchedule with parameters from arguments for selected day.
     * A new entry gets the next free id; when the day was changed, the original day is passed too.
     * @param hourStart hour start
     * @param minuteStart minute start
     * @param hourEnd  hour end
     * @param minuteEnd minute end
     * @param state state
     * @param channel channel
     */
    private void addSchedule(int hourStart, int minuteStart, int hourEnd, int minuteEnd, double state, int channel) {

        entry = new WeekSchedule.TimeSlot();
        // Only a new entry takes a fresh index; an edited entry keeps its own.
        if (entryId == -1) entryId = nextFreeId(dayPosition);
        entry.index = entryId;
        entry.group = state;
        entry.channel = channel;
        // The int state is the group value truncated.
        entry.state = (int) state;
        entry.start = hourStart * 60 + minuteStart;
        entry.end = hourEnd * 60 + minuteEnd;
        // Length in minutes; 480-1020 gives 540.
        entry.length = entry.end - entry.start;
        if (listener != null)
            if (dayChanged) {
                // originalDayPosition is passed only when the day changed, so the listener can
                // handle the source day.
                listener.performAction(ActionSetter.ScheduleAction.addCurrentDaySchedule, entry, position, dayPosition, originalDayPosition);
            } else {
                listener.performAction(ActionSetter.ScheduleAction.addCurrentDaySchedule, entry, position, dayPosition);
            }

    }

    /**
     * This method returns next free id on the given day.
     */
    private int nextFreeId(int day) {
        int freeId = 0;
        // Returns the first position where a slot's index differs from its count. Indexes 0,1,3
        // give 2, indexes 0,1,2 give 3, and an empty day gives 0. A gap is found this way only
        // when the slots are ordered by index.
        for (WeekSchedule.TimeSlot slot : schedule.days[day].slots) {
            if (slot.index != freeId) return freeId;
            freeId++;
        }
        return freeId;
    }

    /**
     * This method adds to schedule a new two timeSchedules with parameters from arguments for overnight (after midnight).
     * The first one ends at midnight of the selected day, the second one starts at midnight of the next day
     * and is added only when it is not empty.
     * @param hourStart hour start
     * @param minuteStart minute start
     * @param hourEnd  hour end
     * @param minuteEnd minute end
     * @param state state
     * @param channel channel
     */
    private void addOvernightSchedule(int hourStart, int minuteStart, int hourEnd, int minuteEnd, double state, int channel) {
        // first input
        entry = new WeekSchedule.TimeSlot();
        // As in addSchedule, only a new entry takes a fresh index.
        if (entryId == -1) entryId = nextFreeId(dayPosition);
        entry.index = entryId;
        entry.start = hourStart * 60 + minuteStart;
        // The first half always runs to the end of the selected day (1440 min).
        entry.end = 24 * 60;
        entry.length = entry.end - entry.start;
        entry.group = state;
        entry.channel = channel;
        entry.state = (int) state;
        if (listener != null) {
            // The first half goes to the selected day with the original position; as in
            // addSchedule, a moved entry also passes the original day.
            if (dayChanged) {
                listener.performAction(ActionSetter.ScheduleAction.addCurrentDaySchedule, entry, position, dayPosition, originalDayPosition);
            } else {
                listener.performAction(ActionSetter.ScheduleAction.addCurrentDaySchedule, entry, position, dayPosition);
            }
        }
        // next day input with last overnight day, under an index that is free on that day.
        entry = new WeekSchedule.TimeSlot();
        entry.index = nextFreeId((dayPosition + 1) % 7);
        entry.start = 0;
        entry.end = hourEnd * 60 + minuteEnd;
        entry.length = entry.end - entry.start;
        entry.group = state;
        entry.channel = channel;
        entry.state = (int) state;
        // An end of 00:00 gives a zero-length second half, which is not sent. So 22:00-00:00
        // yields only the 1320-1440 entry.
        if (listener != null)
            if (entry.length != 0) listener.performAction(ActionSetter.ScheduleAction.addNextDaySchedule,
                    entry, -1, dayPosition);

    }


}
