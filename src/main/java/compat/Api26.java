package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** The adhan's calls that exist only from API 26; callers check the version first. */
public final class Api26 {

    /** The adhan channel. It shows the full-screen notice, so it is of high importance. */
    private static final String CHANNEL = "adhan_v2";

    private Api26() {}

    public static NotificationChannel findChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL);
    }

    /** Deletes the adhan channels of earlier builds, whose settings can no longer be changed. */
    public static void dropOldChannels(NotificationManager nm) {
        for (NotificationChannel old : nm.getNotificationChannels()) {
            if (old.getId().startsWith("adhan") && !CHANNEL.equals(old.getId())) {
                nm.deleteNotificationChannel(old.getId());
            }
        }
    }

    public static NotificationChannel newChannel(String name) {
        return new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_HIGH);
    }

    /** The adhan is played by the app's own player, so the channel itself makes no sound. */
    public static void configureSound(NotificationChannel channel) {
        ApiCompat.configureSound(channel);
    }

    public static void configureVibration(NotificationChannel channel) {
        ApiCompat.configureVibration(channel);
    }

    public static void configureLockscreen(NotificationChannel channel) {
        ApiCompat.configureLockscreen(channel);
    }

    public static Notification.Builder newBuilder(Context c) {
        return new Notification.Builder(c, CHANNEL);
    }

    public static AudioFocusRequest.Builder focusBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void requestFocus(AudioManager am, AudioFocusRequest request) {
        ApiCompat.requestAudioFocus(am, request);
    }

    public static void abandonFocus(AudioManager am, AudioFocusRequest request) {
        am.abandonAudioFocusRequest(request);
    }

    public static void startForegroundService(Context c, Intent service) {
        ApiCompat.startForegroundService(c, service);
    }
}
