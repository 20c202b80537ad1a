/*
 * Runs the start screen: it tracks whether the device has NFC and whether NFC is on, reads a
 * tapped tag after the user asks to load a device, and opens the heating or switching schedule
 * menu with a Schedule built from that tag. onResume starts a status poll and turns on foreground
 * dispatch and reader mode, and onPause turns them off and stops the poll. A tag is acted on only
 * while waitingForReadedTag is set, which showAttachDialog raises and the dialog's dismissal
 * clears. Tags arriving as intents go through readTagIntent and tags from reader mode go through
 * handleTag; both classify the tag the same way and store its first record in
 * Application.ndefRecord.
 */
package cz.dratemex.ihcnfcsetter.activity;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter;
import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.common.ByteUtils;
import cz.dratemex.ihcnfcsetter.common.ManualHelper;
import cz.dratemex.ihcnfcsetter.heating.ActivityHeatScheduleMenu;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.switching.ActivitySwitchScheduleMenu;

public class ActivityMain extends BaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener, PropertySetter {

	private NfcManager manager;
	/**
	 * Fetched again on each checkNfcState call; null when the device has no NFC adapter.
	 */
	private NfcAdapter adapter;
	private Handler pollHandler;
	private Runnable pollRunnable;
	private TextView nfcStatus;
	/**
	 * Overwritten with the most recent tag from either delivery path.
	 */
	private Tag tag;
	/**
	 * Both flags are set by checkNfcState. The load button opens the attach dialog only when both
	 * are true, so it does nothing until the first poll, 500 ms after resume.
	 */
	private boolean nfcAvailable = false;
	private boolean nfcEnabled = false;
	/**
	 * Raised by showAttachDialog and cleared by onDismiss; while it is false, discovered tags are
	 * ignored.
	 */
	private boolean waitingForReadedTag = false;

	private ProgressDialog progressDialog = null;
	private byte[] dataPseudo = {0,
			0,48,36,48,-124,44,-124,-112,36,
			-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-87,
			0,36,36,36,48,44,48,96,36,96,-124,44,-124,-112,36,
			-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,75,
			0,36,36,36,48,44,48,96,36,96,-124,44,-124,-112,36,
			-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,75,
			0,36,36,36,48,44,48,96,36,96,-124,44,-124,-112,36,
			-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,75,
			0,36,36,36,48,44,48,96,36,96,-124,44,-124,-112,36,
			-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,75,
			0,48,36,48,-124,44,-124,-112,36,
			-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-87,
			0,48,36,48,-124,44,-124,-112,36,
			-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-87};

