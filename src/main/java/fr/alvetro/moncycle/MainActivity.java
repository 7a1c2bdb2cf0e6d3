/*
 * Hosts the bundled web page in a WebView and carries out the native requests its JavaScript makes
 * through a bridge object. onCreate registers the reminder channel, turns on scripts and DOM
 * storage, exposes NativeBridge to the page under that same name and loads index.html.
 * Bridge-triggered work is moved to the UI thread. createDocument keeps the text in pendingContent
 * and opens the system save picker, and onActivityResult writes that text as UTF-8 to the chosen
 * location.
 */
package fr.alvetro.moncycle;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MainActivity extends Activity {
  /**
   * Request codes tell the save-picker result apart from the notification permission request.
   */
  private static final int REQUEST_CREATE_DOCUMENT = 1;
  private static final int REQUEST_NOTIFICATIONS = 2;
  /**
   * Text held until the picker returns; each createDocument call replaces it, so only the latest
   * export is written.
   */
  private String pendingContent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // ReminderReceiver posts to this channel, so it must exist before the first reminder fires.
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        "mon_cycle_reminders", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.addJavascriptInterface(new NativeBridge(this, webView), "NativeBridge");
    setContentView(webView);
    webView.loadUrl("file:///android_asset/index.html");
  }

  // Bridge calls arrive on a WebView thread, so the work is handed to the UI thread.
  void requestNotificationPermissionFromJs() {
    runOnUiThread(() -> {
      // Below Android 13 notifications need no runtime permission, so nothing is asked; from 13
      // on, the dialog opens only while the permission is missing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            REQUEST_NOTIFICATIONS);
      }
    });
  }

  void createDocument(String filename, String mime, String content) {
    runOnUiThread(() -> {
      // Stored before the picker starts so it is in place when onActivityResult runs.
      pendingContent = content;
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(mime);
      intent.putExtra(Intent.EXTRA_TITLE, filename);
      startActivityForResult(intent, REQUEST_CREATE_DOCUMENT);
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker or a result without a URI leaves nothing written.
    if (requestCode != REQUEST_CREATE_DOCUMENT || resultCode != RESULT_OK || data == null
        || data.getData() == null) return;
    // Try-with-resources closes the stream even if the write throws.
    try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
      out.write(pendingContent.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
  }
}
