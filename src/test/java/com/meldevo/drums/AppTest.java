/*
 * Launches MainActivity under Robolectric through DartSide. Checks channel registration and how
 * deep links at launch and later reach the Dart side.
 */
package com.meldevo.drums;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private static Intent view(String data) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(data), RuntimeEnvironment.getApplication(), MainActivity.class);
  }

  @Test
  public void startRegistersEveryChannel() throws Exception {
    DartSide dart = new DartSide();
    // An unknown method answered notImplemented shows that a handler is registered on that
    // channel.
    for (String channel : new String[] {"practice_runtime", "system", "deep_link", "song_file"}) {
      assertTrue(channel, dart.call(channel, "noSuchMethod", null).notImplemented);
    }
  }

  @Test
  public void launchLinkIsHandedOutTrimmedOnce() throws Exception {
    DartSide dart = new DartSide(view(" drums://a "));
    assertEquals("drums://a", dart.call("deep_link", "getInitialDeepLink", null).value);
    // The second call gives null: the launch link, with its surrounding spaces trimmed, is handed
    // out only once.
    assertNull(dart.call("deep_link", "getInitialDeepLink", null).value);
  }

  @Test
  public void blankLaunchDataQueuesNothing() {
    DartSide dart = new DartSide(view("  "));
    assertTrue(dart.activity.pendingPaths.isEmpty());
  }

  @Test
  public void laterLinkReachesDartSideAndBecomesTheIntent() {
    DartSide dart = new DartSide();
    Intent link = view("drums://song/2");
    // newIntent sends onDeepLink at once, replaces the activity's intent and queues nothing in
    // pendingPaths.
    dart.controller.newIntent(link);
    assertEquals("[deep_link onDeepLink drums://song/2]", dart.messages.toString());
    assertSame(link, dart.activity.getIntent());
    assertTrue(dart.activity.pendingPaths.isEmpty());
  }
}