	/**
	 * Handles a tag delivered as an intent. It dismisses the attach dialog first, which clears
	 * waitingForReadedTag through onDismiss, then works from the message cached when the tag was
	 * discovered.
	 */
	private void readTagIntent(Intent intent) {
		if (progressDialog != null)
			progressDialog.dismiss();


		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		// A tag without NDEF, or with no message on it, is neither device.
		Ndef ndef = Ndef.get(tag);
		NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
		if (message == null) {
			Toast.makeText(this, R.string.attachToRFTCOrSHT7, Toast.LENGTH_SHORT).show();
			return;
		}
		NdefRecord[] records = message.getRecords();

		// The text tested for SHT-7 comes from the first record, but a second record's text
		// replaces it whenever one exists.
		String code = ByteUtils.decodeString(records[0].getPayload(), records[0].getPayload()[0] & 0x33);

		// Diagnostic dump only; nothing below reads these logged values.
		Log.e("record0", "---------------------------------READ-----------------------------------------");
		Log.e("record0 id",   ByteUtils.toHexString(records[0].getId()));
		Log.e("record0 type", ByteUtils.toHexString(records[0].getType()));
		Log.e("record0 mime", records[0].toMimeType());
		Log.e("record0",      ByteUtils.toHexString(records[0].getPayload()) + "    " + records[0].getPayload().length);
		Log.e("record0", "-----------------------");

		if (records.length > 1) {
			code = ByteUtils.decodeString(records[1].getPayload(), records[1].getPayload()[0] & 0x33);

			Log.e("record1 id",   ByteUtils.toHexString(records[1].getId()));
			Log.e("record1 type", ByteUtils.toHexString(records[1].getType()));
			Log.e("record1 mime", records[1].toMimeType());
			Log.e("record1",      ByteUtils.toHexString(records[1].getPayload()) + "    " + records[1].getPayload().length);
			Log.e("record1", code);
			Log.e("record1 payload", ByteUtils.toHexString(records[1].getPayload()));

			Log.e("record1", "-----------------------");
			Log.e("message payload", ByteUtils.toHexString(message.toByteArray()) + " size: " + message.getByteArrayLength());
		}

		// Stored before classification, so it is overwritten even when the tag turns out to be
		// neither device.
		Application.ndefRecord = records[0];

		Schedule s = new Schedule();

		// RFTC tags are recognised by the first bytes of the NDEF message
		if(message.toByteArray()[0] == -110 && message.toByteArray()[1] == 0x18 && message.toByteArray()[2] == -31 )
		{
			s.data = records[0].getPayload();
			s.type = Schedule.DeviceType.RFTC;

			startActivity(new Intent(this, ActivityHeatScheduleMenu.class).putExtra("schedule", s));
		}
		else if(code.contains("SHT-7"))
		{
			// The RFTC byte test runs first, so a tag matching both tests opens the heating menu.
			// In either branch s.data is the first record's payload, even when the matched text
			// came from the second record.
			s.data = records[0].getPayload();
			s.type = Schedule.DeviceType.SHT7;

			startActivity(new Intent(this, ActivitySwitchScheduleMenu.class).putExtra("schedule", s));
		}
		else{
			Toast.makeText(this, R.string.attachToRFTCOrSHT7, Toast.LENGTH_SHORT).show();
		}


	}

	/**
	 * Reader-mode counterpart of readTagIntent, run on the main thread. Unlike readTagIntent, it
	 * accepts a null tag, and it dismisses the dialog on each early return or once the record has
	 * been stored.
	 */
	private void handleTag(Tag tag) {
		if (tag == null) {
			if (progressDialog != null)
				progressDialog.dismiss();
			return;
		}

		Ndef ndef = Ndef.get(tag);
		NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
		if (message == null) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Toast.makeText(this, R.string.attachToRFTCOrSHT7, Toast.LENGTH_SHORT).show();
			return;
		}
		NdefRecord[] records = message.getRecords();

		String code = ByteUtils.decodeString(records[0].getPayload(), records[0].getPayload()[0] & 0x33);

		Log.e("record0", "---------------------------------READ-----------------------------------------");
		Log.e("record0 id",   ByteUtils.toHexString(records[0].getId()));
		Log.e("record0 type", ByteUtils.toHexString(records[0].getType()));
		Log.e("record0 mime", records[0].toMimeType());
		Log.e("record0",      ByteUtils.toHexString(records[0].getPayload()) + "    " + records[0].getPayload().length);
		Log.e("record0", "-----------------------");

		if (records.length > 1) {
			code = ByteUtils.decodeString(records[1].getPayload(), records[1].getPayload()[0] & 0x33);

			Log.e("record1 id",   ByteUtils.toHexString(records[1].getId()));
			Log.e("record1 type", ByteUtils.toHexString(records[1].getType()));
			Log.e("record1 mime", records[1].toMimeType());
			Log.e("record1",      ByteUtils.toHexString(records[1].getPayload()) + "    " + records[1].getPayload().length);
			Log.e("record1", code);
			Log.e("record1 payload", ByteUtils.toHexString(records[1].getPayload()));

			Log.e("record1", "-----------------------");
			Log.e("message payload", ByteUtils.toHexString(message.toByteArray()) + " size: " + message.getByteArrayLength());
		}

		Application.ndefRecord = records[0];

		// Dismissing here triggers onDismiss, so further taps are ignored until the user presses
		// load again.
		if (progressDialog != null)
			progressDialog.dismiss();

		Schedule s = new Schedule();

