/*
 * Runnable whose work depends on kind: kind 0 settles WeChatLauncher's pending callback with
 * "unknown", kind 1 clears MediaBus.wppBridgeReady, and any other kind, including the 2 set by the
 * Host constructor, does nothing. WeChatLauncher.resetTask is a kind-0 instance.
 */
package app.auth;

import results.ResultCallback;
import support.MediaBus;
import ui.Host;

/**
 * Runnable，按 kind 执行：0 取消重置任务并以 "unknown" 完成挂起的微信回调，
 * 1 重置桥接就绪标志，其余不做任何事。
 */
public final class PendingCallbackTask implements Runnable {
  public final int kind;
  public PendingCallbackTask(int kind) {
    this.kind = kind;
  }

  public PendingCallbackTask(Host host) {
    this.kind = 2;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        // Removes any still-queued post of resetTask from the main handler.
        WeChatLauncher.mainHandler.removeCallbacks(WeChatLauncher.resetTask);
        ResultCallback cb = WeChatLauncher.pendingCallback;
        // The static is cleared before success is called, so a callback is answered at most once.
        WeChatLauncher.pendingCallback = null;
        if (cb != null) {
            cb.success("unknown");
        }
        return;
      }
      case 1: {
        MediaBus.wppBridgeReady = false;
        return;
      }
      default: {
        return;
      }
    }
  }
}
