/*
 * Stand-in for an NFC tag, a device: an in-memory NDEF tag. Its android.nfc.Tag is built on an
 * INfcTag of its own whose ndefRead hands back the message the tag holds and whose ndefWrite
 * replaces it (or fails, for a tag that refuses writes), so that Ndef.get(tag), connect,
 * getCachedNdefMessage and writeNdefMessage run as they do on a phone.
 */
package nfc;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class InMemoryNdefTag implements InvocationHandler {

    private NdefMessage message;
    private final boolean writable;

    public InMemoryNdefTag(NdefMessage message, boolean writable) {
        this.message = message;
        this.writable = writable;
    }

    /** The message the tag holds now. */
    public NdefMessage message() {
        return message;
    }

    /** The tag as a phone discovers it now, with the message it holds as the cached one. */
    public Tag discover() {
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, this);
        // Every tag gets the id 1,2,3,4, a 1024-byte NDEF capacity and Type 2, whatever a real tag
        // would report.
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndefExtras},
                1, 0L, service);
        // Robolectric's BasicTagTechnology.connect only flags the technology object as connected
        // and never reaches the tag service, so the tag comes with NDEF already selected, as a
        // connect would leave it.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "isNdef":
            case "isTagUpToDate":
                return true;
            case "ndefIsWritable":
                return writable;
            case "ndefRead":
                return message;
            case "ndefWrite":
                if (!writable) {
                    return ErrorCodes.ERROR_IO;
                }
                message = (NdefMessage) args[1];
                return ErrorCodes.SUCCESS;
        }
        // Any other service call, such as transceive or format, does nothing and is answered with
        // false, SUCCESS, 0 or null, where a real tag would carry it out or fail.
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return ErrorCodes.SUCCESS;
        }
        if (type == long.class) {
            return 0L;
        }
        return null;
    }
}
