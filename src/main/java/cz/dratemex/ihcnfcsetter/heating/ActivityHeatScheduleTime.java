/*
 * Lets the user edit a weekly heating time schedule in a HeatScheduleTimeView, then save it under
 * a name or carry it back to the schedule menu. onCreate takes a Schedule from the "schedule"
 * intent extra, or makes a new one, and decodes its data into a WeekSchedule that the view edits.
 * The edit dialog reports changes through performAction, and button clicks arrive in onClick.
 * Before saving or returning with changes, the view's WeekSchedule is encoded again into
 * scheduleData.data, so the Schedule object is what passes between screens and to ScheduleDao.
 */
package cz.dratemex.ihcnfcsetter.heating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.activity.BaseActivity;
import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.provider.ScheduleDao;
import cz.dratemex.ihcnfcsetter.setting.ActionSetter;

public class ActivityHeatScheduleTime extends BaseActivity implements ActionSetter {
	
	/**
	 * Working week, reassigned from scheduleView.getTempSchedule() before each encode so that the
	 * stored data matches what the view holds.
	 */
	private WeekSchedule tempSchedule;
	
	private HeatScheduleTimeView scheduleView;
	/**
	 * Schedule record passed between activities and stored through ScheduleDao; a scheduleId of -1
	 * marks one that has not been inserted yet.
	 */
	private Schedule scheduleData;
	
