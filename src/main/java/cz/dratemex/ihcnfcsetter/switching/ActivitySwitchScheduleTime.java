/*
 * Edits one channel of a week schedule on a SwitchScheduleTimeView and sends the encoded result
 * back to the menu activity inside the Schedule. Button clicks and edit dialog results (through
 * performAction) change the view's WeekSchedule, and a ViewFlipper switches between add mode and
 * save mode. Saving copies the view's schedule into currentSchedule, encodes it into sch.data, and
 * restarts ActivitySwitchScheduleMenu with the schedule. Going back through the confirm dialog
 * returns sch without encoding the edits.
 */
package cz.dratemex.ihcnfcsetter.switching;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.activity.BaseActivity;
import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.setting.ActionSetter;

public class ActivitySwitchScheduleTime extends BaseActivity implements ActionSetter{

	private SwitchScheduleTimeView scheduleView;
	private WeekSchedule currentSchedule;

	private ViewFlipper flipper;

	private Schedule sch;
	
	/**
	 * Channel index from the "channel" extra: 0 for the first channel, 1 for the second. It
	 * selects which days list is edited.
	 */
	private int channel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_schedule_time);

		scheduleView = (SwitchScheduleTimeView) findViewById(R.id.time_schedule_view);

		setBackButton(R.string.back);

		if(getIntent().hasExtra("channel")) {
			channel = getIntent().getIntExtra("channel", 0);
		}

		if (getIntent().hasExtra("schedule")) {
			sch = (Schedule) getIntent().getSerializableExtra("schedule");
			currentSchedule = new WeekSchedule(sch.data, channel);
		} else {
			// A new SHT-7 schedule, blank on both channels so that save can encode it.
			sch = new Schedule(Schedule.DeviceType.SHT7.getLabel());
			currentSchedule = new WeekSchedule(sch.data, channel);
		}

		// The view is handed currentSchedule and edits it from then on; save reads the result back
		// through getSwitchSchedule.
		scheduleView.setSwitchSchedule(currentSchedule);
		scheduleView.setChannel(channel);

		flipper = (ViewFlipper) findViewById(R.id.AddAndSaveAndOk);

		findViewById(R.id.add).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.copy).setOnClickListener(this);
	}

	@Override
	public void performAction(ActionSetter.ScheduleAction action, Object... params) {

		switch(action) {
		case addCurrentDaySchedule:
			// params[0] is always a TimeSlot. Two params update the segment at params[1]. Three
			// params update the day at params[1] with params[2]. With four params, a params[3] of
			// -1 is ignored; otherwise the day update runs and, 500 ms later, the
			// params[1]..params[3] range is selected.
			if(params.length > 2) {
				if(params.length > 3) {
					if((Integer)params[3] == -1) {
						return;
					}
					final int selectedFrom = (Integer)params[1];
					final int selectedTo = (Integer)params[3];
					scheduleView.updateSegmentOnDay((WeekSchedule.TimeSlot)params[0], -1, (Integer)params[2]);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							scheduleView.selectSegment(selectedFrom, selectedTo);
						}
					}, 500);
				} else {
					scheduleView.updateSegmentOnDay((WeekSchedule.TimeSlot)params[0], (Integer)params[1], (Integer)params[2]);
				}
			} else {
				scheduleView.updateSegment((WeekSchedule.TimeSlot) params[0], (Integer)params[1]);
			}
			break;
		case addNextDaySchedule:
			// day after the last day of the week wraps to the first one
			int next = ((Integer)params[2] + 1 == 7 ? 0 : (Integer)params[2] + 1);

			// Writes directly into currentSchedule's day plan instead of going through
			// scheduleView.
			currentSchedule.getDayPlan(next).setSlot((WeekSchedule.TimeSlot) params[0], (Integer)params[1]);
			break;
		case deleteTimeSchedule:
			// Selects the segment params[0]..params[1] and shows the add/copy controls.
			scheduleView.selectSegment((Integer)params[0], (Integer)params[1]);
			setSaveMode(false);
			break;
		default:
			break;
		}
	}

	public void setSaveMode(boolean saveMode) {
		// Child 1 is the save-mode controls and child 0 the add controls.
		flipper.setDisplayedChild(saveMode ? 1 : 0);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
	}
	
	private void showBackConfirm(int msgId)
	{
		new AlertDialog.Builder(this)
		.setMessage(msgId)
		.setNegativeButton(android.R.string.no, null)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					startActivity(new Intent(ActivitySwitchScheduleTime.this, ActivitySwitchScheduleMenu.class)
							.putExtra("schedule", sch)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}
			}).create().show();
	}
	
	// checks whether the schedule with the edited channel still fits on the tag
	private boolean canAddInterval() {
		// Builds a throwaway schedule sharing the current dates and day lists, then swaps in the
		// view's days for the edited channel: channel 1 replaces channel2Days and channel 0
		// replaces channel1Days.
		WeekSchedule test = new WeekSchedule(channel);
		test.singleDatesOff = currentSchedule.singleDatesOff;
		test.singleDatesOn = currentSchedule.singleDatesOn;
		test.channel1Days = currentSchedule.channel1Days;
		test.channel2Days = currentSchedule.channel2Days;

		if(channel == 1) {
			test.channel2Days = scheduleView.getSwitchSchedule().days;
		}
		else {
			test.channel1Days = scheduleView.getSwitchSchedule().days;
		}
		return test.fitsPayload();
	}

	
	public void onBackPressed ()
	{
		showBackConfirm(R.string.backButtonDialog);
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.controlBoxLeft:
				showBackConfirm(R.string.backButtonDialog);
				break;
			case R.id.back:
			case R.id.copy: {
				// Copy first applies the copied segment; both buttons then clear the selection and
				// return to add mode.
				if(v.getId() == R.id.copy) {
					scheduleView.applyCopy();
				}
				scheduleView.clearSelection();
				setSaveMode(false);
				break;
			}
			case R.id.add: {
				// If the schedule would no longer fit, the user gets a toast and no dialog opens.
				if(!canAddInterval()) {
					Toast.makeText(this, getString(R.string.maxIntervalsSHT7, "100"), Toast.LENGTH_SHORT).show();
					return;
				}
				ScheduleEditDialog dialog = ScheduleEditDialog.newInstance(scheduleView.getSwitchSchedule(), null, -1, -1, false, channel);
				dialog.setListener(this);
				dialog.show(getSupportFragmentManager(), "timeScheduleDialog");
				break;
			}
			case R.id.save: {
				currentSchedule = scheduleView.getSwitchSchedule();
				// Encodes every channel held by the view's schedule, so the other channel's data
				// is carried back unchanged.
				sch.data = currentSchedule.encode();
				startActivity(new Intent(this, ActivitySwitchScheduleMenu.class)
						.putExtra("schedule", sch)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
				break;
			}
		} 
	}

}
