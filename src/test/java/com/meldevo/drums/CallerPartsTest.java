/*
 * Robolectric tests for small helpers that the app calls outside its channels: WeChat
 * registration, a posted reset of a pending callback, a launch task's result, a configuration
 * store and TextView compatibility helpers. Most tests get a launched MainActivity from DartSide
 * and record replies in DartSide.Answer, whose answers count shows whether, and how often, a
 * callback replied. Static fields such as WeChatLauncher.pendingCallback and
 * MediaBus.wppBridgeReady are shared across the process, so each test sets them itself before
 * relying on them.
 */
package com.meldevo.drums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;
import app.auth.*;
import com.alipay.apmobilesecuritysdk.f.a;
import com.tencent.mm.opensdk.openapi.*;
import java.lang.reflect.Proxy;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;
import support.MediaBus;
import config.ValueCodec;

@RunWith(RobolectricTestRunner.class)
public class CallerPartsTest {
  @Test
  public void weChatRegistrationNeedsTheWeChatApp() {
    // DartSide's constructor clears static practice and sign-in state and sets up MainActivity, so
    // the launcher gets a fully created activity.
    MainActivity activity = new DartSide().activity;
    WeChatLauncher launcher = new WeChatLauncher(activity);
    DartSide.Answer result = new DartSide.Answer();
    // No package named com.tencent.mm is installed yet, so this first attempt is expected to fail
    // with wechat-not-installed.
    IWXAPI api = WXAPIFactory.createWXAPI(activity, "wx1", false);
    assertFalse(launcher.registerWeChatApp(api, "wx1", result));
    assertEquals("wechat-not-installed", result.code);
    // The proxy's handler answers true only for isWXAppInstalled and false for every other boolean
    // method, so the installed check passes while any other boolean call it makes reports failure.
    IWXAPI refusing = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
        (proxy, method, arguments) -> method.getName().equals("isWXAppInstalled"));
    // Result is replaced inside the call so the error code checked next belongs to this attempt
    // alone.
    assertFalse(launcher.registerWeChatApp(refusing, "wx1", result = new DartSide.Answer()));
    assertEquals("wechat-launch-failed", result.code);
    // Neither failed attempt may leave an app id in the wechat preferences.
    assertNull(activity.getSharedPreferences("wechat", 0).getString("app_id", null));
    PackageInfo weChat = new PackageInfo();
    weChat.packageName = "com.tencent.mm";
    // Installing the package is the only change before the next attempt, which uses the plain api
    // again and must now succeed.
    shadowOf(activity.getPackageManager()).installPackage(weChat);
    result = new DartSide.Answer();
    assertTrue(launcher.registerWeChatApp(api, "wx1", result));
    // Zero answers means a successful registration replies only through its boolean return, not
    // through the callback.
    assertEquals(0, result.answers);
    assertEquals("wx1", activity.getSharedPreferences("wechat", 0).getString("app_id", null));
  }

  @Test
  public void pendingWeChatCallbackIsResetOnceUnlessCancelled() {
    DartSide.Answer pending = new DartSide.Answer();
    WeChatLauncher.pendingCallback = pending;
    // Posted twice on purpose: the expected text has no count prefix from Answer.toString, so the
    // second run must not answer again.
    WeChatLauncher.mainHandler.post(WeChatLauncher.resetTask);
    WeChatLauncher.mainHandler.post(WeChatLauncher.resetTask);
    // Idling the handler's looper through its shadow runs the posted tasks now.
    shadowOf(WeChatLauncher.mainHandler.getLooper()).idle();
    assertEquals("success unknown", pending.toString());
    WeChatLauncher.pendingCallback = pending = new DartSide.Answer();
    WeChatLauncher.mainHandler.post(WeChatLauncher.resetTask);
    // Removing the callback before idling cancels the post, so the fresh pending answer stays
    // unanswered.
    WeChatLauncher.mainHandler.removeCallbacks(WeChatLauncher.resetTask);
    shadowOf(WeChatLauncher.mainHandler.getLooper()).idle();
    assertEquals(0, pending.answers);
    // The flag is set true first so that only the task built from the int is seen to clear it.
    MediaBus.wppBridgeReady = true;
    new PendingCallbackTask(new DartSide().activity).run();
    assertTrue(MediaBus.wppBridgeReady);
    new PendingCallbackTask(1).run();
    assertFalse(MediaBus.wppBridgeReady);
  }

  @Test
  public void alipayLaunchResultFailsOnlyForActionZero() {
    DartSide.Answer result = new DartSide.Answer();
    new LaunchTask(result, 0).run();
    assertEquals("alipay-launch-failed", result.code);
    assertEquals("支付宝唤起失败", result.message);
    for (int action : new int[] {1, 2, 5}) {
      // Each action gets a fresh Answer, so an earlier result cannot satisfy a later assertion.
      result = new DartSide.Answer();
      new LaunchTask(result, action).run();
      // Map.of() equals any empty Map, whatever its implementation class.
      assertEquals(Map.of(), result.value);
    }
  }

  @Test
  public void securityConfigStoreKeepsValuesEncoded() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    a.a(context, "cfg", "token", "secret-1");
    assertEquals("secret-1", a.a(context, "cfg", "token"));
    assertFalse(context.getSharedPreferences("cfg", 0).getAll().toString().contains("secret-1"));
    assertNull(a.a(context, "cfg", "other"));
    assertNull(a.a(context, "", "token"));
    // A JSON object mapping token to ValueCodec.encode(ValueCodec.defaultKey(), "old"), reused
    // below both as a system property and as a file.
    String legacy = new JSONObject().put("token", ValueCodec.encode(ValueCodec.defaultKey(), "old")).toString();
    System.setProperty("cfg", legacy);
    assertEquals("old", a.a("cfg", "token"));
    a.a("cfg", "token", "new");
    assertNull(System.getProperty("cfg"));
    // The external storage state is set to mounted before the .SystemConfig folder is created
    // under the external storage directory.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File config = new File(Environment.getExternalStorageDirectory(), ".SystemConfig");
    config.mkdirs();
    Files.writeString(new File(config, "cfg").toPath(), legacy);
    // A directory named dir is created so the last assertion can check that a same-named directory
    // is left in place.
    new File(config, "dir").mkdir();
    assertEquals("old", a.a("cfg", "token"));
    a.a("cfg", "token", "new");
    a.a("dir", "token", "new");
    assertFalse(new File(config, "cfg").exists());
    assertTrue(new File(config, "dir").isDirectory());
  }

  @Test
  public void textViewHelpersTakeEffect() {
    TextView label = new TextView(RuntimeEnvironment.getApplication());
    // Each helper is checked by reading the setting back through the TextView's own getters.
    AndroidCompat.applyAutoSizePresets(label, new int[] {12, 24});
    assertArrayEquals(new int[] {12, 24}, label.getAutoSizeTextAvailableSizes());
    AndroidCompat.applyAutoSizeUniformConfig(label, 10, 40, 2);
    assertEquals(10, label.getAutoSizeMinTextSize());
    assertEquals(40, label.getAutoSizeMaxTextSize());
    assertEquals(2, label.getAutoSizeStepGranularity());
    AndroidCompat.applyFontVariationSettings(label, "'wght' 700");
    assertEquals("'wght' 700", label.getFontVariationSettings());
    // The expected range is lower case although the input is zh-CN, because Locale.LanguageRange
    // lowercases the range it is given.
    assertEquals("zh-cn", AndroidCompat.createLanguageRange("zh-CN").getRange());
  }
}
