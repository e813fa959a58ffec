/*
 * Runs one auth command off the main thread and hands the outcome to the main looper. A value goes
 * back through a ResultRunnable, and an exception through an ExceptionReporter that carries this
 * command's kind.
 */
package bridge;

import android.os.Handler;
import android.os.Looper;

import app.auth.MembershipAuth;
import app.auth.ResultRunnable;

import calls.CommandRequest;

import com.meldevo.drums.MainActivity;

import results.ResultCallback;

/**
 * Runnable for the worker: kind 1 runs an auth command and answers on the main thread.
 */
public final class BackgroundCommand implements Runnable {
  public final MainActivity activity;
  public final CommandRequest call;
  public final ResultCallback result;
  public final int kind;

  public BackgroundCommand(MainActivity activity, CommandRequest call, ResultCallback result, int kind) {
    this.activity = activity;
    this.call = call;
    this.result = result;
    this.kind = kind;
  }

  @Override
  public final void run() {
    Handler main = new Handler(Looper.getMainLooper());
    try {
      Object value = MembershipAuth.INSTANCE.handleCommand(activity, call);
      main.post(new ResultRunnable(result, value, 0));
    } catch (Exception e) {
      // kind does not choose which command runs. Only ExceptionReporter reads it, and it gives
      // decode-failed for 3 and auth-failed for any other kind.
      main.post(new ExceptionReporter(kind, result, e));
    }
  }
}
