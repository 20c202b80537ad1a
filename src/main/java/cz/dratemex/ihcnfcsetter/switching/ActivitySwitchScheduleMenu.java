/*
 * Lets the user name a switching schedule, save it to the local store, open a week or year editor
 * for a chosen channel, and write the schedule to an NFC tag. Clicks are routed through onClick,
 * and channel choices come back through setProperty, which starts the editor with the current
 * Schedule and a channel index. A tag write is a chain of steps: showWriteDialogs arms
 * waitingForWrite, foreground dispatch delivers the tag to onNewIntent, and startWrite runs
 * writeTag after a delay. While that runs, a handler-driven animation fills the progress bar. The
 * flags waitingForWrite and writing are cleared only by the dialogs' dismiss listeners.
 */
package cz.dratemex.ihcnfcsetter.switching;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.activity.ActivityMain;
import cz.dratemex.ihcnfcsetter.activity.BaseActivity;
import cz.dratemex.ihcnfcsetter.common.Application;
import cz.dratemex.ihcnfcsetter.common.ByteUtils;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.provider.ScheduleDao;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter;
import cz.dratemex.ihcnfcsetter.view.ItemPickerDialog;

import java.io.IOException;

public class ActivitySwitchScheduleMenu extends BaseActivity implements PropertySetter {

	/**
	 * Schedule being edited, taken from the "schedule" extra or newly created; every handler reads
	 * and mutates this one object.
	 */
	private Schedule sch;

	private EditText name;
	/**
	 * Last tag delivered by onNewIntent; startWrite needs it to be non-null and clears it after a
	 * failed write.
	 */
	private Tag tag;

	private boolean waitingForWrite = false;
	private boolean writing = false;
	private boolean weekly = false;
	private boolean written = false;
	/**
	 * Amount added to the bar per 40 ms tick: 100 / 2 = 50 ticks, so a full bar takes about 2
	 * seconds.
	 */
	private int progressStep = 2;

	private ProgressDialog attachDialog = null;
	private ProgressDialog writeDialog = null;

