/*
 * Drives ActivityMain with Robolectric's NFC shadows. start sets whether NFC hardware exists and
 * is on, builds the activity and lets 600 ms of delayed work run. Tags arrive either through
 * reader mode, via discover on a thread of its own, or as intents through controller.newIntent;
 * the screen acts on them only while the attach dialog opened from loadNfcDevice is waiting. A
 * device tag whose text record reads RFTC 100 or SHT-7 must open the heating or switching menu
 * with the MIME payload as schedule data, and any other tag gives the attachToRFTCOrSHT7 toast.
 */
package cz.dratemex.ihcnfcsetter.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.TestTags;
import cz.dratemex.ihcnfcsetter.heating.ActivityHeatScheduleMenu;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.setting.PropertySetter;
import cz.dratemex.ihcnfcsetter.switching.ActivitySwitchScheduleMenu;
import nfc.InMemoryNdefTag;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Kept so a test can send newIntent to the same activity instance.
     */
    private ActivityController<ActivityMain> controller;

    private ActivityMain start(boolean hardware, boolean enabled) {
        // Hardware presence is set on both the shadow adapter and the package manager feature, and
        // the adapter is fetched for its enabled flag only when hardware is declared.
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hardware);
        if (hardware) {
            shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
        }
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle(600);
        return controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Dialog openAttachDialog(ActivityMain main) {
        main.findViewById(R.id.loadNfcDevice).performClick();
        // Returns the newest dialog; the tests expect null when NFC is missing or off, meaning the
        // click showed nothing.
        return ShadowDialog.getLatestDialog();
    }

    private static Schedule startedSchedule(ActivityMain main, Class<?> screen) {
        // Consumes the next started intent, so each call checks a new start.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return (Schedule) started.getSerializableExtra("schedule");
    }

    @Test
    public void withoutNfcHardwareTheMessageShowsAndLoadDoesNothing() {
        ActivityMain main = start(false, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nfcStatus).getVisibility());
        // No hardware gives the isAvailableMessage text instead of the enable prompt.
        assertEquals(text(R.string.isAvailableMessage), ((TextView) main.findViewById(R.id.nfcStatusTxt)).getText().toString());
        assertNull(openAttachDialog(main));
    }

    @Test
    public void nfcOffShowsEnableMessageUntilTurnedOn() {
        ActivityMain main = start(true, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nfcStatus).getVisibility());
        assertEquals(text(R.string.enableMessage), ((TextView) main.findViewById(R.id.nfcStatusTxt)).getText().toString());
        assertNull(openAttachDialog(main));

        // Only the adapter flag changes and no broadcast is sent; the status is expected hidden
        // after 10 s of looper time, and the attach dialog then opens.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        idle(10000);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.nfcStatus).getVisibility());
        assertTrue(openAttachDialog(main).isShowing());
    }

    /** Hands the tag to reader mode as the phone does, on a thread of its own. */
    private static void discover(ActivityMain main, InMemoryNdefTag tag) throws Exception {
        // A failure inside the thread is stored and rethrown after join as an AssertionError, so
        // it fails the test instead of ending only that thread.
        Throwable[] thrown = new Throwable[1];
        Thread binder = new Thread(() -> {
            try {
                shadowOf(NfcAdapter.getDefaultAdapter(main)).dispatchTagDiscovered(tag.discover());
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        binder.start();
        binder.join();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Lets the main thread run what the tag callback posted to it.
        idle(10);
    }

    @Test
    public void readerModeTagOpensTheMatchingMenu() throws Exception {
        ActivityMain main = start(true, true);
        // A 225-byte payload with one nonzero byte, so the array comparison proves the tag's bytes
        // became the schedule data.
        byte[] rftc = new byte[225];
        rftc[7] = 42;
        openAttachDialog(main);
        discover(main, TestTags.device(rftc, "RFTC 100\r\nEXAMPLE CO", true));
        Schedule s = startedSchedule(main, ActivityHeatScheduleMenu.class);
        assertEquals(Schedule.DeviceType.RFTC, s.type);
        assertArrayEquals(rftc, s.data);

        byte[] sht7 = new byte[526];
        sht7[20] = 7;
        openAttachDialog(main);
        discover(main, TestTags.device(sht7, "SHT-7\r\nACME", true));
        s = startedSchedule(main, ActivitySwitchScheduleMenu.class);
        assertEquals(Schedule.DeviceType.SHT7, s.type);
        assertArrayEquals(sht7, s.data);

        // A text-only tag and one built with a null message both leave no activity started, show
        // the toast and close the attach dialog.
        for (InMemoryNdefTag other : new InMemoryNdefTag[] {TestTags.blank(true), new InMemoryNdefTag(null, true)}) {
            // Cleared each round so the toast check can't pass on the previous round's toast.
            ShadowToast.reset();
            Dialog attach = openAttachDialog(main);
            discover(main, other);
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(text(R.string.attachToRFTCOrSHT7), ShadowToast.getTextOfLatestToast());
            assertFalse(attach.isShowing());
        }
    }

    @Test
    public void dispatchedTagIntentOpensTheMatchingMenuOnlyWhileWaiting() {
        ActivityMain main = start(true, true);
        byte[] sht7 = new byte[526];
        sht7[30] = 3;
        InMemoryNdefTag tag = TestTags.device(sht7, "SHT-7\r\nACME", true);
        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.discover());

        Dialog attach = openAttachDialog(main);
        // Dismissed, the dialog is no longer waiting, so the delivered intent is ignored; idle(10)
        // lets the dismissal settle first.
        attach.dismiss();
        idle(10);
        controller.newIntent(discovered);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Opening the dialog again makes the same intent open the switching menu.
        openAttachDialog(main);
        controller.newIntent(discovered);
        assertArrayEquals(sht7, startedSchedule(main, ActivitySwitchScheduleMenu.class).data);

        byte[] rftc = new byte[225];
        openAttachDialog(main);
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, TestTags.device(rftc, "RFTC 100\r\nEXAMPLE CO", true).discover()));
        assertEquals(Schedule.DeviceType.RFTC, startedSchedule(main, ActivityHeatScheduleMenu.class).type);

        openAttachDialog(main);
        // ACTION_TAG_DISCOVERED is handled like ACTION_NDEF_DISCOVERED.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.discover()));
        assertArrayEquals(sht7, startedSchedule(main, ActivitySwitchScheduleMenu.class).data);

        for (InMemoryNdefTag other : new InMemoryNdefTag[] {TestTags.blank(true), new InMemoryNdefTag(null, true)}) {
            ShadowToast.reset();
            openAttachDialog(main);
            controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, other.discover()));
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(text(R.string.attachToRFTCOrSHT7), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void newScheduleOpensTheMenuOfItsType() {
        ActivityMain main = start(true, true);
        // createSchedule defaults to SHT7 with 512 bytes of data.
        main.findViewById(R.id.createSchedule).performClick();
        Schedule s = startedSchedule(main, ActivitySwitchScheduleMenu.class);
        assertEquals(Schedule.DeviceType.SHT7, s.type);
        assertEquals(512, s.data.length);

        // Setting the scheduleType property to RFTC-100/G opens the heating menu directly, with
        // 225 bytes.
        main.setProperty(PropertySetter.ScheduleProperty.scheduleType, "RFTC-100/G");
        s = startedSchedule(main, ActivityHeatScheduleMenu.class);
        assertEquals(Schedule.DeviceType.RFTC, s.type);
        assertEquals(225, s.data.length);

        // Opening the load screen must leave the main screen running.
        main.findViewById(R.id.loadSchedule).performClick();
        assertEquals(ActivityLoadSchedule.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
    }
}
