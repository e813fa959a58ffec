package config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class PreferenceWriter {
  private PreferenceWriter() {}

  /** Writes each entry as a string into the private SharedPreferences file name. */
  public static void write(Context context, String name, Map<String, String> values) {
    SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    for (Map.Entry<String, String> entry : values.entrySet()) {
      editor.putString(entry.getKey(), entry.getValue());
    }
    editor.commit();
  }
}
