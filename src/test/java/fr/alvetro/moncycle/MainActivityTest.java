/*
 * Robolectric tests that call MainActivity through the same NativeBridge object the page would use
 * and then read shadow state to see what was loaded, requested, started or written. They cover the
 * WebView setup, the notification permission request, saving through the document picker and
 * sharing from the cache folder.
 */
package fr.alvetro.moncycle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void opensTheWebPageWithTheBridgeAndTheChannel() {
    // setupActivity drives the activity through create, start and resume, so onCreate has already
    // built the WebView.
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView webView = webView(activity);
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") instanceof NativeBridge);
    assertNotNull(activity.getSystemService(NotificationManager.class)
        .getNotificationChannel("mon_cycle_reminders"));
  }

  /**
   * onCreate makes the WebView the content view, so it is the first child of the content frame.
   */
  private static WebView webView(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Package-visible so ReminderSchedulerTest can reach the bridge of its own activity.
   */
  static NativeBridge bridge(MainActivity activity) {
    return (NativeBridge) shadowOf(webView(activity)).getJavascriptInterface("NativeBridge");
  }

  @Test
  public void showsTheVersion() {
    assertEquals("2.0.0-alpha10", bridge(Robolectric.setupActivity(MainActivity.class)).version());
  }

  @Test
  public void asksForNotificationsUnlessGranted() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // The request is recorded only when the test runs on SDK 33 or later, since MainActivity skips
    // it below that.
    bridge(activity).requestNotificationPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);

    // The permission is granted to the application, and a fresh activity is created so the check
    // runs again with it in place.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity granted = Robolectric.setupActivity(MainActivity.class);
    bridge(granted).requestNotificationPermission();
    assertNull(shadowOf(granted).getLastRequestedPermission());
  }

  @Test
  public void savesTheExportWhereThePickerPoints() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // The "é" checks that the content is encoded as UTF-8 rather than a single-byte charset.
    bridge(activity).saveTextFile("export.csv", "text/csv", "date;note\n1;é");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("text/csv", picker.getType());
    assertEquals("export.csv", picker.getStringExtra(Intent.EXTRA_TITLE));

    Uri uri = Uri.parse("content://documents/export.csv");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The shadow resolver hands this stream to openOutputStream for that URI, so the bytes can be
    // read back.
    shadowOf(activity.getContentResolver()).registerOutputStream(uri, written);
    // A cancelled result must leave the stream empty even though a URI is present.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent().setData(uri));
    assertEquals(0, written.size());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    assertEquals("date;note\n1;é", written.toString(StandardCharsets.UTF_8));
  }

  @Test
  public void sharesTheExportFromTheSharedCacheFolder() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // The MIME type carries a charset parameter, which the send intent is expected to drop,
    // leaving just "text/csv".
    bridge(activity).shareTextFile("export.csv", "text/csv; charset=utf-8", "a;b");
    File file = new File(activity.getCacheDir(), "shared/export.csv");
    assertEquals("a;b", Files.readString(file.toPath()));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/csv", send.getType());
    // The file is expected behind a content URI of the app's provider, mapped from the cache
    // "shared" folder.
    assertEquals(Uri.parse("content://fr.alvetro.moncycle.files/shared/export.csv"),
        send.getParcelableExtra(Intent.EXTRA_STREAM));

    // A name with a parent-directory step must neither create a file outside the shared folder nor
    // start a chooser.
    bridge(activity).shareTextFile("../escape.csv", "text/csv", "a;b");
    assertFalse(new File(activity.getCacheDir(), "escape.csv").exists());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
