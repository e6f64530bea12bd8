/*
 * Static factories for notification channels, the playback notification builder and an audio focus
 * request builder, plus setters for a channel description and a configuration's color mode.
 */
package com.belnoria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public abstract class NotificationFactory {
    public static Notification.Builder playbackNotificationBuilder(PlaybackService ctx) {
        // Builds against the "playback_v2" channel id, so on API 26 and above a channel with that
        // id must already be registered or the notification is not shown.
        return new Notification.Builder(ctx, "playback_v2");
    }

    public static NotificationChannel defaultChannel() {
        // Sound, but no heads-up.
        return new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Importance comes first here, while the NotificationChannel constructor takes it last.
     */
    public static NotificationChannel createChannelWithImportance(int importance, String id, String name) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static AudioFocusRequest.Builder audioFocusBuilder() {
        // A request for focus of unknown length.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void setDefaultDescription(NotificationChannel channel) {
        channel.setDescription("Default");
    }

    /**
     * Overwrites the field directly, so any color mode bits the configuration held before are
     * lost.
     */
    public static void setColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }
}
