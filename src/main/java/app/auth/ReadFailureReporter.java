/*
 * Runnable that answers a song-read callback only while the SongFileChannel's finished flag is
 * still false when it runs. Kind 1 succeeds with null; kind 0 and every other kind send a
 * read-failed error, each with its own message. Once the read has finished, it sends nothing.
 */
package app.auth;

import results.ResultCallback;

/**
 * Runnable，读取尚未结束时按 kind 向回调报告结果。
 */
public final class ReadFailureReporter implements Runnable {
    public final int kind;
  public final SongFileChannel manager;
  public final ResultCallback callback;
  public ReadFailureReporter(SongFileChannel manager, ResultCallback callback, int kind) {
    this.kind = kind;
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        if (!this.manager.finished) {
          this.callback.error("read-failed", "\u65e0\u6cd5\u8bfb\u53d6\u6b4c\u66f2\u4fe1\u606f", null);
        }
        return;
      }
      case 1: {
        if (!this.manager.finished) {
          this.callback.success(null);
        }
        return;
      }
      default: {
        if (!this.manager.finished) {
          this.callback.error("read-failed", "\u65e0\u6cd5\u8bfb\u53d6\u6b4c\u66f2", null);
        }
      }
    }
  }
}
