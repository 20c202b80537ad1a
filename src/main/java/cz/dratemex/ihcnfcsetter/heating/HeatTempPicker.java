/*
 * A plus/minus temperature control: touching the top or bottom arrow raises or lowers the value by
 * step, once for a tap shorter than 200 ms or every 200 ms while the arrow is held. Each change is
 * rounded to hundredths and clamped to minTemp..maxTemp, and then the TextView shows only the
 * whole-degree part. onTouch and repeatRunnable share pressed and pressedId. onFinishInflate must
 * run before setTemperature or setMaxLength, because both use display.
 */
package cz.dratemex.ihcnfcsetter.heating;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dratemex.ihcnfcsetter.R;

public class HeatTempPicker extends LinearLayout implements View.OnTouchListener {
	
	private TextView display;
	
	/**
	 * Set while an arrow is held; it stops a second repeat loop from starting while one is
	 * running.
	 */
	private boolean pressed;
	private int pressedId;
	
	private double maxTemp = 32d;
	private double minTemp = 15d;
	private double step = 0.1d;
	
	private double temperature;
	
	private Handler handler = new Handler();
    /**
     * Posts itself again every 200 ms while pressed; releasing clears pressed and removes the
     * pending post, which ends the loop.
     */
    private Runnable repeatRunnable = new Runnable() {

		@Override
		public void run() {
			if (pressed) {
				adjustTemperature(pressedId);

				handler.postDelayed(repeatRunnable, 200);
			}
		}
    };
    
    /**
     * Holds the press start time on down; on release it is overwritten with the press duration in
     * milliseconds.
     */
    private long pressStartTime;
	
	public HeatTempPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void clampTemperature() {
		// Rounding to hundredths removes floating-point drift from repeated 0.1 steps, e.g.
		// 20.300000000000004 becomes 2030 / 100 = 20.3.
		temperature = Math.round(temperature * 100) / 100d;
		if(temperature > maxTemp) {
			temperature = maxTemp;
		}
		else if(temperature < minTemp) {
			temperature = minTemp;
		}
	}
	
	/**
	 * Any id other than the two arrows leaves the value unchanged, but it is still clamped and
	 * shown again.
	 */
	private void adjustTemperature(int id) {
		switch (id) {
		case R.id.pickerTempTop:
			temperature+=step;
			break;
		case R.id.pickerTempBot:
			temperature-=step;
			break;
		}
		
		clampTemperature();
		updateDisplay();
	}
	
	private void updateDisplay() {
		// A cast to int would show values in (-1, 0) as "0", so "-0" keeps the sign; other values
		// lose their fraction, e.g. 21.7 shows "21".
		if(temperature < 0 && temperature > -1) {
			display.setText("-0");
		}
		else {
			display.setText("" + (int) temperature);
		}
	}
	
	public double getTemperature() {
		temperature = Math.round(temperature * 100) / 100d;
		return temperature;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		display = (TextView) findViewById(R.id.pickerTemp);
		
		findViewById(R.id.pickerTempTop).setOnTouchListener(this);
		findViewById(R.id.pickerTempBot).setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// A disabled picker still consumes the touch, so it cannot pass to other views.
		if(!isEnabled()) return true;
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
		// MOVE is treated like DOWN, so sliding onto an arrow starts a press; the pressed check
		// keeps later moves from restarting it.
		case MotionEvent.ACTION_DOWN: {
			if(pressed) return true;
			
			pressedId = v.getId();
			pressStartTime = System.currentTimeMillis();
			pressed = true;
			// Holding the button repeats the step until released
			handler.postDelayed(repeatRunnable, 200);
			
			post(new Runnable() {
				@Override
				public void run() {
					((ImageButton)v).setImageResource(v.getId() == R.id.pickerTempTop ? R.drawable.sipka_modra_nahoru : R.drawable.sipka_modra);
				}
			});
			
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			
			// Clears the pending repeat along with anything else posted to this handler.
			handler.removeCallbacksAndMessages(null);
			pressStartTime = System.currentTimeMillis() - pressStartTime;
			pressed = false;
			
			// A short tap changes the temperature by one step; a cancelled touch does not
			if(pressStartTime < 200 && event.getActionMasked() == MotionEvent.ACTION_UP) {
				adjustTemperature(v.getId());
			}
			
			post(new Runnable() {
				@Override
				public void run() {
					((ImageButton)v).setImageResource(v.getId() == R.id.pickerTempTop ? R.drawable.sipka_modra_nahoru : R.drawable.sipka_modra);
				}
			});
			
			return true;
		}
		}

		return true;
	}

	public void setMaxLength(int maxLength) {
		display.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	public void setMaxTemp(double maxTemp) {
		// The limits are rounded to hundredths, the same as the temperature they clamp.
		this.maxTemp = Math.round(maxTemp * 100) / 100d;
	}

	public void setMinTemp(double minTemp) {
		this.minTemp = Math.round(minTemp * 100) / 100d;
	}
	
	public void setStep(double step) {
		this.step = step;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
		
		// -1 marks an unset temperature and is shown as 20; the value set here is not clamped
		// until the next step.
		if(this.temperature == -1d) {
			this.temperature = 20d;
		}
		
		updateDisplay();
	}

}