		if(message.toByteArray()[0] == -110 && message.toByteArray()[1] == 0x18 && message.toByteArray()[2] == -31 )
		{
			s.data = records[0].getPayload();
			s.type = Schedule.DeviceType.RFTC;
			startActivity(new Intent(this, ActivityHeatScheduleMenu.class).putExtra("schedule", s));
		}
		else if(code.contains("SHT-7"))
		{
			s.data = records[0].getPayload();
			s.type = Schedule.DeviceType.SHT7;
			startActivity(new Intent(this, ActivitySwitchScheduleMenu.class).putExtra("schedule", s));
		}
		else{
			Toast.makeText(this, R.string.attachToRFTCOrSHT7, Toast.LENGTH_SHORT).show();
		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		nfcStatus = (TextView) findViewById(R.id.nfcStatusTxt);
		findViewById(R.id.loadNfcDevice).setOnClickListener(this);
		findViewById(R.id.createSchedule).setOnClickListener(this);
		findViewById(R.id.loadSchedule).setOnClickListener(this);

		setupHelpBar(true);
	}

	/**
	 * The first check runs after 500 ms, then every 10 s. Each resume creates a new Handler and
	 * Runnable, so onPause must remove the current runnable before they are replaced.
	 */
	private void startPolling() {
		pollHandler = new Handler();
		pollRunnable = new Runnable() {
			@Override
			public void run() {
				checkNfcState();
				// Reschedules itself, so the loop lasts until onPause calls removeCallbacks.
				pollHandler.postDelayed(this, 10000);
			}
		};

		pollHandler.postDelayed(pollRunnable, 500);
	}

	/**
	 * Fetches the adapter again on every call, so turning NFC on or off in settings shows within
	 * one poll. No adapter shows the not-available text; an adapter that is present but off shows
	 * the enable text.
	 */
	private void checkNfcState() {
		manager = (NfcManager) getSystemService(NFC_SERVICE);
		adapter = manager.getDefaultAdapter();

		if (adapter == null) {
			findViewById(R.id.nfcStatus).setVisibility(View.VISIBLE);
			nfcStatus.setText(R.string.isAvailableMessage);
			nfcAvailable = false;
		} else {
			findViewById(R.id.nfcStatus).setVisibility(View.INVISIBLE);
			nfcAvailable = true;
		}

		if (nfcAvailable) {
			nfcEnabled = adapter.isEnabled();
			findViewById(R.id.nfcStatus).setVisibility(!nfcEnabled ? View.VISIBLE : View.INVISIBLE);
			nfcStatus.setText(R.string.enableMessage);
		}
	}

