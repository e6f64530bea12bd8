package com.belnoria.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/** Foreground service that posts the adhan notification and plays the adhan. */
public class AdhanService extends Service {

  /** Action that stops the adhan from the notification. */
  static final String STOP = "com.belnoria.app.ADHAN_STOP";

  /** Removes the foreground notification and stops the service. */
  void stopMe() {
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop request ends playback and the service before any notification is posted.
    if (intent != null && STOP.equals(intent.getAction())) {
      Log.i(AdhanActivity.TAG, "adhan stopped by the notification action");
      Adhan.stop(this);
      stopMe();
      return START_NOT_STICKY;
    }
    String name = intent == null ? "" : intent.getStringExtra("name");
    String time = intent == null ? "" : intent.getStringExtra("time");
    // A null intent, as on a system restart, stays silent. A missing extra means play.
    boolean playSound = intent != null && intent.getBooleanExtra("sound", true);

    // getStringExtra can return null even when the intent exists, hence the second check.
    Notification note = Adhan.notice(this, name == null ? "" : name, time == null ? "" : time);
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(Adhan.ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(Adhan.ID, note);
    }

    if (playSound) {
      // Stop the service once playback finishes.
      Adhan.play(this, new ServiceTaskRunnable(2, this));
      // The service stays alive until the completion callback stops it.
      return START_NOT_STICKY;
    }

    // Silent: no playback to wait on, so the service ends right away. The notice stays up, so the
    // silent adhan is still seen; its stop action or a tap clears it.
    stopForeground(STOP_FOREGROUND_DETACH);
    stopSelf();
    return START_NOT_STICKY;
  }

}
