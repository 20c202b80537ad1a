/*
 * Wraps NdefMessages in InMemoryNdefTag fixtures, passing the boolean through as the tag's
 * writable flag; tests deliver them through discover().
 */
package cz.dratemex.ihcnfcsetter;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import nfc.InMemoryNdefTag;

/** Tags as the devices carry them: a MIME record with the schedule, then a text record. */
public class TestTags {

    public static InMemoryNdefTag device(byte[] payload, String text, boolean writable) {
        return new InMemoryNdefTag(new NdefMessage(
                NdefRecord.createMime("application/octet-stream", payload),
                NdefRecord.createTextRecord("en", text)), writable);
    }

    /**
     * Only a text record, no MIME payload: the tests' tag that holds no schedule.
     */
    public static InMemoryNdefTag blank(boolean writable) {
        return new InMemoryNdefTag(new NdefMessage(NdefRecord.createTextRecord("en", "hello")), writable);
    }
}
