/*
 * Main-thread static state for WeChat launches, plus an instance method that checks for and
 * registers the app. pendingCallback holds the one outstanding result. resetTask, a kind-0
 * PendingCallbackTask, settles it with "unknown" when it runs, and mainHandler posts onto the main
 * looper.
 */
package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldevo.drums.MainActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import results.ResultCallback;

/**
 * 微信启动相关的主线程静态状态：持有挂起回调及其重置任务。
 */
public final class WeChatLauncher {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final PendingCallbackTask resetTask = new PendingCallbackTask(0);

    public static ResultCallback pendingCallback;
    public final MainActivity activity;

    public WeChatLauncher(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Returns true only when WeChat is installed and registration succeeds. On false, result has
     * already received an error, so the caller must not answer it again.
     */
    public final boolean registerWeChatApp(IWXAPI api, String appId, ResultCallback result) {
        boolean installed = api.isWXAppInstalled();
        if (!installed) {
            result.error("wechat-not-installed", "未安装微信", null);
            return false;
        }
        boolean registered = api.registerApp(appId);
        if (!registered) {
            result.error("wechat-launch-failed", "微信应用注册失败", null);
            return false;
        }
        // The app id is kept in the "wechat" preferences only after registration succeeds; apply
        // writes it in the background.
        this.activity.getSharedPreferences("wechat", Context.MODE_PRIVATE).edit().putString("app_id", appId).apply();
        return true;
    }
}
