// Stand-in for the Flutter embedding's MethodChannel: a named channel on a ChannelMessenger.
package channels;

import messaging.ChannelMessenger;
import results.ResultCallback;

public final class PlaybackListener {
  public final ChannelMessenger messenger;
  public final String name;
  /** The codec is kept as given; this stand-in passes values unchanged. */
  public final int codec;

  public PlaybackListener(ChannelMessenger messenger, String name, int codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  /** Native code receives the Dart side's calls on this channel through handler. */
  public void setHandler(MethodCallHandler handler) {
    messenger.setNativeHandler(name, handler);
  }

  /** Sends a call to the Dart side; callback, when given, receives its answer. */
  public void send(String method, Object arguments, ResultCallback callback) {
    messenger.sendToDart(name, method, arguments, callback);
  }
}
