/*
 * Exposes methods to JavaScript running in a WebView: a version string, notification permission
 * requests, reminder syncing, and saving or sharing text files. Reminder JSON goes straight to
 * ReminderScheduler.sync, and saving is handed to the activity's createDocument. Sharing writes
 * the text into a cache subfolder, then offers it to other apps through a FileProvider URI in a
 * chooser.
 */
package fr.alvetro.moncycle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class NativeBridge {
  private final MainActivity activity;
  private final WebView webView;

  NativeBridge(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  @JavascriptInterface
  public String version() {
    return "2.0.0-alpha10";
  }

  @JavascriptInterface
  public void requestNotificationPermission() {
    activity.requestNotificationPermissionFromJs();
  }

  @JavascriptInterface
  public void syncReminders(String json) {
    ReminderScheduler.sync(activity.getApplicationContext(), json);
  }

  @JavascriptInterface
  public void saveTextFile(String filename, String mime, String content) {
    activity.createDocument(filename, mime, content);
  }

  @JavascriptInterface
  public void shareTextFile(String filename, String mime, String content) {
    // JavaScript interface calls arrive off the main thread, so the write and startActivity are
    // posted to the UI thread and this method returns before sharing happens.
    activity.runOnUiThread(() -> {
      // Any failure, from the write to the URI lookup or the chooser, is swallowed and nothing is
      // shown.
      try {
        File dir = new File(activity.getCacheDir(), "shared");
        if (!dir.exists()) dir.mkdirs();
        File out = new File(dir, filename == null ? "mon-cycle-export.txt" : filename);
        // A name such as "../x" resolves outside the shared folder and is dropped without writing
        // anything.
        if (!isInside(dir, out)) return;
        try (FileOutputStream fos = new FileOutputStream(out)) {
          fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".files", out);
        Intent send = new Intent(Intent.ACTION_SEND);
        // Only the part before any ';' is kept, so "text/csv; charset=utf-8" becomes "text/csv".
        send.setType(mime == null || mime.isEmpty() ? "text/plain" : mime.split(";")[0]);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "Partager Mon Cycle"));
      } catch (Exception ignored) {}
    });
  }

  private static boolean isInside(File base, File file) throws IOException {
    // The trailing separator stops a sibling folder such as "shared2" from passing as a prefix
    // match for "shared".
    String basePath = base.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }
}
