/*
 * Builds a dialog for creating or editing one dated schedule entry. The user picks a date, a
 * 24-hour time and an on/off state, and saving passes the channel, state, combined Calendar and
 * list position to a YearSetter. Arguments travel in a Bundle from newInstance and are read back
 * in a(), where a given TimeSlot can replace the defaults. The view built in c() then shows those
 * values. The picker callbacks onDateSet, onTimeSet and setProperty all write into the shared
 * scheduleCalendar and channelState, which save() reads. The store is not in the Bundle, so
 * setScheduleStore must be called before save runs.
 */
package cz.dratemex.ihcnfcsetter.switching;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.d;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter;
import cz.dratemex.ihcnfcsetter.setting.YearSetter;
import cz.dratemex.ihcnfcsetter.model.TimeSlot;
import cz.dratemex.ihcnfcsetter.view.ItemPickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleYearDialog extends d implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, View.OnClickListener, PropertySetter {

	/**
	 * Date and time being edited. Each picker writes only its own fields, so untouched parts keep
	 * their earlier values, and save passes this same object to the store.
	 */
	private Calendar scheduleCalendar;
	/**
	 * Current moment, filled in v(); the date picker opens on it, and it stays null until v() has
	 * run.
	 */
	private Calendar today;
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	private YearSetter scheduleStore;
	private TextView dateText;
	private TextView timeText;
	private TextView channelStateText;
	/**
	 * -1 means no state chosen yet, which blocks saving; otherwise setProperty sets 0 for off and
	 * 1 for on.
	 */
	private int channelState = -1;
	private int channel = 0;
	/**
	 * -1 marks a new entry; any other value makes bindViews show the stored date and time, and it
	 * is passed to the store unchanged.
	 */
	private int position = -1;

	/**
	 * The TimeSlot is optional and is stored only when non-null, so a() treats its absence as a
	 * new entry.
	 */
	public static ScheduleYearDialog newInstance(int channel, int position, TimeSlot timeSlot) {
		ScheduleYearDialog dialog = new ScheduleYearDialog();
		Bundle arguments = new Bundle();
		arguments.putInt("channel", channel);
		arguments.putInt("position", position);
		if(timeSlot != null) {
			arguments.putSerializable("scheduleYearSingle", timeSlot);
		}
		dialog.g(arguments);
		return dialog;
	}


	private View createView() {
		View view = LayoutInflater.from(p()).inflate(R.layout.switch_schedule_year_dialog, null, false);
		bindViews(view);
		bindSaveButton(view);
		return view;
	}

	/**
	 * Without a chosen state it only shows a toast and returns, so nothing reaches the store;
	 * otherwise the year field, channel, state, calendar and position go to the store together.
	 */
	private void save() {
		if(channelState == -1) {
			Toast.makeText(p(), R.string.switch_schedule_dialog_error_state, Toast.LENGTH_SHORT).show();
			return;
		}
		scheduleStore.performYearAction(YearSetter.YearField.year, channel, channelState, scheduleCalendar, position);
		d();
	}

	private void bindViews(View view) {
		view.findViewById(R.id.selectDate).setOnClickListener(this);
		view.findViewById(R.id.selectTime).setOnClickListener(this);
		view.findViewById(R.id.selectChannelState).setOnClickListener(this);
		dateText = (TextView) view.findViewById(R.id.selectDateText);
		timeText = (TextView) view.findViewById(R.id.selectTimeText);
		channelStateText = (TextView) view.findViewById(R.id.selectChannelStateText);
		// Only a state already loaded from a TimeSlot is shown; -1 leaves the label as the layout
		// has it.
		if(channelState >= 0) {
			channelStateText.setText(WeekSchedule.stateLabel(channelState));
		}
		// an existing entry is being edited, show its date and time
		if(position != -1) {
			dateText.setText(dateFormat.format(scheduleCalendar.getTime()));
			timeText.setText(timeFormat.format(scheduleCalendar.getTime()));
		}
	}

	private void bindSaveButton(View view) {
		view.findViewById(R.id.save).setOnClickListener(this);
	}



	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// Defaults taken from the arguments; a TimeSlot read below overrides channel and the
		// calendar.
		channel = l().getInt("channel");
		position = l().getInt("position");
		scheduleCalendar = Calendar.getInstance(Locale.getDefault());
		if(l().get("scheduleYearSingle") != null) {
			TimeSlot timeSlot = (TimeSlot) l().getSerializable("scheduleYearSingle");
			if(timeSlot != null) {
				// The slot's minute field supplies the state and its hour field the channel; the
				// date is cloned so picker edits do not change the Calendar held by the passed
				// slot.
				channelState = timeSlot.minute;
				channel = timeSlot.hour;
				scheduleCalendar = (Calendar) timeSlot.date.clone();
			}
		}
	}


	@Override
	public void setProperty(PropertySetter.ScheduleProperty channelProperty, Object value) {
		switch(channelProperty) {
		case channelState:
			if(value != null) {
				channelState = 0;
				// Any value other than the on label, compared ignoring case, counts as off: the
				// off label gives 0 and the on label 1. The cast relies on the picker delivering
				// Strings, as ItemPickerDialog does.
				if (((String) value).equalsIgnoreCase(a(R.string.on))) {
					channelState = 1;
				}
				channelStateText.setText(WeekSchedule.stateLabel(channelState));
			}
			break;
		default:
			break;
		}
	}

	public void setScheduleStore(YearSetter scheduleStore) {
		this.scheduleStore = scheduleStore;
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		Context context = p();
		Dialog dialog = new Dialog(context, f());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		// No title and a transparent window background, so only the inflated layout shows;
		// cancelling by back or an outside tap never reaches save().
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnDismissListener(this);
		dialog.setContentView(createView());
		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.save:
			save();
			break;
		case R.id.selectDate:
			// Opens on today's date, not on the calendar's stored date, so today must already have
			// been set by v().
			DatePickerDialog dialog = new DatePickerDialog(p(), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		case R.id.selectTime:
			// Opens on the calendar's current hour and minute in 24-hour mode; seconds are left as
			// they were.
			TimePickerDialog timePickerDialog = new TimePickerDialog(p(), this, scheduleCalendar.get(Calendar.HOUR_OF_DAY), scheduleCalendar.get(Calendar.MINUTE), true);
			timePickerDialog.show();
			break;
		case R.id.selectChannelState:
			// Offers the localized on and off labels; the chosen label comes back through
			// setProperty, which maps it to 1 or 0.
			ItemPickerDialog itemDialog = ItemPickerDialog.newInstance(new String[]{a(R.string.on), a(R.string.off) }, ScheduleProperty.channelState);
			itemDialog.setListener(this);
			itemDialog.a(r(), "channelStatePicker");
			break;
		}
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		// Years outside 2000–2127 inclusive are rejected and leave the calendar unchanged.
		// DatePicker months are zero-based like Calendar.MONTH, so they pass straight through.
		if(year >= 2000 && year <= 2127) {
			scheduleCalendar.set(Calendar.YEAR, year);
			scheduleCalendar.set(Calendar.MONTH, month);
			scheduleCalendar.set(Calendar.DAY_OF_MONTH, day);
			dateText.setText(dateFormat.format(scheduleCalendar.getTime()));
		} else {
			Toast.makeText(p(), R.string.yearError, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minute) {
		// Only hour and minute change, so a date picked earlier is kept.
		scheduleCalendar.set(Calendar.HOUR_OF_DAY, hour);
		scheduleCalendar.set(Calendar.MINUTE, minute);
		timeText.setText(timeFormat.format(scheduleCalendar.getTime()));
	}

	@Override
	public void v() {
		super.v();
		today = Calendar.getInstance(Locale.getDefault());
	}
}
