/*
 * Screen for naming a heating schedule, saving it through ScheduleDao, opening the weekly editor
 * and writing the schedule bytes to an NFC tag. Foreground dispatch is enabled in onResume and
 * disabled in onPause, so scans reach onNewIntent while this screen is in front. Pressing write
 * shows an attach spinner and sets waitingForTag. The next scan closes the spinner, shows a
 * progress bar and, one second later, writes a two-record NDEF message. The dismiss listeners of
 * the two dialogs clear waitingForTag and writing, and the progress runnable stops once writing is
 * false.
 */
package cz.dratemex.ihcnfcsetter.heating;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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

import java.io.IOException;

public class ActivityHeatScheduleMenu extends BaseActivity implements OnDismissListener {

  /**
   * Holds the last scanned tag, even when no write is pending. A write only starts from a scan
   * that arrives while waitingForTag is true.
   */
  private Tag tag;

  private Handler handler;

  private Runnable progressRunnable;

  /**
   * True from pressing write until the attach dialog is dismissed. writeScheduleToTag dismisses
   * that dialog, so further scans during a write do not start a second one.
   */
  private boolean waitingForTag = false;

  /**
   * True while the write dialog is on screen. The progress runnable checks it on every tick and
   * stops once it is false.
   */
  private boolean writing = false;

  private Schedule schedule;

  private EditText nameInput;

  private boolean weekMode = false;

  private boolean written = false;

  /**
   * Percent added per 40 ms tick. 100 / 2 = 50 ticks, so the bar fills in about 2000 ms.
   */
  private int progressStep = 2;

  private ProgressDialog attachDialog = null;

