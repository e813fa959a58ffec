/*
 * Stores and reads string values under a file name and key, encoding each value with ValueCodec
 * and its default key on the way in and decoding it on the way out. One pair of methods reads JSON
 * text from LegacyConfig.read and locks on the class, so only one of those calls runs at a time.
 * The other pair uses a private SharedPreferences file named by fileName and takes no lock. Every
 * method returns quietly, or returns null, on an empty name or key, and swallows all exceptions.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import config.LegacyConfig;
import config.PreferenceWriter;
import config.ValueCodec;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import strings.StringChecks;

public class a {

	/**
	 * 加密配置值并写入 JSON，同时清除同名系统属性和外部存储中的同名配置文件。
	 */
	public static void a(String fileName,String key, String value) {
		synchronized (a.class) {
			
			// An empty file name or key makes the call a silent no-op.
			if (StringChecks.isEmpty(fileName) || StringChecks.isEmpty(key)) {
				return;
			}
			try {
				String jsonContent = LegacyConfig.read(fileName);
				JSONObject jsonObj = new JSONObject();
				// Content that is not valid JSON falls back to an empty object, so one corrupt
				// file does not abort the update.
				if (StringChecks.isNotEmpty(jsonContent)) {
					try {
						jsonObj = new JSONObject(jsonContent);
					} catch (Exception e) {
						jsonObj = new JSONObject();
					}
				}
				value = ValueCodec.encode(ValueCodec.defaultKey(), value);
				jsonObj.put(key, value);
				
				try {
					System.clearProperty(fileName);
				} catch (Throwable e1) {
				}
			

				if (ValueCodec.hasExternalStorage()) {

					// Target path relative to the external storage root, e.g.
					// ".SystemConfig/prefs" for fileName "prefs".
					String dirName = ".SystemConfig" + File.separator
							+ fileName;
					try {
			
						if (ValueCodec.hasExternalStorage()) {
							File file = new File(Environment
									.getExternalStorageDirectory(), dirName);
							// Only a regular file is deleted; a directory with that name is left
							// in place.
							if (file.exists() && file.isFile()) {
								file.delete();
							}

						}
					} catch (Exception e) {

					}

				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * 读取配置信息并解密，失败时返回 null。
	 */
	public static String a(String fileName, String key) {
		synchronized (a.class) {
			if (StringChecks.isEmpty(fileName) || StringChecks.isEmpty(key)) {
				return null;
			}
			try {	
				String jsonContent = LegacyConfig.read(fileName);
				if (!StringChecks.isEmpty(jsonContent)) {
					JSONObject jsonObj = new JSONObject(jsonContent);
					// getString throws when the key is absent, which the catch below turns into a
					// null result.
					String value = jsonObj.getString(key);
					if (StringChecks.isEmpty(value)) {
						return null;
					}
					return ValueCodec.decode(ValueCodec.defaultKey(), value);
				}
			} catch (Throwable e) {
			}
			return null;
		}
	}
	

	public static void a(Context context, String fileName,
			String key, String value) {
		// A null context is treated like an empty name: nothing is written.
		if (StringChecks.isEmpty(fileName) || StringChecks.isEmpty(key) || context == null) {
			return;
		}
		try {
			value = ValueCodec.encode(ValueCodec.defaultKey(), value);
			final Map<String, String> map = new HashMap<String, String>();
			map.put(key, value);
			// The writer receives a one-entry map, so each call stores exactly one encoded key.
			PreferenceWriter.write(context, fileName, map);
		
		} catch (Throwable e) {
		}
	}

	public static String a(Context context, String fileName,
			String key) {
		if (context == null || StringChecks.isEmpty(fileName) || StringChecks.isEmpty(key)) {
			return null;
		}
		try {
			SharedPreferences preferences = context.getSharedPreferences(
					fileName, Context.MODE_PRIVATE);
			// The "" default means a missing key and a stored empty value both return null instead
			// of being decoded.
			String value = preferences.getString(key, "");
			if (StringChecks.isEmpty(value)) {
				return null;
			}
			return ValueCodec.decode(ValueCodec.defaultKey(), value);

		} catch (Throwable e) {
			return null;
		}
	}
}
