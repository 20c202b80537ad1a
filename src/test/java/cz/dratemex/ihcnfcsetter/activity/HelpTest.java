/*
 * Tests the help button of ActivityMain: without storage permission only a toast appears, and with
 * it the default locale's manual is copied from raw resources to external storage, recorded in
 * SettingsDao and opened with an ACTION_VIEW intent. Locale.setDefault is JVM-wide, so
 * restoreLocale puts back the captured value.
 */
package cz.dratemex.ihcnfcsetter.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.provider.SettingsDao;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private File manual() {
        return new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/manual.pdf");
    }

    private byte[] raw(int id) throws Exception {
        try (InputStream in = app.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    /**
     * setup drives the activity to resumed; controlBoxLeft is the button labeled Help.
     */
    private ActivityMain pressHelp() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.controlBoxLeft).performClick();
        return main;
    }

    @Test
    public void withoutStoragePermissionOnlyAToastShows() {
        ActivityMain main = pressHelp();
        assertEquals(app.getString(R.string.requiredPermissionData), ShadowToast.getTextOfLatestToast());
        assertFalse(manual().exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void manualOfTheLanguageIsExportedAndOpened() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Locale.setDefault(Locale.ENGLISH);
        File folder = manual().getParentFile();
        // A plain file takes the folder's name so the export cannot create the folder, and the
        // test then expects manualVersion -1; deleting it lets the next press succeed.
        folder.getParentFile().mkdirs();
        Files.write(folder.toPath(), new byte[0]);
        pressHelp();
        assertEquals(-1, (int) SettingsDao.getInt("manualVersion"));
        folder.delete();

        ActivityMain main = pressHelp();
        // After a successful export the file matches manual_en byte for byte, and version 1 with
        // language en is stored.
        assertArrayEquals(raw(R.raw.manual_en), Files.readAllBytes(manual().toPath()));
        assertEquals(1, (int) SettingsDao.getInt("manualVersion"));
        assertEquals("en", SettingsDao.getString("manualLanguage"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is offered through the app's content provider, with the read grant flag so the
        // viewing app may open it.
        assertEquals("content://cz.dratemex.ihcnfcsetter.FileAppProvider/external/"
                + app.getPackageName() + "/manual.pdf", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Switching to sk must rewrite the file with manual_cs even though version 1 is already
        // stored, and sk is recorded as the language.
        Locale.setDefault(new Locale("sk"));
        // checkActivities makes startActivity throw when no activity resolves the intent, which
        // the screen reports with the toast checked below.
        shadowOf(app).checkActivities(true);
        pressHelp();
        assertArrayEquals(raw(R.raw.manual_cs), Files.readAllBytes(manual().toPath()));
        assertEquals("sk", SettingsDao.getString("manualLanguage"));
        assertEquals("No Application Available to View PDF", ShadowToast.getTextOfLatestToast());
    }
}
