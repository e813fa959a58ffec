package bridge;

import results.ResultCallback;

/**
 * Runnable for the main thread: answers a failed background call with an error whose message is
 * the exception's. Kind 3 is a song decode, any other kind an auth command.
 */
public final class ExceptionReporter implements Runnable {
  public final int kind;
  public final ResultCallback callback;
  public final Exception exception;

  public ExceptionReporter(int kind, ResultCallback callback, Exception exception) {
    this.kind = kind;
    this.callback = callback;
    this.exception = exception;
  }

  @Override
  public final void run() {
    callback.error(kind == 3 ? "decode-failed" : "auth-failed", exception.getMessage(), null);
  }
}
