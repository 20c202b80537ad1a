/*
 * Keeps the Application object in a static field so static helpers can reach a Context without one
 * being passed in. The helpers hide the navigation bar and hide it again after it comes back,
 * force the font scale back to 1, and check storage permission, showing a toast when it is
 * missing.
 */
package cz.dratemex.ihcnfcsetter.common;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cz.dratemex.ihcnfcsetter.R;

public class Application extends android.app.Application {

  /**
   * Set in the constructor, which Android runs before any activity of the process. getInstance
   * returns null only if it is called before that point.
   */
  private static Application instance;

  public static NdefRecord ndefRecord;

  public Application() {
    Application.instance = this;
  }

  public static Application getInstance() {
    return Application.instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  public static String getStringOrEmpty(int resourceId) {
    if (instance != null) {
      return instance.getString(resourceId);
    }
    // Without an instance there are no Resources to read, so a string of one space is returned
    // instead of throwing.
    return " ";
  }

  public static void hideSystemUi(View decorView) {
    decorView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE);

    decorView.setOnSystemUiVisibilityChangeListener(
        new View.OnSystemUiVisibilityChangeListener() {
          @Override
          public void onSystemUiVisibilityChange(int visibility) {
            // This bit is cleared when the user swipes the navigation bar back in. The Handler
            // then sets both flags again 5000 ms later, so the bar stays usable for about five
            // seconds.
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
              Handler h = new Handler();
              h.postDelayed(
                  new Runnable() {
                    public void run() {
                      decorView.setSystemUiVisibility(
                          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                              | View.SYSTEM_UI_FLAG_IMMERSIVE);
                    }
                  },
                  5000);
            }
          }
        });
  }

  public static void syncFontScale() {

    Configuration configuration = getInstance().getResources().getConfiguration();
    Log.d("font scale", configuration.fontScale + "");

    // Example: a system scale of 1.3 is reset to 1, and scaledDensity becomes 1 × density, so sp
    // sizes draw the same as dp sizes.
    if (configuration.fontScale != 1) {
      Log.d("font scale", "rescaling");
      configuration.fontScale = 1f;
      DisplayMetrics metrics = getInstance().getResources().getDisplayMetrics();
      WindowManager wm = (WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(metrics);
      metrics.scaledDensity = configuration.fontScale * metrics.density;
      getInstance().getResources().updateConfiguration(configuration, metrics);
      Log.d("font scale", "new scale " + configuration.fontScale);
    }
  }

  public static boolean hasStoragePermission() {
    // Below API 23 permissions are granted at install time, so the result is true. From API 23
    // both read and write must be granted, and the toast runs whenever either is not.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && (ActivityCompat.checkSelfPermission(instance, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {

      Toast.makeText(instance, getStringOrEmpty(R.string.requiredPermissionData), Toast.LENGTH_SHORT)
          .show();
      return false;
    }
    return true;
  }

  public static ContentResolver contentResolver() {
    return getInstance().getContentResolver();
  }
}
