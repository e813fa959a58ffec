package bridge;

import channels.PlaybackListener;

import com.meldevo.drums.PracticePlaybackService;

/**
 * Kind 1 is the practice tick: sends tick with the service's generation and runs again after
 * 1000 ms on the service's handler.
 */
public final class TaskRunnable implements Runnable {
  public final int kind;
  public final PracticePlaybackService service;

  public TaskRunnable(int kind, PracticePlaybackService service) {
    this.kind = kind;
    this.service = service;
  }

  @Override
  public final void run() {
    PlaybackListener callback = PracticePlaybackService.statusCallback;
    if (callback != null) callback.send("tick", service.generation, null);
    service.handler.postDelayed(this, 1000);
  }
}
