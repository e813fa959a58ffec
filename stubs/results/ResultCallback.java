// Stand-in for the Flutter embedding's MethodChannel.Result: how a method call is answered.
package results;

public interface ResultCallback {
  void success(Object result);

  void error(String errorCode, String errorMessage, Object errorDetails);

  void notImplemented();
}
