/*
 * Custom view for choosing a duration in hours, minutes and seconds within a minimum and a
 * maximum, stepped with six arrow buttons. onTouch turns a short tap into one step and a held
 * press into a step every 300 ms through repeatRunnable. Each step goes through onArrowPressed,
 * which asks setTime to clamp the proposed time and otherwise applies it with carries and borrows.
 * updateDisplay redraws the digits and notifies the OnSecondsChangeListener. setMaxSeconds needs
 * the views found in onFinishInflate, and until it runs the maximum is 0.
 */
package cz.dratemex.ihcnfcsetter.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dratemex.ihcnfcsetter.R;

import java.text.DecimalFormat;

public class NumberPicker extends LinearLayout implements View.OnTouchListener {

	private int hours;
	private int minutes;
	private int seconds;
	private TextView hourText;
	private TextView minuteText;
	private TextView secondText;
	private boolean hoursEnabled = true;
	private OnSecondsChangeListener listener;
	private Handler handler = new Handler();
	/**
	 * Pads to at least two digits, so 5 shows as 05.
	 */
	private DecimalFormat formatter = new DecimalFormat("#00");
	/**
	 * Inclusive bounds in total seconds; for example, 5400 allows up to 1:30:00.
	 */
	private int maxSeconds;
	private int minSeconds;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Hours are written only while enabled, so the placeholder set by setMaxSeconds stays. The
	 * listener is called on every redraw, including after clamps and setSeconds.
	 */
	private void updateDisplay() {
		if(hoursEnabled) {
			hourText.setText(formatter.format(hours));
		}
		minuteText.setText(formatter.format(minutes));
		secondText.setText(formatter.format(seconds));
		if(listener != null) {
			listener.onTimeChanged(hours, minutes, seconds);
		}
	}

	private void onArrowPressed(int buttonId) {
		switch(buttonId) {
		case R.id.pickerHourBot:
			// setTime gets the unnormalised proposal, such as minutes minus 10, which still gives
			// the right total. If it clamped, the clamped time is already shown and the step is
			// dropped.
			if(setTime(hours - 1, minutes, seconds)) {
				return;
			}
			hours--;
			break;
		case R.id.pickerHourTop:
			if(setTime(hours + 1, minutes, seconds)) {
				return;
			}
			hours++;
			break;
		case R.id.pickerMinuteBot:
			if(setTime(hours, minutes - 10, seconds)) {
				return;
			}
			minutes -= 10;
			if(minutes < 0) {
				hours--;
				// Borrowing an hour, e.g. 1:05 down becomes 0:55.
				minutes += 60;
			}
			break;
		case R.id.pickerMinuteTop:
			if(setTime(hours, minutes+10, seconds)) {
				return;
			}
			minutes += 10;
			// Carry into hours, e.g. 0:50 up becomes 1:00 and 0:55 becomes 1:05.
			if(minutes >= 60) {
				hours++;
				minutes -= 60;
			}
			break;
		case R.id.pickerSecondsBot:
			if(setTime(hours, minutes, seconds-1)) {
				return;
			}
			seconds--;
			if(seconds < 0) {
				minutes--;
				// Borrowing a minute, e.g. 2:00 down becomes 1:59, and an hour when minutes run out.
				seconds = 59;
				if(minutes < 0) {
					hours--;
					minutes = 59;
				}
			}
			break;
		case R.id.pickerSecondsTop:
			if(setTime(hours, minutes, seconds+1)) {
				return;
			}
			seconds++;
			if(seconds == 60) {
				minutes++;
				seconds = 0;
				if(minutes == 60) {
					hours++;
					minutes = 0;
				}
			}
			break;
		}
		updateDisplay();
	}

	// clamps the time to the allowed range; returns true when it had to be clamped
	private boolean setTime(int hours, int minutes, int seconds) {
		// Example: with maxSeconds 5400 and the time at 1:25:00, minute up proposes 1*3600 + 35*60
		// = 5700, which is clamped to 5400 and stored as 1:30:00.
		int totalSeconds = hours * 3600 + minutes * 60 + seconds;
		if(totalSeconds > maxSeconds) {
			totalSeconds = maxSeconds;
		} else if(totalSeconds < minSeconds) {
			totalSeconds = minSeconds;
		} else {
			return false;
		}
		this.hours = totalSeconds / 3600;
		this.minutes = (totalSeconds - this.hours * 3600) / 60;
		this.seconds = totalSeconds % 60;
		updateDisplay();
		return true;
	}

	public int getMinutes() {
		// Seconds are dropped; 1:05:40 gives 65.
		return hours * 60 + minutes;
	}

