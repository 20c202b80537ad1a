/*
 * Wraps a TempPicker in a borderless dialog and reports the chosen temperature to a PropertySetter
 * under the ScheduleProperty the dialog was opened with. newInstance stores the property, start
 * value, bounds and step in the argument Bundle. a() reads them back, and createView applies them
 * to the picker. The listener is not kept in the Bundle and must be set with setListener.
 */
package cz.dratemex.ihcnfcsetter.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.d;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter.ScheduleProperty;

public class TempPickerDialog extends d implements View.OnClickListener {

	private TempPicker tempPicker;
	private double temperature;
	private double maxTemp;
	private double minTemp;
	private double step;
	private PropertySetter listener;
	private boolean dirty = false;
	private ScheduleProperty type;

	public static TempPickerDialog newInstance(ScheduleProperty type, double temperature, double maxTemp, double minTemp, double step) {
		TempPickerDialog dialog = new TempPickerDialog();
		Bundle arguments = new Bundle();
		arguments.putSerializable("type", type);
		arguments.putDouble("temperature", temperature);
		arguments.putDouble("maxTemp", maxTemp);
		arguments.putDouble("minTemp", minTemp);
		arguments.putDouble("step", step);
		dialog.g(arguments);
		return dialog;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		type = (ScheduleProperty) l().getSerializable("type");
		temperature = l().getDouble("temperature");
		maxTemp = l().getDouble("maxTemp");
		minTemp = l().getDouble("minTemp");
		step = l().getDouble("step");
	}

	public void setListener(PropertySetter listener) {
		this.listener = listener;
	}

	public View createView() {
		View view = LayoutInflater.from(p()).inflate(R.layout.temp_picker_dialog, null, false);
		tempPicker = (TempPicker) view.findViewById(R.id.tempPicker);
		// Bounds go in before setTemperature, because a start value of -1 is replaced by the
		// already rounded minimum.
		tempPicker.setMaxTemp(maxTemp);
		tempPicker.setMinTemp(minTemp);
		tempPicker.setStep(step);
		tempPicker.setTemperature(temperature);
		view.findViewById(R.id.save).setOnClickListener(this);
		return view;
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		Context context = p();
		Dialog dialog = new Dialog(context, f());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		// No title and a transparent window background, so only the inflated layout is visible.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnDismissListener(this);
		dialog.setContentView(createView());
		return dialog;
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.save) {
			// The value is passed as a boxed Double; with no listener, saving reports nothing.
			if(listener != null)
				listener.setProperty(type, tempPicker.getTemperature());
			c();
		}
	}
}
