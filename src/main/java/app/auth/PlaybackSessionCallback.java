/*
 * Handles media-session pause and stop the same way. If a status channel is set, it sends "stop"
 * with the service's current generation, then stops the service. Pause therefore ends the service
 * rather than holding playback.
 */
package app.auth;

import android.media.session.MediaSession;

import com.meldevo.drums.PracticePlaybackService;

import channels.PlaybackListener;

/**
 * 响应媒体暂停/停止回调：经通道发送 stop 并结束服务。
 */
public final class PlaybackSessionCallback extends MediaSession.Callback {
    public final PracticePlaybackService service;

    public PlaybackSessionCallback(PracticePlaybackService service) {
        this.service = service;
    }

    @Override
    public final void onPause() {
        if (PracticePlaybackService.statusCallback != null) {
            PracticePlaybackService.statusCallback.send("stop", this.service.generation, null);
        }
        this.service.stopSelf();
    }

    @Override
    public final void onStop() {
        // The static is read once into a local, so the null check and the send use the same value.
        PlaybackListener statusSender = PracticePlaybackService.statusCallback;
        if (statusSender != null) {
            statusSender.send("stop", this.service.generation, null);
        }
        this.service.stopSelf();
    }
}
