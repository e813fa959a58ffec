/*
 * Runnable that completes the callback with its stored value; every kind takes the same path.
 * SongDecodeTask posts one to the main looper, so success is delivered on the main thread.
 */
package app.auth;

import results.ResultCallback;

/**
 * Runnable，以保存的值成功完成回调。
 */
public final class ResultRunnable implements Runnable {
  public final int kind;
  public final ResultCallback callback;
  public final Object value;
  public ResultRunnable(ResultCallback callback, Object value, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
      this.callback.success(this.value);
        break;
      }
      default: {
        this.callback.success(this.value);
      }
    }
  }
}
