/*
 * Shows the bundled user manual as a PDF. showManual decides whether the copy on external storage
 * can be used, exportManual rewrites it from a raw resource, and openPdf hands the file to an app
 * that views PDFs. The copy is tagged in SettingsDao with a version number and the language it was
 * exported for. Changing the device language or that constant therefore causes a fresh export.
 * Storage permission is checked before any file work, and without it nothing is shown.
 */
package cz.dratemex.ihcnfcsetter.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.provider.SettingsDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public enum ManualHelper {
  INSTANCE;

  /**
   * Copies the PDF for the current language to <external storage>/<package>/manual.pdf and records
   * version 1 and the language. Returns null when storage permission is missing or the copy
   * fails; a failed copy is neither kept nor recorded, so the next open exports again.
   */
  private File exportManual() {

    File manual = null;

    if (Application.hasStoragePermission()) {

      File storageDir =
          new File(Environment.getExternalStorageDirectory().getPath() + "/" + Application.getInstance().getPackageName());

      // The result of mkdirs is not checked. It also returns false when the directory already
      // exists, which is the usual case after the first export.
      storageDir.mkdirs();
      manual = new File(storageDir, "manual.pdf");

      FileOutputStream out = null;
      try {
        out = new FileOutputStream(manual);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return null;
      }

      // Copies in 1024-byte chunks and writes only the count actually read. For example, a
      // 2500-byte PDF goes as 1024, 1024 and 452 bytes.
      byte[] buff = new byte[1024];

      InputStream inputStream = Application.getInstance().getResources().openRawResource(manualResource());

      int read;
      try {
        try {
          while ((read = inputStream.read(buff)) != -1) {
            out.write(buff, 0, read);
          }
        } finally {
          inputStream.close();
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        manual.delete();
        return null;
      }

      // The version stored here must equal the constant compared in showManual, or every open
      // deletes the file and exports it again.
      SettingsDao.putInt("manualVersion", 1);
      SettingsDao.putString("manualLanguage", Locale.getDefault().getLanguage());
    }

    return manual;
  }

  private void openPdf(File file, Context context) {

    Intent intent = new Intent(Intent.ACTION_VIEW);
    Uri pdfUri;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      pdfUri =
          FileProvider.getUriForFile(
              context, (Application.getInstance().getPackageName() + ".FileAppProvider"), file);
    } else {
      pdfUri = Uri.fromFile(file);
    }

    intent.setDataAndType(pdfUri, "application/pdf");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // startActivity throws ActivityNotFoundException when no app handles application/pdf, and the
    // toast is shown instead of crashing.
    try {
      context.startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(
              Application.getInstance(), "No Application Available to View PDF", Toast.LENGTH_SHORT)
          .show();
    }
  }

  private int manualResource() {
    String lang = Locale.getDefault().getLanguage();
    // Slovak and Czech both get the Czech PDF. Every other language gets the English one.
    switch (lang) {
      case "sk":
      case "cs":
        return R.raw.manual_cs;
      default:
        return R.raw.manual_en;
    }
  }

  public void showManual(Context context) {

    if (Application.hasStoragePermission()) {
      File manual =
          new File(
              Environment.getExternalStorageDirectory().getPath()
                  + "/"
                  + Application.getInstance().getPackageName()
                  + "/manual.pdf");

      int manualVersion = SettingsDao.getInt("manualVersion");
      String manualLanguage = SettingsDao.getString("manualLanguage");
      String lang = Locale.getDefault().getLanguage();

      // export again when missing, or when an outdated copy could be deleted
      if (!manual.exists() || ((manualVersion != 1) || !lang.equals(manualLanguage)) && manual.delete()) {
        // Reached when the file is missing, or when it is outdated and delete succeeded. An
        // outdated file that cannot be deleted is opened as it is.
        exportManual();
      }

      openPdf(manual, context);
    }
  }
}
