/*
 * Lets the user edit the single-date switch times for one channel of a week schedule and store
 * them back into a Schedule. onCreate decodes the schedule's data into a WeekSchedule and takes
 * its singleDatesOn list for channel 1, or singleDatesOff otherwise. The intervals field refers to
 * that same list, so adds, edits and deletes change the decoded schedule directly.
 * ScheduleYearDialog hands new or edited slots back through performYearAction, and YearAdapter
 * draws the rows straight from intervals. Save re-encodes the whole WeekSchedule into
 * schedule.data and reopens the schedule menu with it.
 */
package cz.dratemex.ihcnfcsetter.switching;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.activity.BaseActivity;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.model.TimeSlot;
import cz.dratemex.ihcnfcsetter.setting.YearSetter;
import cz.dratemex.ihcnfcsetter.view.ConfirmDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivitySwitchScheduleYear extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, YearSetter {
	/**
	 * Shared by the list rows and the delete prompt, so both show a slot's date the same way.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());
	private List<TimeSlot> intervals = new ArrayList<>();
	/**
	 * A value of 1 selects the on-dates list. Any other value, including the default 0 used when
	 * no extra is given, selects the off-dates list.
	 */
	private int channel = 0;
	private YearAdapter adapter;
	private ListView listView;
	private WeekSchedule scheduleSwitch;
	private Schedule schedule;

	private void showExitDialog(int messageRes) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(messageRes).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The schedule is passed on without re-encoding its data, so list edits made since
				// the last save do not reach the menu.
				ActivitySwitchScheduleYear.this.startActivity(new Intent(ActivitySwitchScheduleYear.this, ActivitySwitchScheduleMenu.class).putExtra("schedule", ActivitySwitchScheduleYear.this.schedule).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		}).create();
		dialog.show();
	}

	// Checks whether the schedule still fits when the edited list is used for the current channel
	private boolean canAddInterval() {
		// The trial schedule takes the same list references as scheduleSwitch and swaps in
		// intervals only for the channel being edited. fitsPayload then judges the whole schedule
		// as it would be encoded.
		WeekSchedule dummySchedule = new WeekSchedule(this.channel);
		dummySchedule.singleDatesOff = this.scheduleSwitch.singleDatesOff;
		dummySchedule.singleDatesOn = this.scheduleSwitch.singleDatesOn;
		dummySchedule.channel1Days = this.scheduleSwitch.channel1Days;
		dummySchedule.channel2Days = this.scheduleSwitch.channel2Days;
		if (this.channel == 1) {
			dummySchedule.singleDatesOn = this.intervals;
		} else {
			dummySchedule.singleDatesOff = this.intervals;
		}

		return dummySchedule.fitsPayload();
	}

	@Override
	public void performYearAction(YearSetter.YearField field, Object... values) {
		switch (field) {
		case year:
			if (values.length > 0) {
				TimeSlot slotModel = new TimeSlot();
				slotModel.hour = (Integer) values[0];
				slotModel.minute = (Integer) values[1];
				slotModel.date = (Calendar) values[2];
				// Index -1 appends a new slot; any other index replaces that entry in place. For
				// example, with [a,b,c] and index 2, remove gives [a,b] and add(2, new) gives
				// [a,b,new].
				if ((Integer) values[3] == -1) {
					this.intervals.add(slotModel);
				} else {
					// The int cast selects List.remove(int index) rather than remove(Object),
					// which would look for an equal Integer element instead.
					this.intervals.remove((int) (Integer) values[3]);
					this.intervals.add((Integer) values[3], slotModel);
				}

				this.adapter.notifyDataSetChanged();
			}
		default:
		}
	}

	@Override
	public void onBackPressed() {
		this.showExitDialog(R.string.backButtonDialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			// The check covers the list as it stands, before the dialog adds anything.
			if (!this.canAddInterval()) {
				// The toast shows a fixed limit of 100 in its text.
				Toast.makeText(this, this.getString(R.string.maxIntervalsSHT7, "100"), Toast.LENGTH_SHORT).show();
				return;
			}

			// Index -1 and no slot open the dialog in add mode, matching the append branch in
			// performYearAction.
			ScheduleYearDialog fragment = ScheduleYearDialog.newInstance(this.channel, -1, null);
			fragment.setScheduleStore(this);
			fragment.show(this.getSupportFragmentManager(), "yearScheduleDialog");
			break;
		case R.id.save:
			// intervals already refers to this field's list from onCreate, and the assignment
			// keeps the edited list in the right field before encode.
			if (this.channel == 1) {
				this.scheduleSwitch.singleDatesOn = this.intervals;
			} else {
				this.scheduleSwitch.singleDatesOff = this.intervals;
			}

			// encode serialises every list of the WeekSchedule, not just the edited channel's.
			this.schedule.data = this.scheduleSwitch.encode();
			this.startActivity(new Intent(this, ActivitySwitchScheduleMenu.class).putExtra("schedule", this.schedule).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
			break;
		case R.id.controlBoxLeft:
			this.showExitDialog(R.string.backButtonDialog);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_switch_schedule_year);
		if (this.getIntent().hasExtra("channel")) {
			this.channel = this.getIntent().getIntExtra("channel", 0);
		}

		// Without a schedule extra, a new Schedule and an empty WeekSchedule are used, so Save
		// fills in the data of a fresh schedule.
		if (this.getIntent().hasExtra("schedule")) {
			this.schedule = (Schedule) this.getIntent().getSerializableExtra("schedule");
			this.scheduleSwitch = new WeekSchedule(this.schedule.data, this.channel);
		} else {
			this.schedule = new Schedule();
			this.scheduleSwitch = new WeekSchedule(this.channel);
		}

		this.intervals = this.channel == 1 ? this.scheduleSwitch.singleDatesOn : this.scheduleSwitch.singleDatesOff;
		this.listView = (ListView) this.findViewById(R.id.list);
		this.listView.setEmptyView(this.findViewById(R.id.emptyView));
		this.listView.setOnItemClickListener(this);
		this.listView.setOnItemLongClickListener(this);
		// Blocking descendant focus stops row children from taking focus, so taps reach the list's
		// item listeners.
		this.listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		this.adapter = new YearAdapter(this);
		this.listView.setAdapter(this.adapter);
		this.setBackButton(R.string.back);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.add).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passing the row position makes performYearAction replace that entry rather than append.
		ScheduleYearDialog fragment = ScheduleYearDialog.newInstance(this.channel, position, this.intervals.get(position));
		fragment.setScheduleStore(this);
		fragment.show(this.getSupportFragmentManager(), "yearScheduleDialog");
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		TimeSlot slot = this.intervals.get(position);
		// A row is labelled on when its minute field equals 1, otherwise off; getView uses the
		// same rule.
		String state = slot.minute == 1 ? this.getString(R.string.on) : this.getString(R.string.off);
		ConfirmDialog.show(this, this.getString(R.string.confirm_delete_time, String.format(Locale.getDefault(), "%s - %s", this.dateFormat.format(slot.date.getTime()), state).toUpperCase()), null, new Runnable() {
			@Override
			public void run() {
				// The final position captured at long-press time is removed only if the user
				// confirms.
				ActivitySwitchScheduleYear.this.intervals.remove(position);
				ActivitySwitchScheduleYear.this.adapter.notifyDataSetChanged();
			}
		});
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Holds no copy of the data; each call reads the activity's current intervals, so
	 * notifyDataSetChanged is enough after each change.
	 */
	class YearAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public YearAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ActivitySwitchScheduleYear.this.intervals.size();
		}

		@Override
		public Object getItem(int position) {
			return ActivitySwitchScheduleYear.this.intervals.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are handled by position only.
			return 0L;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row view is reused and only its text is replaced.
			if (view == null) {
				view = this.inflater.inflate(R.layout.item_list, parent, false);
			}

			TimeSlot item = (TimeSlot) this.getItem(position);
			TextView text = (TextView) view.findViewById(R.id.itemText);
			String state = item.minute == 1 ? ActivitySwitchScheduleYear.this.getString(R.string.on) : ActivitySwitchScheduleYear.this.getString(R.string.off);
			text.setText(String.format(Locale.getDefault(), "%s - %s", ActivitySwitchScheduleYear.this.dateFormat.format(item.date.getTime()), state).toUpperCase());
			return view;
		}
	}
}
