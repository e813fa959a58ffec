// Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler.
package channels;

import calls.CommandRequest;
import results.ResultCallback;

public interface MethodCallHandler {
  void handleMethodCall(CommandRequest call, ResultCallback result);
}
