/*
 * A loading screen that advances a progress bar's secondary progress about every 10 ms and opens
 * ActivityMain when the counter reaches 100. On API 23 and later it also requests external storage
 * read and write permissions that are not granted. The counter is driven by one Handler runnable
 * that reposts itself; onPause removes it, and onResume resets the counter to 0 and starts the
 * chain again. An "EXIT" extra set to true finishes the screen without starting the chain.
 */
package cz.dratemex.ihcnfcsetter.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.common.Application;

import java.util.ArrayList;
import java.util.List;

public class ActivityAppLoading extends Activity {
    private Handler handler;
    private Runnable progressRunnable;
    /**
     * Counts ticks; at roughly 100 × 10 ms it reaches 100 and ActivityMain is started.
     */
    private int progress = 0;
    private ProgressBar progressBar;
    private LinearLayout titleLayout;

    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            if (android.support.v4.app.a.b(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (android.support.v4.app.a.b(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // The request is sent only for permissions that are missing, in one call with request
            // code 1.
            if (permissionsList.size() > 0) {
                final int MY_PERMISSIONS_REQUEST_STATE = 1;
                String[] permissions = new String[permissionsList.size()];
                permissionsList.toArray(permissions);
                android.support.v4.app.a.a(this,
                        permissions,
                        MY_PERMISSIONS_REQUEST_STATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.syncFontScale();
        setContentView(R.layout.activity_app_loading);
        this.findViewById(R.id.title).setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) this.findViewById(R.id.loadingBar);
        titleLayout = (LinearLayout) this.findViewById(R.id.title);
        // With the EXIT extra, handler and progressRunnable stay null.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        } else {
            handler = new Handler();
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // The equality test starts ActivityMain once per pass through 100; the counter
                    // keeps climbing after that.
                    if (progress == 100) {
                        ActivityAppLoading.this.startActivity(new Intent(getApplication(), ActivityMain.class));
                    }
                    progress++;
                    progressBar.setSecondaryProgress(progress);
                    // Reposting the same runnable keeps one timer chain alive until onPause
                    // removes it.
                    handler.postDelayed(this, 10L);
                }
            };
            handler.postDelayed(progressRunnable, 10);
        }
        // Runs on both branches, including the EXIT path.
        requestStoragePermissions();
    }

    @Override
    protected void onPause() {
        // In the EXIT case handler is null, and the empty catch absorbs the exception.
        try {
            handler.removeCallbacks(progressRunnable);
        } catch (Exception e) // NOSONAR
        {

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
        // Each return to the screen restarts the count, so ActivityMain opens again after another
        // 100 ticks.
        progress = 0;
        if (progressRunnable != null) {
            // The first resume follows onCreate's post; removing it keeps a single chain.
            handler.removeCallbacks(progressRunnable);
            handler.postDelayed(progressRunnable, 10L);
        }
    }
}