	/**
	 * Touching outside cannot close the dialog, but the back key still can, and any dismissal ends
	 * the wait through onDismiss.
	 */
	private void showAttachDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.attachNfc));
		progressDialog.setOnDismissListener(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		waitingForReadedTag = true;
	}

	/**
	 * Turns on two delivery paths. Foreground dispatch with null filters sends any tag back to
	 * this activity through onNewIntent, and from API 19 reader mode calls onTagDiscovered
	 * directly.
	 */
	private void enableNfcDispatch() {
		final PendingIntent pendingIntent;

		// From API 31 a PendingIntent must declare mutability; FLAG_MUTABLE lets the system add
		// the tag extras. SINGLE_TOP delivers the intent to the running instance through
		// onNewIntent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pendingIntent = PendingIntent.getActivity(
					this,
					0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					PendingIntent.FLAG_MUTABLE
			);
		else
			pendingIntent = PendingIntent.getActivity(
					this,
					0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					0
			);

		if (NfcAdapter.getDefaultAdapter(this) != null) {
			NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, pendingIntent, null, null);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The flags poll every NFC technology and mute the system sound on a tap.
				NfcAdapter.getDefaultAdapter(this).enableReaderMode(
						this,
						new NfcAdapter.ReaderCallback() {
							@Override
							public void onTagDiscovered(final Tag tag) {
								Log.e("onTagDiscovered", "TAG DISCOVERED");

								ActivityMain.this.tag = tag;

								// The callback comes on a binder thread; the dialog, the toast and
								// the menu are handled on the main thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Checked on the main thread when the runnable runs, so a
										// dialog dismissed in the meantime stops the handling.
										if (waitingForReadedTag)
											handleTag(tag);
									}
								});
							}
						},
						NfcAdapter.FLAG_READER_NFC_A                    |
								NfcAdapter.FLAG_READER_NFC_B            |
								NfcAdapter.FLAG_READER_NFC_F            |
								NfcAdapter.FLAG_READER_NFC_V            |
								NfcAdapter.FLAG_READER_NFC_BARCODE      |
								NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
						null);
			}
		}
	}

	/**
	 * Mirrors enableNfcDispatch. Foreground dispatch has to be disabled before the activity leaves
	 * the foreground, so onPause calls this.
	 */
	private void disableNfcDispatch() {
		if (NfcAdapter.getDefaultAdapter(this) != null) {
			NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				NfcAdapter.getDefaultAdapter(this).disableReaderMode(this);
			}
		}
	}

	@Override
	public void setProperty(PropertySetter.ScheduleProperty scheduleProperty, Object o) {
		switch (scheduleProperty) {
			case scheduleType:
				if (o != null) {
					Schedule s = new Schedule((String) o);
					if(s.type == Schedule.DeviceType.RFTC)
					{
						startActivity(new Intent(this, ActivityHeatScheduleMenu.class).putExtra("schedule", s));
					}
					if(s.type == Schedule.DeviceType.SHT7)
					{
						startActivity(new Intent(this, ActivitySwitchScheduleMenu.class).putExtra("schedule", s));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismissal ends the wait: a read, the back key or a call from code.
		waitingForReadedTag = false;
	}

	@Override
	public void onClick(View v) {
		Intent i = null;

		switch (v.getId()) {
			case R.id.loadNfcDevice:
				if (nfcAvailable && nfcEnabled)
					showAttachDialog();
				return;
			case R.id.createSchedule:
				Schedule s = new Schedule(Schedule.DeviceType.SHT7.getLabel());
				if(s.type == Schedule.DeviceType.SHT7)
				{
					i = new Intent(this, ActivitySwitchScheduleMenu.class).putExtra("schedule", s);
				}
				else
					return;
				break;
			case R.id.loadSchedule:
				i = new Intent(this, ActivityLoadSchedule.class);
				break;
			default:
				return;
		}
		startActivity(i);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);


		// With null filters, tags may also come as TAG_DISCOVERED.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) ||
				NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) ||
				NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

			// The tag field is updated for any of the three actions, but the tag is read only
			// while the dialog is waiting.
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			if (waitingForReadedTag)
				readTagIntent(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
		// Polling and dispatch start on every resume and are stopped in onPause, which keeps them
		// paired.
		startPolling();
		enableNfcDispatch();
	}

	@Override
	protected void onPause() {
		super.onPause();
		disableNfcDispatch();
		// pollHandler was set by the preceding onResume, so it is not null here.
		pollHandler.removeCallbacks(pollRunnable);
	}

	@Override
	public void onBackPressed() {
		// Instead of finishing, this goes to ActivityAppLoading with CLEAR_TOP and EXIT set to
		// true. If that activity is already in the stack, the activities above it are removed.
		final Intent i = new Intent(this, ActivityAppLoading.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("EXIT", true);

		startActivity(i);
	}


	/**
	 * left chooses which control box gets the help label, icon and manual-opening click handler;
	 * onCreate uses the left one.
	 */
	protected void setupHelpBar(boolean left) {
		((TextView) findViewById(left ? R.id.controlBoxLeftText : R.id.controlBoxRightText)).setText(getString(R.string.help));
		((ImageView) findViewById(left ? R.id.controlBoxLeftImage : R.id.controlBoxRightImage)).setImageResource(R.drawable.pomoc_nastaveni);
		findViewById(left ? R.id.controlBoxLeft : R.id.controlBoxRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManualHelper.INSTANCE.showManual(ActivityMain.this);
			}
		});
	}
}
