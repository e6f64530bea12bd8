package com.belnoria.app;

import compat.ApiCompat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

// The dhikr reminder: a silent notification with the saved phrase on a
// repeating alarm, with the user's own salawat recording played beside it
// when that is chosen and the phrase mentions the Prophet.
public class Dhikr extends BroadcastReceiver {
    private static final int ID = 7304;
    private static final int ALARM = 7305;
    private static final String CHANNEL = "dhikr_silent_v1";
    // Channels of earlier builds, deleted wherever they are still found.
    private static final String[] OLD_CHANNELS = {
        "dhikr_tone_soft_1",
        "dhikr_tone_soft_2",
        "dhikr_tone_soft_3",
        "dhikr_tone_soft_4",
        "dhikr_tone_soft_5"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // The notice is posted first, then the next alarm is set. Each alarm fires once, so the
        // reminder keeps going only through this re-arm.
        post(context);
        arm(context);
    }

    // Sets the alarm for the next step of the interval grid from now, or
    // none when the reminder is off.
    public static void arm(Context context) {
        dropOldChannels(context);
        SharedPreferences prefs = context.getSharedPreferences("sunan_widget", Context.MODE_PRIVATE);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        PendingIntent tick = tick(context);
        // Cancelling first lets a new interval or "off" replace the pending alarm instead of
        // adding a second one.
        alarms.cancel(tick);
        if (!prefs.getBoolean("dhikr", false)) return;
        String every = prefs.getString("dhikrEvery", "h1");
        long step = everyMs(every);
        if (step <= 0) return;
        long now = System.currentTimeMillis();
        // This is the next multiple of step since the epoch, strictly after now. With a 15-minute
        // step (900000 ms) and now at 1000000, it is 2 × 900000 = 1800000. The grid counts from
        // the epoch, so "daily" falls at midnight UTC.
        long next = (now / step + 1) * step;
        // Inexact, so no exact-alarm permission is needed.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, tick);
    }

    // A channel keeps its settings until it is deleted, so the channels of
    // earlier builds are removed.
    public static void dropOldChannels(Context context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        for (String channel : OLD_CHANNELS) {
            if (nm.getNotificationChannel(channel) != null) nm.deleteNotificationChannel(channel);
        }
    }

    public static long everyMs(String code) {
        // Zero is read by arm() as "set no alarm".
        if ("off".equals(code)) return 0;
        if ("m15".equals(code)) return 15 * 60000L;
        if ("m30".equals(code)) return 30 * 60000L;
        // "hour", "two" and "twice" give the same intervals as h1, h2 and h12.
        if ("h1".equals(code) || "hour".equals(code)) return 60 * 60000L;
        if ("h2".equals(code) || "two".equals(code)) return 2 * 60 * 60000L;
        if ("h3".equals(code)) return 3 * 60 * 60000L;
        if ("h4".equals(code)) return 4 * 60 * 60000L;
        if ("h6".equals(code)) return 6 * 60 * 60000L;
        if ("h12".equals(code) || "twice".equals(code)) return 12 * 60 * 60000L;
        if ("daily".equals(code)) return 24 * 60 * 60000L;
        // An unknown code gets the hourly default; only "off" turns the
        // reminder off.
        return 60 * 60000L;
    }

    public static void playOwnSalawat(Context context, SharedPreferences prefs) {
        File own = Adhan.ownFile(context, "salawat");
        boolean chosen = prefs.getBoolean("salawatOwn", false);
        AudioManager audio = context.getSystemService(AudioManager.class);
        // Plays only when the ringer is in normal mode.
        boolean ringerOn = audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        Log.i("SunanSalawat", "reminder: own chosen=" + chosen + " file=" + own.isFile() + " ringer normal=" + ringerOn);
        if (chosen && own.isFile() && ringerOn) {
            MediaPlayer player = null;
            try {
                // A player left from an earlier reminder is released first, so only one recording
                // plays at a time.
                if (salawat != null) salawat.release();
                player = new MediaPlayer();
                // Media usage makes it play on the media stream and at its volume.
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                player.setDataSource(own.getAbsolutePath());
                player.setOnCompletionListener(new DhikrCompletionListener());
                // prepare() is synchronous, so reading the file holds up the caller until it is
                // ready.
                player.prepare();
                player.start();
                salawat = player;
                Log.i("SunanSalawat", "own salawat playing at the reminder, " + player.getDuration() + " ms");
            } catch (IOException | RuntimeException reason) {
                Log.w("SunanSalawat", "own salawat failed", reason);
                if (player != null && player != salawat) player.release();
            }
        }
    }

    // Releases a finished player and forgets it if it is the current one.
    static void releasePlayer(MediaPlayer player) {
        player.release();
        // The field is cleared only when this player is still the current one, so a newer player
        // is not forgotten.
        if (salawat == player) salawat = null;
    }

    private static MediaPlayer salawat;

    private static void post(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sunan_widget", Context.MODE_PRIVATE);
        // The flag is checked again when the alarm fires, so an alarm still pending after the
        // reminder was turned off posts nothing.
        if (!prefs.getBoolean("dhikr", false)) return;
        String phrase = prefs.getString("dhikrPhrase", "\u0635\u0644\u0650\u0651 \u0639\u0644\u0649 \u0627\u0644\u0646\u0628\u064a");
        // A null or blank saved phrase falls back to the default phrase.
        if (phrase == null || phrase.trim().isEmpty()) phrase = "\u0635\u0644\u0650\u0651 \u0639\u0644\u0649 \u0627\u0644\u0646\u0628\u064a";
        notify(context, phrase.trim());
        // The own salawat only goes with a phrase that mentions the Prophet.
        if (phrase.contains("\u0627\u0644\u0646\u0628\u064a")) playOwnSalawat(context, prefs);
    }

    private static void notify(Context context, String text) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            dropOldChannels(context);
            // A channel cannot be re-tuned once it exists, so it is only
            // made when missing.
            if (ApiCompat.dhikrChannel(nm) == null) {
                NotificationChannel ch = ApiCompat.newDhikrChannel(context.getString(R.string.dhikr_channel));
                ApiCompat.setUpChannelSound(ch);
                ApiCompat.setUpChannelVibration(ch);
                ApiCompat.setUpChannelBadge(ch);
                nm.createNotificationChannel(ch);
            }
        }
        PendingIntent tap = PendingIntent.getActivity(
            context,
            6,
            new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Below API 26 there is no channel, and setSound(null) keeps the notification silent there
        // too.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? ApiCompat.dhikrNotificationBuilder(context) : new Notification.Builder(context);
        // The fixed ID replaces the previous reminder instead of stacking a new one.
        nm.notify(
            ID,
            builder
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(text)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSound(null)
                .build()
        );
    }

    private static PendingIntent tick(Context context) {
        // The same request code and component are used on every call, so arm() cancels exactly the
        // alarm it set before.
        return PendingIntent.getBroadcast(
            context,
            ALARM,
            new Intent(context, Dhikr.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