	private Handler handler;
	private Runnable progressTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_schedule_menu);

		if(getIntent().hasExtra("schedule"))
		{
			sch = (Schedule) getIntent().getSerializableExtra("schedule");
		}
		else
			sch = new Schedule();

		name = (EditText) findViewById(R.id.scheduleName);
		if(!TextUtils.isEmpty(sch.name)) {
			name.setText(sch.name);
		}

		// Keeps sch.name in step with every edit, so the name travels with sch to the editors even
		// before a save.
		name.addTextChangedListener(new TextWatcher() {

			@Override
            public void afterTextChanged(Editable s) {
				sch.name = s.toString();
            }
			@Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }
			@Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }
        });

		findViewById(R.id.weekSchedule).setOnClickListener(this);
		findViewById(R.id.yearSchedule).setOnClickListener(this);
		findViewById(R.id.saveSchedule).setOnClickListener(this);
		findViewById(R.id.writeSchedule).setOnClickListener(this);

		setBackButton(R.string.back);
	}

	/**
	 * Builds an NDEF Text record payload of one header byte, then the language code, then the
	 * text. With "en" (2 bytes) and "SHT-7\r\nACME" (11 bytes), the payload is 1 + 2 + 11 = 14
	 * bytes and the header byte is 2. Bit 7 stays 0, which marks UTF-8.
	 */
	private NdefRecord createTextRecord(String payload) {
		byte[] langBytes = "en".getBytes();
		byte[] textBytes = payload.getBytes();
		int langLength = langBytes.length;
		int textLength = textBytes.length;
		byte[] payloadBytes = new byte[1 + langLength + textLength];
		/*
		 * payload header = bit7: text encoding ( 0->UTF-8 or 1->UTF-16 ) bit6:
		 * reserved for future, must be 0 bit5-0: length of IANA language code
		 */
		payloadBytes[0] = (byte) langLength;

		/* copy langbytes and textbytes into payload */
		System.arraycopy(langBytes, 0, payloadBytes, 1, langLength);
		System.arraycopy(textBytes, 0, payloadBytes, 1 + langLength, textLength);

		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
				NdefRecord.RTD_TEXT, new byte[0], payloadBytes);
	}

	/**
	 * Wraps the raw schedule bytes in a MIME record with an empty id so the tag stores them
	 * unchanged.
	 */
	private NdefRecord createMimeRecord(byte[] payload) {
		byte[] mimeBytes = "application/octet-stream".getBytes();
		return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
	}

	/**
	 * Writes the binary schedule first, then the text record. written is set only if
	 * writeNdefMessage returns; any exception reaches the caller.
	 */
	private void writeTag(byte[] data, String text, Tag tag) throws FormatException, IOException {

		NdefRecord[] records = new NdefRecord[2];
		records[0] = createMimeRecord(data);
		records[1] = createTextRecord(text);

		Log.e("record0", "---------------------------------WRITE-----------------------------------------");
		Log.e("record0 id", ByteUtils.toHexString(records[0].getId()));
		Log.e("record0 type", ByteUtils.toHexString(records[0].getType()));
		Log.e("record0 mime", records[0].toMimeType());
		Log.e("record0", ByteUtils.toHexString(records[0].getPayload()) + "    " + records[0].getPayload().length);
		Log.e("record0", "-----------------------");
		Log.e("record1 id", ByteUtils.toHexString(records[1].getId()));
		Log.e("record1 type", ByteUtils.toHexString(records[1].getType()));
		Log.e("record1 mime", records[1].toMimeType());
		Log.e("record1", ByteUtils.toHexString(records[1].getPayload()) + "    " + records[1].getPayload().length);
		Log.e("record1", ByteUtils.decodeString(records[1].getPayload(), records[1].getPayload()[0] & 0x33));
		Log.e("record1 payload", ByteUtils.toHexString(records[1].getPayload()));
		Log.e("record1", "-----------------------");

		NdefMessage message = new NdefMessage(records);
		Log.e("message payload", ByteUtils.toHexString(message.toByteArray()) + " size: " + message.getByteArrayLength());

		// The Ndef connection is closed in finally even when writeNdefMessage throws, so a failed
		// write does not leave the tag connected.
		Ndef ndef = Ndef.get(tag);
        ndef.connect();
        try {
            ndef.writeNdefMessage(message);
        } finally {
            ndef.close();
        }

        written = true;
	}

	public void onBackPressed ()
	{
		showBackConfirm(R.string.backButtonDialog);
	}
	public void onClick(View v)
	{
		// Clicks from the layout buttons registered in onCreate, plus controlBoxLeft, land here.
		switch(v.getId())
		{
			case R.id.controlBoxLeft:
				showBackConfirm(R.string.backButtonDialog);
				break;
			case R.id.writeSchedule:
				// Passes sch.data through WeekSchedule as channel 0 and re-encodes it before the
				// write dialogs open, so the tag gets the encoded form.
				sch.data = new WeekSchedule(sch.data, 0).encode();
				showWriteDialogs();
				break;
			case R.id.saveSchedule:
			{
				if(!validateName())
				{
					break;
				}
				// A scheduleId of -1 marks a schedule that has never been stored; the id returned
				// by insert is kept so a second save updates instead of inserting again.
				if(sch.scheduleId == -1)
				{
					sch.scheduleId = ScheduleDao.insert(sch);
				}
				else
				{
					ScheduleDao.update(sch);
				}

				Toast.makeText(this, R.string.dataSucessfullySaved, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.weekSchedule:
			case R.id.yearSchedule:
			{
				// Remembers which editor to open, because the picker answers later through
				// setProperty, which cannot see the clicked view.
				weekly = v.getId() != R.id.yearSchedule;
				final String[] channels = new String[] {
						getString(R.string.channel1),
						getString(R.string.channel2),
				};
				ItemPickerDialog picker = ItemPickerDialog.newInstance(channels, PropertySetter.ScheduleProperty.channel);
				picker.setListener(this);
				picker.show(getSupportFragmentManager(), "channelPicker");
				break;
			}
			default:
				break;
		}
	}

	private void showBackConfirm(int msgId)
	{
		new AlertDialog.Builder(this)
		.setMessage(msgId)
		.setNegativeButton(android.R.string.no, null)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					startActivity(new Intent(ActivitySwitchScheduleMenu.this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
				}
			}).create().show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// With null filters, tags may also come as TAG_DISCOVERED.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// The tag is stored even when no write is armed, but the write starts only after
			// showWriteDialogs has set waitingForWrite.
			if(waitingForWrite) {
				startWrite();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dispatch is released on pause and claimed again in onResume, because Android allows
		// foreground dispatch only while the activity is resumed.
		disableNfcDispatch();
		stopProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
		enableNfcDispatch();
	}

	private void enableNfcDispatch() {
		PendingIntent nfcPendingIntent;
		// From Android 12 a PendingIntent must state its mutability; it has to be mutable because
		// the NFC service fills in the tag extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		}
		else {
			nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}
		// Devices without NFC return a null adapter; dispatch is then skipped and a write can
		// never start.
		if (NfcAdapter.getDefaultAdapter(this) != null)
			NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, nfcPendingIntent, null, null);
	}

	private void disableNfcDispatch() {
		if (NfcAdapter.getDefaultAdapter(this) != null)
			NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
	}
	
	private void showWriteDialogs() {
		attachDialog = new ProgressDialog(this);
		attachDialog.setMessage(getString(R.string.attachNfc));
		// Closing the attach dialog, by the user or by startWrite, disarms the write so later tags
		// are only stored.
		attachDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				waitingForWrite = false;
			}
		});
		attachDialog.setCanceledOnTouchOutside(false);
		attachDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		attachDialog.show();

		writeDialog = new ProgressDialog(this);
		writeDialog.setMessage(getString(R.string.writingNfc));
		writeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				writing = false;
			}
		});
		writeDialog.setCanceledOnTouchOutside(false);
		writeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		writeDialog.setProgress(0);
		writeDialog.setMax(100);
		// created up front, shown only once a tag is attached
		writeDialog.show();
		writeDialog.hide();

		// written is reset here, and set again by writeTag on success or by stopProgress.
		waitingForWrite = true;
		written = false;
	}

	private void startWrite()
	{
		// A null attachDialog means showWriteDialogs has not run yet.
		if(tag == null || attachDialog == null) {
			return;
		}
		// Dismissing fires the listener that clears waitingForWrite, so a second tag cannot start
		// another write.
		attachDialog.dismiss();

		writeDialog.show();
		writing = true;
		startProgressAnimation();
		// The write is posted 1000 ms later on this thread's looper; the bar is already animating
		// meanwhile.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				try {
					writeTag(sch.withChecksum(), "SHT-7\r\nACME", tag);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(Application.getInstance(), R.string.errorDuringWrite, Toast.LENGTH_SHORT).show();
					// Dropping the tag and closing both dialogs means the user must press write
					// and attach the tag again.
					tag = null;
					if(attachDialog != null)
						attachDialog.dismiss();
					if(writeDialog != null)
						writeDialog.dismiss();
					stopProgress();
				}
			}

		}, 1000);
	}


	private boolean validateName() {
		Toast toast;
		// The name is checked twice: the field itself, then the copy placed into sch.name.
		if(TextUtils.isEmpty(name.getText()))
		{
			toast = Toast.makeText(ActivitySwitchScheduleMenu.this, R.string.nameError, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
		else
			sch.name = name.getText().toString();

		if(TextUtils.isEmpty(sch.name))
		{
			toast = Toast.makeText(ActivitySwitchScheduleMenu.this, R.string.nameError, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}

		// A new schedule (id -1) is rejected if the name exists at all; a stored one is rejected
		// only if another id uses the name.
		if(sch.scheduleId == -1 && ScheduleDao.existsByName(sch.name)
				|| (sch.scheduleId >= 0 && ScheduleDao.existsOtherThan(sch.name, sch.scheduleId))) {
			toast = Toast.makeText(ActivitySwitchScheduleMenu.this, R.string.nameExists, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}

		return true;
	}

	private void startProgressAnimation() {

		progressStep = 2;

		handler = new Handler();
		progressTask = new Runnable() {

			public void run() {
				// The loop ends once writing is false, which happens when writeDialog is
				// dismissed, for example after a failed write.
				if ((writeDialog != null) && writing) {
					if (writeDialog.getProgress() < 100) {
						writeDialog.setProgress(writeDialog.getProgress() + progressStep);
						handler.postDelayed(this, 40);
					} else {
						// The success toast comes from the bar reaching 100, not from writeTag
						// returning; dismissing writeDialog then clears writing.
						Toast.makeText(ActivitySwitchScheduleMenu.this, R.string.dataSucessfullyStored, Toast.LENGTH_SHORT).show();
						writeDialog.dismiss();
					}
				}
			}
		};

		handler.postDelayed(progressTask, 40);
	}

	// keeps the animation running while a write is still in progress
	private void stopProgress() {
		written = true;
		if ((handler != null) && (progressTask != null)) {
			// The callbacks are removed only when there is no dialog, the bar is full, or no write
			// is running.
			if ((writeDialog == null) || (writeDialog.getProgress() == 100) || !writing) {
				handler.removeCallbacks(progressTask);
				handler = null;
				progressTask = null;
			}
		}
	}

	@Override
	public void setProperty(PropertySetter.ScheduleProperty property, Object value) {
		int chnl;
		switch(property) {
		case channel:
			if(value != null)
			{
				// The picked label is matched against the second channel's string, ignoring case;
				// any other label maps to channel 0.
				chnl = ((String)value).equalsIgnoreCase(getString(R.string.channel2)) ? 1 : 0;

				Intent intent = weekly ? new Intent(this, ActivitySwitchScheduleTime.class) : new Intent(this, ActivitySwitchScheduleYear.class);
				intent.putExtra("schedule", sch);
				intent.putExtra("channel", chnl);

				startActivity(intent);
			}
			break;
		default:
			break;
		}

	}

}
