/*
 * Shows a titled list of strings and reports the tapped one to a PropertySetter, tagged with the
 * ScheduleProperty the list was opened for. The strings and the property travel through the
 * argument Bundle and are read back in a(). The listener is not stored there and must be supplied
 * with setListener.
 */
package cz.dratemex.ihcnfcsetter.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.d;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter.ScheduleProperty;

public class ItemPickerDialog extends d implements DialogInterface.OnClickListener {

	private String[] items;
	private PropertySetter listener;
	private ScheduleProperty type;

	public static ItemPickerDialog newInstance(String[] items, ScheduleProperty type) {
		ItemPickerDialog dialog = new ItemPickerDialog();
		Bundle arguments = new Bundle();
		arguments.putStringArray("data", items);
		arguments.putSerializable("type", type);
		dialog.g(arguments);
		return dialog;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		type = (ScheduleProperty) l().getSerializable("type");
		items = l().getStringArray("data");


	}

	public void setListener(PropertySetter listener) {
		this.listener	= listener;
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(p());

		// The title follows the property; any property without its own case falls back to the day
		// title.
		switch(type) {
		case channel:
			builder.setTitle(R.string.selectChannel);
			break;
		case channelState:
			builder.setTitle(R.string.selectChannelState);
			break;
		case scheduleType:
			builder.setTitle(R.string.selectScheduleType);
			break;
		default:
			builder.setTitle(R.string.day);
			break;
		}
		builder.setItems(items, this);
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener a tap does nothing; which indexes the same array given to setItems, so
		// it stays within the array.
		if(listener != null) {
			listener.setProperty(type, items[which]);
		}
	}
}
