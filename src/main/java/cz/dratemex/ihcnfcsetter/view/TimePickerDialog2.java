/*
 * A dialog for choosing a time span in seconds, from 0 to 86400, and handing it to a
 * PropertySetter for one ScheduleProperty. newInstance stores the property and start value in a
 * Bundle under "type" and "seconds", and a(Bundle) reads the same keys back from l(). c(Bundle)
 * builds a cancellable, untitled Dialog on a transparent background, with content from
 * buildContentView, which seeds the picker. Pressing save reports the picker's value to the
 * listener given by setListener, if any.
 */
package cz.dratemex.ihcnfcsetter.view;

import android.app.Dialog;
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

public class TimePickerDialog2 extends d implements View.OnClickListener {

    /**
     * Set by a(Bundle) and passed unchanged to the listener on save.
     */
    private ScheduleProperty type;

    private PropertySetter listener;

    private NumberPicker picker;

    private String formattedTime = "";

    private boolean saved = false;

    private int seconds;


    public static TimePickerDialog2 newInstance(final ScheduleProperty type, int seconds) {
        TimePickerDialog2 timePickerDialog = new TimePickerDialog2();
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putInt("seconds", seconds);
        timePickerDialog.g(args);
        return timePickerDialog;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        type = (ScheduleProperty) l().getSerializable("type");
        seconds = l().getInt("seconds");
    }

    public void setListener(PropertySetter listener) {
        this.listener = listener;
    }

    public View buildContentView() {
        View view = LayoutInflater.from(p()).inflate(R.layout.time_picker_dialog, null, false);
        picker = (NumberPicker) view.findViewById(R.id.numberPicker);
        picker.setMinSeconds(0);
        // 86400 seconds is one full day.
        picker.setMaxSeconds(86400);
        picker.setSeconds(seconds);

        view.findViewById(R.id.save).setOnClickListener(this);
        return view;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(p(), f());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Registers this object for the dialog's dismiss events.
        dialog.setOnDismissListener(this);
        dialog.setContentView(buildContentView());
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            if (listener != null) {
                int hours = picker.getSeconds() / 3600;
                // For example, 5400 seconds gives hours 1 and (5400 - 3600) / 60 = 30, so "1:30".
                formattedTime = String.format(hours + ":" + (picker.getSeconds() - (hours * 3600)) / 60);
                // The listener gets raw seconds, not the formatted text.
                listener.setProperty(type, picker.getSeconds());
            }
            // Runs whether or not a listener was set.
            c();
        }
    }
}
