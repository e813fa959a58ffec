/*
 * Foreground service that keeps a practice session alive. On each start it creates or reuses a
 * MediaSession, shows a media-style notification with a stop action, holds a partial wake lock and
 * posts tickRunnable on the main looper. Static fields link it to the activity side:
 * statusCallback receives "stop" events tagged with the current generation. startCallback is
 * answered only by the start or destroy whose generation equals startGeneration, and stopCallback
 * is answered on destroy. practiceEngine is set while the service runs and cleared in onDestroy.
 */
package com.meldevo.drums;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import bridge.TaskRunnable;

import results.ResultCallback;

import app.auth.AndroidCompat;
import app.auth.PlaybackSessionCallback;

import app.auth.MediaSessionUpdater;

import channels.PlaybackListener;

import support.LocalizedStrings;

import util.Equality;

public final class PracticePlaybackService extends Service {
  public static MediaSessionUpdater practiceEngine;
  public static PlaybackListener statusCallback;
  public static ResultCallback startCallback;
  /**
   * Compared with generation so that only the start request carrying the same number completes
   * startCallback.
   */
  public static Integer startGeneration;
  public static ResultCallback stopCallback;

  public final Handler handler = new Handler(Looper.getMainLooper());

  public final TaskRunnable tickRunnable = new TaskRunnable(1,this);

  public PowerManager.WakeLock wakeLock;

  public MediaSession mediaSession;

  /**
   * Taken from the "generation" extra on each start, or 0 when it is absent.
   */
  public int generation;

  public final Notification buildNotification() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // A notification channel is required from API 26.
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(
          AndroidCompat.createPlaybackChannel(
                  LocalizedStrings.get(this, R.string.practice_notification_channel)));
    }
    // SINGLE_TOP lets a tap on the notification reuse a MediaSession-hosting MainActivity that is
    // already on top instead of stacking a new one.
    Intent contentIntent =
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentPending =
        PendingIntent.getActivity(
            this,
            0,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // This action is recognised in onStartCommand and stops the service.
    Intent stopIntent =
        new Intent(this, PracticePlaybackService.class).setAction("com.meldevo.drums.STOP_PRACTICE");
    PendingIntent stopPending =
        PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder =
        Build.VERSION.SDK_INT >= 26
            ? AndroidCompat.createPlaybackNotificationBuilder(this)
            : new Notification.Builder(this);
    // mediaSession must be set before this runs, because its token is read below; onStartCommand
    // creates the session first.
    return builder
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(LocalizedStrings.get(this, R.string.app_name))
        .setContentText(
            LocalizedStrings.get(this, R.string.practice_notification_body))
        .setContentIntent(contentPending)
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_TRANSPORT)
        .setStyle(
            new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0))
        .addAction(
            new Notification.Action.Builder(
                    android.R.drawable.ic_media_pause,
                    LocalizedStrings.get(this, R.string.practice_notification_stop),
                    stopPending)
                .build())
        .build();
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final void onDestroy() {
    practiceEngine = null;
    PlaybackListener callback = statusCallback;
    if (callback != null) callback.send("stop", generation, null);
    handler.removeCallbacks(tickRunnable);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    if (mediaSession != null) mediaSession.release();
    mediaSession = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    // If a start for this generation is still unconfirmed, it fails here because the service ended
    // first.
    if (startGeneration != null && startGeneration == generation) {
      if (startCallback != null) {
        startCallback.error("practice-runtime-stopped", "练习服务已停止", null);
      }
      startCallback = null;
      startGeneration = null;
    }
    // A pending stop request is answered with success once teardown has run.
    if (stopCallback != null) stopCallback.success(null);
    stopCallback = null;
    super.onDestroy();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // The service stops when asked to, or when no status channel is registered to report to.
    if (Equality.areEqual(intent != null ? intent.getAction() : null, "com.meldevo.drums.STOP_PRACTICE")
        || statusCallback == null) {
      PlaybackListener callback = statusCallback;
      if (callback != null) callback.send("stop", generation, null);
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      // Read before anything else that can throw, so the catch block can match the failing start
      // by generation.
      generation = intent != null ? intent.getIntExtra("generation", 0) : 0;
      // A repeated start reuses the existing session and only refreshes the notification and
      // state.
      if (mediaSession == null) {
        MediaSession session = new MediaSession(this, "practice");
        session.setCallback(new PlaybackSessionCallback(this));
        session.setMetadata(
            new MediaMetadata.Builder()
                .putString(
                    MediaMetadata.METADATA_KEY_TITLE,
                    LocalizedStrings.get(this, R.string.app_name))
                .build());
        session.setPlaybackState(
            new PlaybackState
                .Builder()
                .setActions(
                    PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, -1, 1f)
                .build());
        session.setActive(true);
        mediaSession = session;
      }
      Notification notification = buildNotification();
      if (Build.VERSION.SDK_INT >= 29) {
        AndroidCompat.startPlaybackForeground(
            this,
            notification);
      } else {
        startForeground(4104, notification);
      }
      // A new MediaSessionUpdater is published on every start, replacing any earlier one.
      practiceEngine = new MediaSessionUpdater(this);
      if (wakeLock == null) {
        PowerManager.WakeLock lock =
            ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":practice");
        // Because the lock is not reference counted, the single release in onDestroy frees it; it
        // is also acquired only when none is held.
        lock.setReferenceCounted(false);
        lock.acquire();
        wakeLock = lock;
      }
      // Removing before posting leaves exactly one pending tick even after repeated starts.
      handler.removeCallbacks(tickRunnable);
      handler.post(tickRunnable);
      // Success is reported only when this start's generation matches the awaited one; otherwise
      // the callback stays pending.
      if (startGeneration != null && startGeneration == generation) {
        if (startCallback != null) {
          startCallback.success(null);
        }
        startCallback = null;
        startGeneration = null;
      }
    } catch (Exception exception) {
      // Clearing startGeneration here means onDestroy, triggered by stopSelf, does not report this
      // start a second time.
      if (startGeneration != null && startGeneration == generation) {
        if (startCallback != null) {
          startCallback.error(
              "practice-runtime-start-failed", exception.getMessage(), null);
        }
        startCallback = null;
        startGeneration = null;
      }
      stopSelf();
    }
    // The system will not recreate the service after it is killed.
    return START_NOT_STICKY;
  }
}
