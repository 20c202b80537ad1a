/*
 * Checks both ends of the app's flow: launching goes through ActivityAppLoading, which asks for
 * permissions at once and starts ActivityMain only after a delay, and back on the main screen
 * restarts the splash with EXIT true, which then finishes without starting anything. NATIVE
 * graphics mode makes drawing produce real pixels, so the main screen is saved as a PNG.
 */
package cz.dratemex.ihcnfcsetter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cz.dratemex.ihcnfcsetter.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherSplashHandsOverToMainScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cz.dratemex.ihcnfcsetter");
        assertEquals(ActivityAppLoading.class.getName(), launch.getComponent().getClassName());
        ActivityAppLoading splash = Robolectric.buildActivity(ActivityAppLoading.class, launch).setup().get();

        // The permission request is started during setup, before the delayed hand-over.
        Intent permissionRequest = shadowOf(splash).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", permissionRequest.getAction());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // 1100 ms of looper time lets the splash's delayed start of ActivityMain run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        // Passing the splash's intent gives the main screen the extras it was started with.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Help", ((android.widget.TextView) main.findViewById(R.id.controlBoxLeftText)).getText().toString());

        View root = main.getWindow().getDecorView();
        // The decor view has its size from setup; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; only a nonempty file is checked, not its pixels.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }

    @Test
    public void backOnMainScreenLeavesThroughTheSplash() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.onBackPressed();
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAppLoading.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));

        ActivityAppLoading splash = Robolectric.buildActivity(ActivityAppLoading.class, exit).setup().get();
        // With EXIT set the splash finishes during setup.
        assertTrue(splash.isFinishing());
        shadowOf(splash).getNextStartedActivity(); // the storage permission request
        // 2000 ms of looper time passes with nothing else started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
