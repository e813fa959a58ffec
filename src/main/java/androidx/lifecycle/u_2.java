package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class u_2 {
  private u_2() {}

  /** Starts the service in the foreground as media playback (API 29+), notification 4104. */
  public static void v(Service service, Notification notification) {
    service.startForeground(4104, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
  }
}
