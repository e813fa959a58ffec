package com.meldevo.drums;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import app.auth.MembershipAuth;
import java.util.*;
import keystore.AndroidKeyStoreProvider;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowApplication;
import results.ResultCallback;

/**
 * Plays the Dart side and Android's part around a launched MainActivity: calls the app's
 * channels, records what the app sends back, and runs the services that the app starts or stops.
 */
final class DartSide {
  static final String[] CHANNELS = {"practice_runtime", "auth", "system", "deep_link", "song_file"};

  /** One call's answer. */
  static final class Answer implements ResultCallback {
    int answers;
    Object value;
    String code;
    String message;
    boolean notImplemented;

    @Override public void success(Object result) { answers++; value = result; }
    @Override public void error(String errorCode, String errorMessage, Object details) {
      answers++;
      code = errorCode;
      message = errorMessage;
    }
    @Override public void notImplemented() { answers++; notImplemented = true; }
    /** The outcome, prefixed with the count when answered more than once. */
    @Override public String toString() {
      return answers == 0 ? "(pending)" : (answers > 1 ? answers + "x " : "") + (notImplemented ? "notImplemented"
          : code != null ? "error " + code + ": " + message : "success " + value);
    }
  }

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  /** What the app sent to the Dart side, as "channel method arguments". */
  final List<String> messages = new ArrayList<>();
  ServiceController<PracticePlaybackService> service;
  private int startsHandled;

  DartSide(Intent launch) {
    // A fresh process: no practice or sign-in state, the device's key store and boot count.
    PracticePlaybackService.startCallback = null;
    PracticePlaybackService.startGeneration = null;
    PracticePlaybackService.stopCallback = null;
    PracticePlaybackService.practiceEngine = null;
    MembershipAuth.pendingSession = null;
    MembershipAuth.membership = null;
    MembershipAuth.lease = null;
    AndroidKeyStoreProvider.install();
    Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "boot_count", "1");
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    for (String channel : CHANNELS) {
      activity.getMessenger().setDartHandler("dongcidaci/" + channel,
          (call, result) -> messages.add(channel + " " + call.method + " " + call.arguments));
    }
  }

  DartSide() {
    this(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  /** A Map argument from keys and values, which may be null. */
  static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }

  /** Calls a channel and lets the app and Android run until it is answered, 5 s at most. */
  Answer call(String channel, String method, Object arguments) throws InterruptedException {
    Answer answer = open(channel, method, arguments);
    for (int round = 0; round < 500 && answer.answers == 0; round++) {
      Thread.sleep(10);
      settle();
    }
    return answer;
  }

  /** Calls a channel and lets the app and Android run once, leaving the call open. */
  Answer open(String channel, String method, Object arguments) {
    Answer answer = new Answer();
    activity.getMessenger().invokeMethod("dongcidaci/" + channel, method, arguments, answer);
    settle();
    return answer;
  }

  /** Runs the main looper and plays Android's part for services started or stopped. */
  void settle() {
    ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
    for (int pass = 0; pass < 3; pass++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<Intent> started = android.getAllStartedServices();
      for (; startsHandled < started.size(); startsHandled++) {
        if (service == null) {
          service = Robolectric.buildService(PracticePlaybackService.class, started.get(startsHandled)).create();
        }
        service.withIntent(started.get(startsHandled)).startCommand(0, startsHandled + 1);
      }
      boolean stopped = false;
      while (android.getNextStoppedService() != null) stopped = true;
      if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
        service.destroy();
        service = null;
        android.clearStartedServices();
        startsHandled = 0;
      }
    }
  }
}
