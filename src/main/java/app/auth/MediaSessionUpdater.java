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

    /**
     * The title is rebuilt from the current locale's string. Reposting under a fixed id replaces
     * the shown notification instead of adding another.
     */
    @Override
    public final Object refreshSessionAndNotification() {
        PracticePlaybackService playbackService = this.service;
      // With no session only the metadata step is skipped. The notification is still refreshed.
      if (playbackService.mediaSession != null) {
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, LocalizedStrings.get(playbackService, R.string.app_name))
                    .build();
            playbackService.mediaSession.setMetadata(metadata);
        }
        // getSystemService(Class) needs API 23 or later.
        NotificationManager manager = playbackService.getSystemService(NotificationManager.class);
        manager.notify(4104, playbackService.buildNotification());
        return VoidResult.INSTANCE;
    }
}
