package fr.alvetro.moncycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void opensTheWebPageWithTheBridgeAndTheChannel() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") instanceof NativeBridge);
    assertNotNull(activity.getSystemService(NotificationManager.class)
        .getNotificationChannel("mon_cycle_reminders"));
  }
}
