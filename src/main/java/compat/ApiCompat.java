/*
 * Gathers the notification channel, foreground service, audio focus and widget pinning calls that
 * need API 26 behind static methods, so a caller reaches them only after its own version check.
 * Two channels are named here: a low-importance playback channel and a default-importance dhikr
 * channel. The find methods ask the manager for an existing channel, which it returns as null when
 * none was made yet. The new methods only build a channel object and do not register it with the
 * manager. Api26 reuses the sound, vibration, lockscreen, focus and service methods here for its
 * own channel.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * The calls of the dhikr reminder, the widget plugin and the playback service that exist only from
 * API 26; callers check the version first. Both channels are quiet: no sound, no vibration, no badge.
 */
public final class ApiCompat {

    /**
     * Android keeps a created channel's importance and sound, so changing them takes a new id; the
     * suffixes make each id distinct.
     */
    private static final String PLAYBACK_CHANNEL = "playback_v2";
    private static final String DHIKR_CHANNEL = "dhikr_silent_v1";

    private ApiCompat() {}

    public static void startForegroundService(Context context, Intent service) {
        context.startForegroundService(service);
    }

    public static NotificationChannel findPlaybackChannel(NotificationManager nm) {
        return nm.getNotificationChannel(PLAYBACK_CHANNEL);
    }

    public static NotificationChannel newPlaybackChannel(String name) {
        // Low importance shows the playback notice without a sound or a heads-up.
        return new NotificationChannel(PLAYBACK_CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void configureSound(NotificationChannel channel) {
        // Null for both the sound URI and the audio attributes leaves the channel with no sound at
        // all.
        channel.setSound(null, null);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void configureLockscreen(NotificationChannel channel) {
        // Public visibility shows the notice's full content on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void requestAudioFocus(AudioManager manager, AudioFocusRequest request) {
        // Whether focus was granted is not passed back to the caller.
        manager.requestAudioFocus(request);
    }

    public static NotificationChannel dhikrChannel(NotificationManager nm) {
        return nm.getNotificationChannel(DHIKR_CHANNEL);
    }

    /** Default importance, so the reminder shows in the status bar, but silent. */
    public static NotificationChannel newDhikrChannel(String name) {
        return new NotificationChannel(DHIKR_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * The setUp methods do the same as the configure methods they call.
     */
    public static void setUpChannelSound(NotificationChannel channel) {
        configureSound(channel);
    }

    public static void setUpChannelVibration(NotificationChannel channel) {
        configureVibration(channel);
    }

    public static void setUpChannelBadge(NotificationChannel channel) {
        configureBadge(channel);
    }

    public static Notification.Builder dhikrNotificationBuilder(Context context) {
        return new Notification.Builder(context, DHIKR_CHANNEL);
    }

    public static void requestPinAppWidget(AppWidgetManager manager, ComponentName provider) {
        // With null extras and a null success callback, the launcher asks the user to pin the
        // widget, and the app gets no word of the outcome.
        manager.requestPinAppWidget(provider, null, null);
    }
}
