package streams;

import java.io.Closeable;

public final class Closeables {
  private Closeables() {}

  /**
   * Closes after a failure: a close error is added to cause as suppressed, so it does not hide
   * cause. With no cause, a close error is thrown.
   */
  public static void closeFinally(Closeable closeable, Throwable cause) throws java.io.IOException {
    if (closeable == null) return;
    if (cause == null) {
      closeable.close();
      return;
    }
    try {
      closeable.close();
    } catch (Throwable closeError) {
      cause.addSuppressed(closeError);
    }
  }
}
