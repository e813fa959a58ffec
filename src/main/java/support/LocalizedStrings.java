package support;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Strings in the language that setAppLanguage saved (prefs app_brand, key language); the
 * device's language while none is saved.
 */
public final class LocalizedStrings {
  private LocalizedStrings() {}

  public static String get(Context context, int id) {
    String language = context.getSharedPreferences("app_brand", Context.MODE_PRIVATE).getString("language", null);
    if (language == null) return context.getString(id);
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(Locale.forLanguageTag(language));
    return context.createConfigurationContext(configuration).getString(id);
  }
}
