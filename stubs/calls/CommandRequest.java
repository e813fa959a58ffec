// Stand-in for the Flutter embedding's MethodCall: a method name and its arguments.
package calls;

import java.util.Map;

public final class CommandRequest {
  public final String method;
  public final Object arguments;

  public CommandRequest(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** Reads one entry of a Map argument; null when the arguments are absent or no Map. */
  public Object argument(String key) {
    return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
  }
}
