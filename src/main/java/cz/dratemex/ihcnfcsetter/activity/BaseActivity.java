/*
 * Gives activities a common base that can turn the left control box into a back button whose
 * clicks go to the subclass's onClick.
 */
package cz.dratemex.ihcnfcsetter.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dratemex.ihcnfcsetter.R;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Needs a layout that already contains the left control box views.
	 */
	protected void setBackButton(int textId) {
		((TextView) findViewById(R.id.controlBoxLeftText)).setText(getString(textId));
		((ImageView) findViewById(R.id.controlBoxLeftImage)).setImageResource(R.drawable.back_btn);
		findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}


}
