// Stand-in for the Flutter embedding's FlutterActivity: it makes the engine's messenger and hands
// it to configureFlutterEngine. No Dart code runs here; getMessenger lets a caller play that side.
package ui;

import android.app.Activity;
import android.os.Bundle;
import messaging.ChannelMessenger;

public class BaseActivity extends Activity implements Host {
  private ChannelMessenger messenger;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    messenger = new ChannelMessenger();
    configureFlutterEngine(messenger);
  }

  public void configureFlutterEngine(ChannelMessenger messenger) {}

  public ChannelMessenger getMessenger() {
    return messenger;
  }
}