	public int getSeconds() {
		return hours * 60 * 60 + minutes * 60 + seconds;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		hourText = (TextView) findViewById(R.id.pickerHour);
		minuteText = (TextView) findViewById(R.id.pickerMinute);
		secondText = (TextView) findViewById(R.id.pickerSecond);
		findViewById(R.id.pickerHourTop).setOnTouchListener(this);
		findViewById(R.id.pickerHourBot).setOnTouchListener(this);
		findViewById(R.id.pickerMinuteTop).setOnTouchListener(this);
		findViewById(R.id.pickerMinuteBot).setOnTouchListener(this);
		findViewById(R.id.pickerSecondsTop).setOnTouchListener(this);
		findViewById(R.id.pickerSecondsBot).setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(final View view, MotionEvent motionEvent) {
		// While disabled, the touch is consumed and ignored.
		if(!isEnabled()) return true;
		switch(motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A second down while repeating is ignored. The first repeat fires 300 ms after the
			// press, and the image change is posted to run after this touch event.
			if(autoRepeating) return true;
			pressedButtonId = view.getId();
			touchDownTime = System.currentTimeMillis();
			autoRepeating = true;
			handler.postDelayed(repeatRunnable, 300);
			Runnable pressRunnable = new Runnable() {
				@Override
				public void run() {
					switch(view.getId()) {
					case R.id.pickerHourTop:
					case R.id.pickerMinuteTop:
					case R.id.pickerSecondsTop:
						((ImageButton)view).setImageResource(R.drawable.sipka_modra_nahoru);
						break;
					default:
						((ImageButton)view).setImageResource(R.drawable.sipka_modra);
					}
				}
			};
			post(pressRunnable);
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Clears the pending repeat, and touchDownTime becomes the press length in
			// milliseconds. A press under 300 ms gets its single step here, while a longer one has
			// already stepped through repeatRunnable.
			handler.removeCallbacksAndMessages(null);
			touchDownTime = System.currentTimeMillis() - touchDownTime;
			autoRepeating = false;
			// A cancelled touch was no tap, so it does not step.
			if(touchDownTime < 300 && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
				onArrowPressed(view.getId());
			}
			Runnable unpressRunnable = new Runnable() {
				@Override
				public void run() {
					switch(view.getId()) {
					case R.id.pickerHourTop:
					case R.id.pickerMinuteTop:
					case R.id.pickerSecondsTop:
						((ImageButton)view).setImageResource(R.drawable.sipka_modra_nahoru);
						break;
					default:
						((ImageButton)view).setImageResource(R.drawable.sipka_modra);
					}
				}
			};
			post(unpressRunnable);
			return true;
		case MotionEvent.ACTION_MOVE:
			if(autoRepeating) return true;
			// A move arriving while no repeat runs starts one, as a down would.
			pressedButtonId = view.getId();
			touchDownTime = System.currentTimeMillis();
			autoRepeating = true;
			handler.postDelayed(repeatRunnable, 300);
			Runnable changeRunnable = new Runnable() {
				@Override
				public void run() {
					switch(view.getId()) {
					case R.id.pickerHourTop:
					case R.id.pickerMinuteTop:
					case R.id.pickerSecondsTop:
						((ImageButton)view).setImageResource(R.drawable.sipka_modra_nahoru);
						break;
					default:
						((ImageButton)view).setImageResource(R.drawable.sipka_modra);
					}
				}
			};
			post(changeRunnable);
			return true;
		}
		return true;
	}

	private Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			// Re-posts itself every 300 ms until an up or cancel clears autoRepeating and empties
			// the handler queue.
			if(autoRepeating) {
				onArrowPressed(pressedButtonId);
				handler.postDelayed(repeatRunnable,300);
			}
		}
	};

	private long touchDownTime;
	private int pressedButtonId;
	private boolean autoRepeating;


	public void setMaxSeconds(int maxSeconds) {
		this.maxSeconds = maxSeconds;
		// When the maximum is under one hour, the hour column shows --, is dimmed to 0.3 alpha and
		// its arrows lose their touch listeners. This uses hourText, so it must run after
		// inflation.
		if(maxSeconds / 3600 == 0) {
			hoursEnabled = false;
			hourText.setText("--");
			AlphaAnimation alpha = new AlphaAnimation(0.3f, 0.3f);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			hourText.startAnimation(alpha);
			View hourTop = findViewById(R.id.pickerHourTop);
			hourTop.setOnTouchListener(null);
			hourTop.startAnimation(alpha);
			View hourBot = findViewById(R.id.pickerHourBot);
			hourBot.setOnTouchListener(null);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			hourBot.startAnimation(alpha);
		}
	}

	public void setMinSeconds(int minSeconds) {
		this.minSeconds = minSeconds;
		// Re-runs the clamp so a current time outside the new bounds is corrected at once.
		setTime(hours, minutes, seconds); //check bounds
	}

	public void setOnSecondsChangeListener(OnSecondsChangeListener listener) {
		this.listener = listener;
	}

	public void setSeconds(Integer seconds) {
		// Not clamped to the bounds; 3725 splits into 1:02:05.
		hours = seconds / 3600;
		minutes = (seconds - hours * 3600) / 60;
		this.seconds = seconds % 60;
		updateDisplay();
	}


	public interface OnSecondsChangeListener {

		void onTimeChanged(int hours, int minutes, int seconds);
	}
}
