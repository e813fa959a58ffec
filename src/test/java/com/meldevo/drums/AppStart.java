package com.meldevo.drums;

import android.content.Intent;
import android.net.Uri;
import java.nio.file.*;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * Starts the app under Robolectric and plays its Dart side from a calls file:
 * mvn -q test -Dtest=AppStart -Dcalls=FILE [-Dlink=URI]. Each line is
 * "channel-suffix method [JSON argument]"; each call's answer and every message the app sends to
 * the Dart side are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    String link = System.getProperty("link");
    if (link != null) launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
    DartSide dart = new DartSide(launch);
    System.out.println("started " + dart.activity.getClass().getName());
    String calls = System.getProperty("calls");
    for (String line : calls == null ? List.<String>of() : Files.readAllLines(Paths.get(calls))) {
      String[] parts = line.trim().split("\\s+", 3);
      if (parts.length < 2) continue;
      Object argument = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
      int seen = dart.messages.size();
      DartSide.Answer answer = dart.call(parts[0], parts[1], argument);
      System.out.println(parts[0] + " " + parts[1] + " -> " + answer);
      for (String message : dart.messages.subList(seen, dart.messages.size())) {
        System.out.println("  to dart: " + message);
      }
    }
  }

  /** A JSON object as a Map, an array as a List, null as null. */
  private static Object plain(Object json) throws Exception {
    if (json == JSONObject.NULL) return null;
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
      return list;
    }
    if (json instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(((JSONObject) json).get(key)));
      }
      return map;
    }
    return json;
  }
}
