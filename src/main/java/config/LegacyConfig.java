package config;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Finds the legacy config JSON of a file name.
 */
public final class LegacyConfig {
  private LegacyConfig() {}

  /**
   * The System property of that name, else the file .SystemConfig/fileName on external storage,
   * else null.
   */
  public static String read(String fileName) {
    String property = System.getProperty(fileName);
    if (property != null && property.length() > 0) return property;
    try {
      if (!ValueCodec.hasExternalStorage()) return null;
      File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + fileName);
      return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    } catch (Exception e) {
      return null;
    }
  }
}
