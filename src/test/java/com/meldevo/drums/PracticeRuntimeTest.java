/*
 * Tests the practice_runtime channel end to end: a start call makes the app start
 * PracticePlaybackService, which DartSide.settle creates and drives, and the tests then inspect
 * its foreground notification, media session, wake lock and the tick and stop messages sent back
 * to Dart. SessionShadow keeps the last metadata in a static field so titles can be compared with
 * the notification's. Several tests invoke the messenger directly instead of DartSide.call to
 * leave a start or stop unsettled, and the last one builds the service by hand to control which
 * intent and which failure it sees.
 */
package com.meldevo.drums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.*;
import android.os.*;
import android.view.WindowManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PracticeRuntimeTest.SessionShadow.class)
public class PracticeRuntimeTest {
  /** Robolectric's media sessions reach no system service: this one keeps the metadata set. */
  @Implements(MediaSession.class)
  public static class SessionShadow extends ShadowMediaSession {
    /**
     * Static and never cleared, so assertShown reads whatever the most recent setMetadata call
     * stored.
     */
    static MediaMetadata metadata;

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
      SessionShadow.metadata = metadata;
    }
  }

  private static Notification shown() {
    // The notification is looked up by the same id the start test expects for the foreground
    // notification.
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
        .getNotification(4104);
  }

  /**
   * Checks that the session title and the notification title agree, so a language change has to
   * reach both.
   */
  private static void assertShown(String title, String body) {
    assertEquals(title, SessionShadow.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
    assertEquals(title, shown().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(body, shown().extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void startRunsTheServiceInTheForegroundAndTicks() throws Exception {
    DartSide dart = new DartSide();
    // The argument 7 becomes the practice's generation, which comes back in each tick and stop
    // message.
    DartSide.Answer start = dart.call("practice_runtime", "start", 7);
    assertEquals("success null", start.toString());
    PracticePlaybackService service = dart.service.get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(4104, shadowOf(service).getLastForegroundNotificationId());
    assertEquals("practice_playback", notification.getChannelId());
    assertShown("Drums", "Practice is running");
    assertEquals(1, notification.actions.length);
    assertEquals(service.mediaSession.getSessionToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    assertTrue(service.mediaSession.isActive());
    // The playback state is read by reflection from the session's private mPlaybackState field.
    assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) ReflectionHelpers.getField(service.mediaSession, "mPlaybackState")).getState());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals("[practice_runtime tick 7]", dart.messages.toString());
    // One more tick within the next 1000 ms of main looper time shows the ticks repeat while
    // practice runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals("[practice_runtime tick 7, practice_runtime tick 7]", dart.messages.toString());
  }

  @Test
  public void secondStartIsRefusedWhileTheFirstIsPending() throws Exception {
    DartSide dart = new DartSide();
    DartSide.Answer first = new DartSide.Answer();
    // Invoked straight on the messenger with no settle, so this start is still waiting for the
    // service when the second one arrives.
    dart.activity.getMessenger().invokeMethod("dongcidaci/practice_runtime", "start", 7, first);
    DartSide.Answer second = dart.open("practice_runtime", "start", 8);
    assertEquals("practice-runtime-start-failed", second.code);
    assertEquals("练习服务正在启动", second.message);
    // The settle inside open lets the first start finish, and the service keeps the first call's
    // generation 7.
    assertEquals("success null", first.toString());
    assertEquals(7, dart.service.get().generation);
  }

  @Test
  public void nonNumberStartFailsAndALaterStartWorks() throws Exception {
    DartSide dart = new DartSide();
    // A string argument is refused, and the later numeric start succeeds, so a refused start
    // leaves nothing pending.
    assertEquals("practice-runtime-start-failed", dart.call("practice_runtime", "start", "7").code);
    assertEquals("success null", dart.call("practice_runtime", "start", 3).toString());
  }

  @Test
  public void stopEndsTheServiceAndItsWork() throws Exception {
    DartSide dart = new DartSide();
    // Stop with nothing running still answers success.
    assertEquals("success null", dart.call("practice_runtime", "stop", null).toString());
    dart.call("practice_runtime", "start", 7);
    PracticePlaybackService service = dart.service.get();
    PowerManager.WakeLock lock = service.wakeLock;
    DartSide.Answer first = new DartSide.Answer();
    // A stop left unsettled followed by a second stop: both must answer success.
    dart.activity.getMessenger().invokeMethod("dongcidaci/practice_runtime", "stop", null, first);
    assertEquals("success null", dart.call("practice_runtime", "stop", null).toString());
    assertEquals("success null", first.toString());
    // DartSide drops its service controller once it destroys the service, so null here means the
    // service has ended.
    assertNull(dart.service);
    assertFalse(lock.isHeld());
    assertTrue(shadowOf(service).getNotificationShouldRemoved());
    // After three seconds of looper time only the first tick and the stop message exist, so no
    // ticks continue after a stop.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    assertEquals("[practice_runtime tick 7, practice_runtime stop 7]", dart.messages.toString());
  }

  @Test
  public void notificationActionAndSessionPauseAndStopEndThePractice() throws Exception {
    for (int way = 0; way < 3; way++) {
      DartSide dart = new DartSide();
      dart.call("practice_runtime", "start", 5);
      MediaSession.Callback session = ReflectionHelpers.getField(
          ReflectionHelpers.getField(dart.service.get().mediaSession, "mCallback"), "mCallback");
      if (way == 0) shown().actions[0].actionIntent.send();
      if (way == 1) session.onPause();
      if (way == 2) session.onStop();
      dart.settle();
      assertNull("way " + way, dart.service);
      // Index 1 follows the first tick sent at start.
      assertEquals("way " + way, "practice_runtime stop 5", dart.messages.get(1));
    }
  }

  @Test
  public void languageRetitlesTheRunningPracticeAndLaterStarts() throws Exception {
    DartSide dart = new DartSide();
    dart.call("practice_runtime", "start", 7);
    dart.call("system", "setAppLanguage", "zh");
    assertEquals("zh", dart.activity.getSharedPreferences("app_brand", 0).getString("language", null));
    assertShown("架子鼓", "练习进行中");
    // A non-string language is expected to bring back the Drums titles.
    dart.call("system", "setAppLanguage", 3);
    assertShown("Drums", "Practice is running");
    dart.call("system", "setAppLanguage", "zh");
    dart.call("practice_runtime", "stop", null);
    // A start after stopping uses the stored language, down to the title of the stop action.
    dart.call("practice_runtime", "start", 8);
    assertShown("架子鼓", "练习进行中");
    assertEquals("停止", shown().actions[0].title.toString());
  }

  @Test
  public void screenAwakeSetsAndClearsTheWindowFlag() throws Exception {
    DartSide dart = new DartSide();
    // Only Boolean true sets FLAG_KEEP_SCREEN_ON; null and the string yes clear it just as false
    // does.
    for (Object awake : new Object[] {true, false, true, null, true, "yes"}) {
      dart.call("system", "setScreenAwake", awake);
      int flags = dart.activity.getWindow().getAttributes().flags;
      assertEquals(Boolean.TRUE.equals(awake), (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
  }

  @Test
  public void failedServiceStartReportsOnceAndOtherGenerationsLeaveThePendingStart() {
    DartSide dart = new DartSide();
    DartSide.Answer start = new DartSide.Answer();
    dart.activity.getMessenger().invokeMethod("dongcidaci/practice_runtime", "start", 7, start);
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    ServiceController<PracticePlaybackService> service =
        Robolectric.buildService(PracticePlaybackService.class, new Intent(intent).putExtra("generation", 8)).create();
    service.startCommand(0, 1);
    assertEquals(0, start.answers);
    // Then startForeground throws for the real intent: the service stops itself, and once it is
    // destroyed the pending start gets the exception's message as its only answer.
    shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("denied"));
    service.withIntent(intent).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    assertEquals("error practice-runtime-start-failed: denied", start.toString());
  }
}
