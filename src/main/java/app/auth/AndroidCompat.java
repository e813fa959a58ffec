/*
 * Thin static wrappers around Android calls that need newer API levels, so callers can gate them
 * behind an SDK check and keep the newer call out of their own bodies. The playback notification
 * builder and the playback channel share the channel id "practice_playback".
 * startPlaybackForeground uses notification id 4104, the same id MediaSessionUpdater re-posts
 * under.
 */
package app.auth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.util.TypedValue;

import com.meldevo.drums.MainActivity;
import com.meldevo.drums.PracticePlaybackService;

import java.util.Locale;

import android.widget.TextView;

public abstract class AndroidCompat {
    /** 按预设尺寸（像素）启用统一自动缩放。 */
    public static void applyAutoSizePresets(TextView label, int[] presets) {
        // COMPLEX_UNIT_PX makes every preset a raw pixel size, not a scaled unit.
        label.setAutoSizeTextTypeUniformWithPresetSizes(presets, TypedValue.COMPLEX_UNIT_PX);
    }

    /** 设置字体变体参数。 */
    public static void applyFontVariationSettings(TextView label, String settings) {
        label.setFontVariationSettings(settings);
    }

    public static Notification.Builder createPlaybackNotificationBuilder(PracticePlaybackService service) {
        // The channel id must match the one in createPlaybackChannel, so notifications from this
        // builder land on that channel.
        return new Notification.Builder(service, "practice_playback");
    }

    public static NotificationChannel createPlaybackChannel(String channelName) {
        // IMPORTANCE_LOW lets the playback notification show without sound.
        return new NotificationChannel("practice_playback", channelName, NotificationManager.IMPORTANCE_LOW);
    }

    /** 由语言范围字符串构造 LanguageRange。 */
    public static Locale.LanguageRange createLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    /** 以前台服务方式启动（API 26+）。 */
    public static void startForegroundCompat(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    /** Starts the service in the foreground as media playback (API 29+), notification 4104. */
    public static void startPlaybackForeground(Service service, Notification notification) {
        // The media-playback service type goes with the notification, so the system treats this as
        // media playback in the foreground.
        service.startForeground(4104, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    public static void applyAutoSizeUniformConfig(TextView label, int minSize, int maxSize, int stepSize) {
        // Min, max and step are all read as pixels.
        label.setAutoSizeTextTypeUniformWithConfiguration(
                minSize,
                maxSize,
                stepSize,
                TypedValue.COMPLEX_UNIT_PX);
    }
}