  private ProgressDialog writeDialog = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_switch_schedule_menu);

    // A stored schedule arrives as a Serializable extra. Without the extra, a Schedule with id -1
    // and no data or type is used.
    schedule =
        getIntent().hasExtra("schedule")
            ? (Schedule) getIntent().getSerializableExtra("schedule")
            : new Schedule();

    nameInput = findViewById(R.id.scheduleName);

    if (!TextUtils.isEmpty(schedule.name)) {
      nameInput.setText(schedule.name);
    }

    nameInput.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable editable) {
            // Each edit is copied into the schedule, so the weekly editor receives the current
            // text even before validateName runs.
            schedule.name = editable.toString();
          }
        });

    findViewById(R.id.weekSchedule).setOnClickListener(this);
    findViewById(R.id.yearSchedule).setOnClickListener(this);
    findViewById(R.id.saveSchedule).setOnClickListener(this);
    findViewById(R.id.writeSchedule).setOnClickListener(this);

    // The year button gets a listener but is hidden, so only week mode can be picked.
    findViewById(R.id.yearSchedule).setVisibility(View.GONE);

    setBackButton(R.string.back);
  }

  /**
   * Builds an NFC Forum Text payload: a status byte holding the language-code length (bit 7 clear,
   * which means UTF-8), the code, then the text. The text written here is 20 bytes, giving a
   * payload of 1 + 2 + 20 = 23 bytes that starts 0x02 'e' 'n'.
   */
  private NdefRecord createTextRecord(String payload) {
    byte[] langBytes = "en".getBytes();
    byte[] textBytes = payload.getBytes();
    int langLength = langBytes.length;
    int textLength = textBytes.length;
    byte[] payloadSum = new byte[1 + langLength + textLength];
    payloadSum[0] = (byte) langLength;
    System.arraycopy(langBytes, 0, payloadSum, 1, langLength);
    System.arraycopy(textBytes, 0, payloadSum, 1 + langLength, textLength);

    return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payloadSum);
  }

  /**
   * Wraps the raw schedule bytes in a MIME record of type application/octet-stream with an empty
   * id.
   */
  private NdefRecord createMimeRecord(byte[] data) {
    byte[] mimeBytes = "application/octet-stream".getBytes();
    return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], data);
  }

  /**
   * The binary record goes first and the text record second. After logging both, the tag is
   * connected, written and closed in finally. Ndef.get returns null for a tag without NDEF
   * support. That exception, like IOException and FormatException, reaches the catch in
   * writeScheduleToTag. written is set only after writeNdefMessage returns.
   */
  private void writeTag(byte[] tagPayload, String textPayload, Tag tag) throws IOException, FormatException {

    NdefRecord[] records = {
      /* Record 0 */
      createMimeRecord(tagPayload),
      /* Record 1 */
      createTextRecord(textPayload)
    };

    /*Record0*/
    Log.e("record0", "---------------------------------WRITE-----------------------------------------");
    Log.e("record0 id", ByteUtils.toHexString(records[0].getId()));
    Log.e("record0 type", ByteUtils.toHexString(records[0].getType()));
    Log.e("record0 mime", records[0].toMimeType());
    Log.e("record0", ByteUtils.toHexString(records[0].getPayload()) + "    " + records[0].getPayload().length);
    Log.e("record0", "-----------------------");
    /*Record1*/
    Log.e("record1 id", ByteUtils.toHexString(records[1].getId()));
    Log.e("record1 type", ByteUtils.toHexString(records[1].getType()));
    Log.e("record1 mime", records[1].toMimeType());
    Log.e("record1", ByteUtils.toHexString(records[1].getPayload()) + "    " + records[1].getPayload().length);
    // The offset is the status byte masked with 0x33. For 0x02 it stays 2, and decodeString starts
    // at 2 + 1 = 3, which skips the status byte and "en".
    Log.e(
        "record1",
        ByteUtils.decodeString(
            records[1].getPayload(),
            records[1].getPayload()[0] & 0x33)); // utf-8 decoding payload to string
    Log.e("record1 payload", ByteUtils.toHexString(records[1].getPayload())); // payload bytes
    Log.e("record1", "-----------------------");

    NdefMessage ndefMessage = new NdefMessage(records);

    Log.e(
        "message payload",
        ByteUtils.toHexString(ndefMessage.toByteArray()) + " size: " + ndefMessage.getByteArrayLength());

    Ndef ndef = Ndef.get(tag);
    ndef.connect();
    try {
      ndef.writeNdefMessage(ndefMessage);
    } finally {
      ndef.close();
    }

    written = true;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Foreground dispatch with SINGLE_TOP delivers scanned tags here instead of starting a new
    // instance. With null filters, tags may also come as TAG_DISCOVERED.
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
        || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
        || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

      tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

      if (waitingForTag) {
        writeScheduleToTag();
      }
    }
  }

  @Override
  public void onBackPressed() {
    showLeaveDialog(R.string.backButtonDialog);
  }

  private void showLeaveDialog(int titleResource) {

    // Confirming starts ActivityMain with FLAG_ACTIVITY_CLEAR_TASK. The negative button has no
    // listener, so declining only closes the dialog.
    AlertDialog alertDialog =
        new AlertDialog.Builder(this)
            .setMessage(titleResource)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(
                android.R.string.yes,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    startActivity(
                        new Intent(ActivityHeatScheduleMenu.this, ActivityMain.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                  }
                })
            .create();
    alertDialog.show();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Android requires foreground dispatch to be disabled before the activity leaves the
    // foreground. stopProgress then removes the animation only if no write is running or the bar
    // is full.
    disableNfcDispatch();
    stopProgress();
  }

  private void enableNfcDispatch() {
    PendingIntent intent;
    // From API 31 a PendingIntent must state its mutability. It is mutable so the NFC service can
    // add the tag extras. SINGLE_TOP delivers scans to this instance's onNewIntent instead of
    // creating a new activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      intent =
          PendingIntent.getActivity(
              this,
              0,
              new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
              PendingIntent.FLAG_MUTABLE);
    } else {
      intent =
          PendingIntent.getActivity(
              this,
              0,
              new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
              0);
    }

    if (NfcAdapter.getDefaultAdapter(this) != null) {
      // Null filters and tech lists route every tag type to this screen. Devices without an NFC
      // adapter skip dispatch.
      NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, intent, null, null);
    }
  }

  private void disableNfcDispatch() {
    if (NfcAdapter.getDefaultAdapter(this) != null) {
      NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so the navigation bar is hidden again each time this screen returns.
    Application.hideSystemUi(getWindow().getDecorView());
    enableNfcDispatch();
  }

  private void showWriteProgress() {

    // Both dialogs are built up front. The write dialog is shown and then hidden at once, so
    // writeScheduleToTag only has to show it again.
    attachDialog = new ProgressDialog(this);
    attachDialog.setMessage(getString(R.string.attachNfc));
    attachDialog.setOnDismissListener(
        new OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            waitingForTag = false;
          }
        });
    attachDialog.setCanceledOnTouchOutside(false);
    attachDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    attachDialog.show();

    writeDialog = new ProgressDialog(this);
    writeDialog.setMessage(getString(R.string.writingNfc));
    writeDialog.setOnDismissListener(
        new OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            writing = false;
          }
        });
    writeDialog.setCanceledOnTouchOutside(false);
    writeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    writeDialog.setProgress(0);
    writeDialog.setMax(100);
    writeDialog.show();
    writeDialog.hide();

    // Set last, so only scans that arrive after the spinner is up start a write. written is reset
    // for this attempt.
    waitingForTag = true;
    written = false;
  }

  private void writeScheduleToTag() {
    // attachDialog stays null until write has been pressed once, so a scan before that never
    // writes.
    if (tag != null && attachDialog != null) {
      attachDialog.dismiss();
      writeDialog.show();
      writing = true;
      // The animation starts now, while the write is posted 1000 ms later. The success toast comes
      // from the bar reaching 100 after about 2000 ms, not from writeTag returning.
      startProgressAnimation();

      // This Handler is created on the main thread in onNewIntent, so the tag I/O runs there too
      // and progress ticks wait while it is in progress.
      new Handler()
          .postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    writeTag(schedule.data, "RFTC 100\r\nEXAMPLE CO", tag);
                  } catch (Exception e) {

                    e.printStackTrace();
                    Toast.makeText(Application.getInstance(), R.string.errorDuringWrite, Toast.LENGTH_SHORT).show();
                    // Dismissing the write dialog sets writing to false, which lets stopProgress
                    // remove the pending tick.
                    if (writeDialog != null) {
                      writeDialog.dismiss();
                    }
                    stopProgress();
                  }
                }
              },
              1000);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.controlBoxLeft:
        showLeaveDialog(R.string.backButtonDialog);
        break;
      case R.id.weekSchedule:
        weekMode = true;
        // The weekly editor receives the schedule as an intent extra. weekMode is only recorded
        // here.
        startActivity(new Intent(this, ActivityHeatScheduleTime.class).putExtra("schedule", schedule));
        break;
      case R.id.yearSchedule:
        weekMode = false;
        break;
      case R.id.writeSchedule:
        showWriteProgress();
        break;
      // An id of -1 means not stored yet. The id from insert is kept so later saves update
      // instead of inserting again.
      case R.id.saveSchedule:
        if (validateName()) {
          if (schedule.scheduleId == -1) {
            schedule.scheduleId = ScheduleDao.insert(schedule);
          } else {
            ScheduleDao.update(schedule);
          }
          Toast.makeText(this, R.string.dataSucessfullySaved, Toast.LENGTH_LONG).show();
        }
        break;
    }
  }

  private boolean validateName() {
    // Empty input, or a name that turns out empty, shows nameError and returns false. A new
    // schedule (id -1) may not reuse any stored name. A stored one (id 0 or more) is checked with
    // existsOtherThan using its own id.
    if (!TextUtils.isEmpty(nameInput.getText())) {
      schedule.name = nameInput.getText().toString();
      if (!TextUtils.isEmpty(schedule.name)) {
        if (schedule.scheduleId == -1 && ScheduleDao.existsByName(schedule.name)
            || schedule.scheduleId >= 0 && ScheduleDao.existsOtherThan(schedule.name, schedule.scheduleId)) {
          Toast.makeText(this, R.string.nameExists, Toast.LENGTH_SHORT).show();
        } else {
          return true;
        }
      } else {
        Toast.makeText(this, R.string.nameError, Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(this, R.string.nameError, Toast.LENGTH_SHORT).show();
    }
    return false;
  }

  private void startProgressAnimation() {
    // Each write restarts at step 2 with a new Handler. The runnable reposts itself every 40 ms
    // until progress reaches 100 or writing turns false.
    progressStep = 2;
    handler = new Handler();
    progressRunnable =
        new Runnable() {
          @Override
          public void run() {
            if (writeDialog != null && writing) {
              if (writeDialog.getProgress() < 100) {
                writeDialog.setProgress(writeDialog.getProgress() + progressStep);
                handler.postDelayed(this, 40);
              } else {
                Toast.makeText(ActivityHeatScheduleMenu.this, R.string.dataSucessfullyStored, Toast.LENGTH_SHORT)
                    .show();
                writeDialog.dismiss();
              }
            }
          }
        };
    handler.postDelayed(progressRunnable, 40);
  }

  private void stopProgress() {
    // written becomes true on every call, including the error path. The callbacks are removed only
    // when no write is running or the bar is full; otherwise the animation finishes and dismisses
    // its dialog.
    written = true;
    if (handler != null && progressRunnable != null) {
      if (writeDialog == null || writeDialog.getProgress() == 100 || !writing) {
        handler.removeCallbacks(progressRunnable);
        handler = null;
        progressRunnable = null;
      }
    }
  }

  /**
   * Any dialog that has this activity as its dismiss listener ends the wait for a tag.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    waitingForTag = false;
  }
}
