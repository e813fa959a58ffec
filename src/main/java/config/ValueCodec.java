/*
 * Seals and opens string values with AES-GCM, using a 32-byte AES key taken from the SHA-256 of a
 * key text. Each stored value is self-contained because it carries its own IV.
 */
package config;

import android.os.Environment;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * At-rest cipher of the security config values: AES-GCM under the SHA-256 of the key text,
 * stored as Base64 of the 12-byte IV followed by the ciphertext.
 */
public final class ValueCodec {
  private ValueCodec() {}

  public static String defaultKey() {
    return "apmobilesecuritysdk.config";
  }

  public static String encode(String key, String value) throws Exception {
    byte[] iv = new byte[12];
    // A fresh random IV on every call makes the same plaintext encode differently each time.
    new SecureRandom().nextBytes(iv);
    Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
    byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    // The layout is the IV, then the ciphertext with GCM's 16-byte tag appended. A 5-byte value
    // gives 12+5+16 = 33 bytes, which is 44 Base64 characters.
    byte[] output = Arrays.copyOf(iv, iv.length + sealed.length);
    System.arraycopy(sealed, 0, output, iv.length, sealed.length);
    return Base64.encodeToString(output, Base64.NO_WRAP);
  }

  public static String decode(String key, String value) throws Exception {
    byte[] data = Base64.decode(value, Base64.NO_WRAP);
    Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 12));
    // doFinal checks the tag, so a wrong key or altered data throws instead of returning text.
    return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
  }

  public static boolean hasExternalStorage() {
    // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY gives false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
    byte[] secret = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }
}
