// Stand-in for the Flutter engine's BinaryMessenger. The Dart side is played by whoever holds
// this messenger: invokeMethod calls native code, setDartHandler receives what native code sends.
package messaging;

import calls.CommandRequest;
import channels.MethodCallHandler;
import java.util.HashMap;
import java.util.Map;
import results.ResultCallback;

public final class ChannelMessenger {
  private final Map<String, MethodCallHandler> nativeHandlers = new HashMap<>();
  private final Map<String, MethodCallHandler> dartHandlers = new HashMap<>();

  public void setNativeHandler(String channel, MethodCallHandler handler) {
    nativeHandlers.put(channel, handler);
  }

  public void setDartHandler(String channel, MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** The Dart side calls native code; a channel without a handler answers notImplemented. */
  public void invokeMethod(String channel, String method, Object arguments, ResultCallback result) {
    dispatch(nativeHandlers.get(channel), method, arguments, result);
  }

  /** Native code calls the Dart side; without a Dart handler the message is dropped. */
  public void sendToDart(String channel, String method, Object arguments, ResultCallback callback) {
    dispatch(dartHandlers.get(channel), method, arguments, callback);
  }

  private static void dispatch(
      MethodCallHandler handler, String method, Object arguments, ResultCallback result) {
    if (handler != null) {
      handler.handleMethodCall(new CommandRequest(method, arguments), result);
    } else if (result != null) {
      result.notImplemented();
    }
  }
}
