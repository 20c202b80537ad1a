/*
 * Custom view for picking a temperature, with whole-degree arrows and finer step arrows, clamped
 * between a minimum and a maximum. Touch handling matches NumberPicker: a tap under 300 ms steps
 * once on release, and a held press repeats every 300 ms through repeatRunnable. Each step goes
 * through onArrowPressed, roundTemperature and updateDisplay, which shows the integer part and one
 * decimal digit in separate texts. Bounds and step must be set before setTemperature, because its
 * -1 value falls back to minTemp.
 */
package cz.dratemex.ihcnfcsetter.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dratemex.ihcnfcsetter.R;

import java.util.Locale;

public class TempPicker extends LinearLayout implements View.OnTouchListener {

	private double temperature;
	private double maxTemp;
	private double minTemp;
	/**
	 * Amount the decimal arrows add or remove; it is 0 until setStep is called.
	 */
	private double step;
	private boolean autoRepeating;
	private int pressedButtonId;
	private Handler handler = new Handler();
	private long touchDownTime;
	private TextView tempText;
	private TextView decText;
	private OnTemperatureChangeListener listener;

	public TempPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void roundTemperature() {
		// Rounds to two decimals to remove floating error left by repeated steps, so a sum like
		// 20.200000000000003 becomes 20.2, and then clamps to the bounds.
		temperature = (double)Math.round(temperature * 100d) / 100d;
		if(temperature > maxTemp) {
			temperature = maxTemp;
		} else if(temperature < minTemp) {
			temperature = minTemp;
		}
	}

	private void onArrowPressed(int buttonId) {
		switch(buttonId) {
		case R.id.pickerTempBot:
			// Whole-degree steps; the result is rounded and clamped afterwards.
			temperature = temperature - 1d;
			break;
		case R.id.pickerTempDecBot:
			temperature = temperature - step;
			break;
		case R.id.pickerTempDecTop:
			temperature = temperature + step;
			break;
		case R.id.pickerTempTop:
			temperature = temperature + 1;
			break;
		}
		roundTemperature();
		updateDisplay();
	}

	private void updateDisplay() {
		// Casting to int truncates toward zero, so -0.5 would show as 0; this branch keeps the
		// sign by printing -0.
		if(temperature < 0 && temperature > -1) {
			tempText.setText("-0");
		} else {
			tempText.setText(String.format(Locale.getDefault(),"%d" , (int) temperature));
		}
		// Hundredths of the fraction as a positive number, of which only the tens digit is shown.
		// For example, 21.25 shows 21 and 2, and -3.5 shows -3 and 5.
		int mod = (int) Math.round((temperature - (int)temperature) * 100);
		if(mod < 0) {
			mod = Math.abs(mod);
		}
		decText.setText(String.format(Locale.getDefault(), "%01d", mod > 0 ? mod / 10 :  mod));
	}

	public double getTemperature() {
		return temperature;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tempText = (TextView) findViewById(R.id.pickerTemp);
		decText = (TextView) findViewById(R.id.pickerTempDec);
		findViewById(R.id.pickerTempTop).setOnTouchListener(this);
		findViewById(R.id.pickerTempBot).setOnTouchListener(this);
		findViewById(R.id.pickerTempDecTop).setOnTouchListener(this);
		findViewById(R.id.pickerTempDecBot).setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(final View view, MotionEvent motionEvent) {
		if(!isEnabled()) return true;
		switch(motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A second down while repeating is ignored; the image update is posted to run after
			// this event.
			if(autoRepeating) return true;
			pressedButtonId = view.getId();
			touchDownTime = System.currentTimeMillis();
			autoRepeating = true;
			handler.postDelayed(repeatRunnable, 300);
			Runnable pressRunnable = new Runnable() {
				@Override
				public void run() {
					switch(view.getId()) {
					case R.id.pickerTempTop:
					case R.id.pickerTempDecTop:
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
			// Clears the pending repeat. A press shorter than 300 ms steps once on release, not
			// when the touch is cancelled.
			handler.removeCallbacksAndMessages(null);
			touchDownTime = System.currentTimeMillis() - touchDownTime;
			autoRepeating = false;
			if(touchDownTime < 300 && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
				onArrowPressed(view.getId());
			}
			Runnable unpressRunnable = new Runnable() {
				@Override
				public void run() {
					switch(view.getId()) {
					case R.id.pickerTempTop:
					case R.id.pickerTempDecTop:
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
					case R.id.pickerTempTop:
					case R.id.pickerTempDecTop:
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
			if(autoRepeating) {
				onArrowPressed(pressedButtonId);
				// Re-posts every 300 ms until release or cancel clears the flag and empties the
				// handler queue.
				handler.postDelayed(repeatRunnable,300);
			}
		}
	};
	public void setMaxTemp(double maxTemp) {
		// Rounded to two decimals like the temperature, so clamping compares values on the same
		// grid.
		this.maxTemp = ((double)Math.round(maxTemp * 100d)) / 100d;
	}

	public void setMinTemp(double minTemp) {
		this.minTemp = ((double) Math.round(minTemp * 100d)) / 100d;
	}

	public void setOnSecondsChangeListener(OnTemperatureChangeListener listener) {
		this.listener = listener;
	}


	public void setStep(double step) {
		this.step = step;
	}

	public void setTemperature(double temperature) {
		// Values other than -1, including ones outside the bounds, are shown as given without
		// clamping.
		this.temperature = temperature;
		// -1 means no temperature set yet
		if(temperature == - 1) {
			this.temperature = minTemp;
		}
		updateDisplay();
	}

	public interface OnTemperatureChangeListener {

	}
}
