/*
 * Refreshes what the playback service shows after a language change. It republishes the session
 * title from the localized app name, then re-posts the service's notification under id 4104, which
 * replaces the notification already shown under that id. MethodCallRouter's setAppLanguage calls
 * refreshSessionAndNotification on the service's practiceEngine right after storing the new
 * language.
 */
package app.auth;

import android.app.NotificationManager;
import android.media.MediaMetadata;

import com.meldevo.drums.PracticePlaybackService;
import com.meldevo.drums.R;

import functions.SessionAction;
import support.LocalizedStrings;
import values.VoidResult;

/**
 * 重新发布 MediaSession 元数据并刷新通知以套用当前语言。
 */
public final class MediaSessionUpdater implements SessionAction {
    public final PracticePlaybackService service;

    public MediaSessionUpdater(PracticePlaybackService service) {
        this.service = service;
    }

    @Override
    public final Object refreshSessionAndNotification() {
      // With no media session, only the notification is rebuilt.
      if (this.service.mediaSession != null) {
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, LocalizedStrings.get(this.service, R.string.app_name))
                    .build();
            this.service.mediaSession.setMetadata(metadata);
        }
        NotificationManager manager = this.service.getSystemService(NotificationManager.class);
        manager.notify(4104, this.service.buildNotification());
        // The interface wants an Object, so a shared placeholder is returned.
        return VoidResult.INSTANCE;
    }
}
