/*
 * Builds a platform AlertDialog and shows it at once, so show returns before the user answers;
 * only yes has a listener.
 */
package cz.dratemex.ihcnfcsetter.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Yes/no question; yes runs onConfirm, no only closes the dialog. A null title shows none.
 */
public class ConfirmDialog {

	public static void show(Context context, String message, String title, final Runnable onConfirm) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setNegativeButton(android.R.string.no, null)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// A null onConfirm is accepted by show and throws only when yes is tapped.
					onConfirm.run();
				}
			}).create().show();
	}
}