	private ViewFlipper buttonFlipper;

	
	/**
	 * Asks a yes/no question and, on yes, opens the schedule menu in a cleared task with
	 * scheduleData as it stands, so edits not yet encoded into its data are not carried along.
	 */
	private void showConfirmDialog(int stringId) {
        new AlertDialog.Builder(this).setMessage(stringId)
                .setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	startActivity(new Intent(ActivityHeatScheduleTime.this, ActivityHeatScheduleMenu.class) .putExtra("schedule", scheduleData).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                }).create().show();
    }
    
    /**
     * Modal name prompt that back presses and outside touches cannot dismiss, so it closes only
     * through cancel or save.
     */
    private void showNameDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.setContentView(R.layout.frag_schedule_name_dialog);
        final EditText text = (EditText) dialog.findViewById(R.id.ipName);
        text.setText(scheduleData.name);
        
        dialog.findViewById(R.id.cancel)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	// Cancel stores nothing, but any data encoded into scheduleData before the
                    	// dialog opened stays there.
                    	Toast.makeText(ActivityHeatScheduleTime.this, R.string.scheduleNotSaved, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
        
        dialog.findViewById(R.id.save)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	if(TextUtils.isEmpty(text.getText())) {
                    		Toast.makeText(ActivityHeatScheduleTime.this, R.string.nameError, Toast.LENGTH_SHORT).show();
                			return;
                		}
                    	
                    	scheduleData.name = text.getText().toString();

                    	if(TextUtils.isEmpty(scheduleData.name)) {
                    		Toast.makeText(ActivityHeatScheduleTime.this, R.string.nameError, Toast.LENGTH_SHORT).show();
                			return;
                		}
                        
                        // The duplicate-name check applies only to new schedules; an already
                        // stored schedule can be renamed to any non-empty name.
                        if(scheduleData.scheduleId == -1L && ScheduleDao.existsByName(scheduleData.name)) {
                        	Toast.makeText(ActivityHeatScheduleTime.this, R.string.nameExists, Toast.LENGTH_SHORT).show();
                			return;
                        }
                      
                        if(scheduleData.scheduleId == -1L) {
                        	// The returned id is kept, so a second save from the same screen
                        	// updates the record instead of inserting it again.
                        	scheduleData.scheduleId = ScheduleDao.insert(scheduleData);
                        }
                        else {
                        	ScheduleDao.update(scheduleData);
                        }

                        Toast.makeText(ActivityHeatScheduleTime.this, R.string.dataSucessfullySaved, Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
        
        dialog.show();
    }

	@Override
	public void performAction(ScheduleAction action, Object... params) {
		switch (action) {
		case addCurrentDaySchedule:
			// Two params are (slot, index) for the current day, three add a day index, and four or
			// more are (slot, start, day, end).
			if(params.length <= 2) {
				scheduleView.updateSegment((WeekSchedule.TimeSlot)params[0], (Integer)params[1]);
			}
			else if(params.length <=3) {
				scheduleView.updateSegmentOnDay((WeekSchedule.TimeSlot)params[0], (Integer) params[1], (Integer) params[2]);
			}
			else {
				// An end index of -1 changes nothing. Otherwise the slot is set on the given day
				// with -1 in place of the start index, and start..end is selected 500 ms later,
				// once the view has updated.
				if((Integer) params[3] != -1) {
					final int newStartIndex = (Integer)params[1];
					final int newEndIndex = (Integer)params[3];
					scheduleView.updateSegmentOnDay((WeekSchedule.TimeSlot)params[0], -1, (Integer) params[2]);
					// Select the new segment once the view has been updated
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							scheduleView.selectSegment(newStartIndex, newEndIndex);
						}
					}, 500);
				}
			}
			break;

		case addNextDaySchedule:
			// params are (slot, index, currentDay), and the slot is written straight into the next
			// day of tempSchedule, not through the view; day 6 wraps around, e.g. 6 + 1 = 7
			// becomes 0.
			int currentDayIndex = (int) params[2];
        	int nextDayIndex = currentDayIndex + 1;
        	if(nextDayIndex == 7) {
        		nextDayIndex = 0;
        	}
        	WeekSchedule.DaySchedule day = tempSchedule.getDay(nextDayIndex);
        	day.setSlot((WeekSchedule.TimeSlot) params[0], (Integer) params[1]);
			break;
			
		case deleteTimeSchedule:
			// params[0] and params[1] are the start and end indices of the segment to select.
			scheduleView.selectSegment((int)params[0], (int)params[1]);
			setSaveMode(false);
			break;
			
		default:
			break;
		}

		
	}
	
	public void setSaveMode(boolean saveMode) {
		// true shows flipper child 1 and false shows child 0.
		buttonFlipper.setDisplayedChild(saveMode ? 1 : 0);
    }

    @Override
    public void onBackPressed() {
       
    	showConfirmDialog(R.string.backButtonDialog);
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.copy:
			// No break here: after the selected segments are copied to the checked days, control
			// falls into the back case, which clears the selection and leaves save mode.
			scheduleView.copySegmentsToChecked();
    	case R.id.back:
    		scheduleView.clearSelection();
    		setSaveMode(false);
			break;
			
    	case R.id.controlBoxLeft:
    		showConfirmDialog(R.string.backButtonDialog);
    		break;
    		
    	case R.id.controlBoxRight:
    		// Encodes the view's current schedule before the name dialog opens, so a save stores
    		// what is on screen.
    		tempSchedule = scheduleView.getTempSchedule();
            scheduleData.data = tempSchedule.encode();
    		showNameDialog();
    		break;

    	case R.id.add:
    		// Opens the editor with no preset slot and -1 indices; its results come back through
    		// performAction because this activity is set as the listener.
    		HeatScheduleEditDialog dialog = HeatScheduleEditDialog.newInstance(scheduleView.getTempSchedule(), null, -1, -1, false);
        	dialog.setScheduleListener(this);
            dialog.show(getSupportFragmentManager(), "timeScheduleDialog");
			break;
		case R.id.save:
    		// Carries the current edits back to the schedule menu without writing them through
    		// ScheduleDao.
    		tempSchedule = scheduleView.getTempSchedule();
            scheduleData.data = tempSchedule.encode();
            startActivity(new Intent(this, ActivityHeatScheduleMenu.class) .putExtra("schedule", scheduleData).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
			break;
		default:
			break;
		}
    	
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_heat_schedule_time);
        scheduleView = (HeatScheduleTimeView)findViewById(R.id.time_schedule_view);
        
        setBackButton(R.string.closeSettings);
        // Without this extra, a new RFTC schedule is edited.
        if(getIntent().hasExtra("schedule")) {
        	// An existing schedule's encoded data is decoded into the working week.
        	scheduleData = (Schedule) getIntent().getSerializableExtra("schedule");
        	tempSchedule = new WeekSchedule(scheduleData.data);
        	Log.e("testSchedule", tempSchedule.toString());
        }
        else {
        	scheduleData = new Schedule(Schedule.DeviceType.RFTC.getLabel());
        	tempSchedule = new WeekSchedule();
        }
        
        // The view and this activity hold the same WeekSchedule instance from here on.
        scheduleView.setTempSchedule(tempSchedule);
        buttonFlipper = (ViewFlipper)findViewById(R.id.AddAndSaveAndOk);
        
        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.copy).setOnClickListener(this);
        findViewById(R.id.controlBoxRight).setOnClickListener(this);
        
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // System UI is hidden again every time the activity comes back to the foreground.
        Application.hideSystemUi(getWindow().getDecorView());
    }

}
