/*
 * Builds and posts one quiet notification whose title is the next prayer's name and time, prefixed
 * by the Hijri date in effect now, and remembers when the user swipes it away. Both public entry
 * points read the "sunan_widget" preferences. rememberDismiss stores the upcoming prayer's "at"
 * time as "dismissedUntil", and show keeps the notification cancelled while that stored time still
 * equals the next prayer's time and lies ahead. hijriOf and lineOf are pure helpers that turn the
 * stored "days" JSON and the prayer fields into the title text.
 */
package com.belnoria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LockLine {
    /**
     * Fixed id, so every show call replaces the previous line and each cancel removes it.
     */
    private static final int ID = 7302;
    /**
     * Sound, vibration and importance are set only when this channel is first created, so changing
     * them needs a new channel id.
     */
    private static final String CHANNEL = "today_line_v2";
    private static final int COLOR = 0xFF0B3D2E;

    private LockLine() {}

    /**
     * Saves the next prayer's "at" time; writes nothing when the stored "prayers" list yields no
     * next prayer.
     */
    public static void rememberDismiss(Context c) {
        var p = c.getSharedPreferences("sunan_widget", Context.MODE_PRIVATE);
        var next = TodayWidget.nextPrayer(
                p.getString("prayers", "[]"),
                System.currentTimeMillis());
        if (next == null) return;
        // optLong gives 0 when "at" is missing, and show's own "at" lookup falls back the same
        // way.
        p.edit().putLong("dismissedUntil", next.optLong("at")).apply();
    }

    public static void show(
            Context context,
            SharedPreferences p,
            JSONObject next,
            long now) {
        var manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // The lock line is on by default; a missing next prayer also clears any posted line.
        if (!p.getBoolean("lockLine", true) || next == null) {
            manager.cancel(ID);
            return;
        }
        var at = next.optLong("at");
        // Hidden only while the dismissed prayer is still next and still ahead: with
        // dismissedUntil 1000 and at 1000, now 900 cancels but now 1000 shows again, and a new
        // next prayer with another "at" shows at once.
        if (p.getLong("dismissedUntil", 0) == at && now < at) {
            manager.cancel(ID);
            return;
        }
        // Notification channels exist only from API 26, and the channel is created once, when
        // missing.
        if (Build.VERSION.SDK_INT >= 26
                && manager.getNotificationChannel(CHANNEL) == null) {
            var channel = new NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.lock_line_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
        // Tapping opens MainActivity, reusing it if it is already on top; the immutable flag stops
        // other apps from changing the wrapped intent.
        var open = android.app.PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        | android.app.PendingIntent.FLAG_IMMUTABLE);
        // Runs as the delete intent, so swiping the line away sends the DISMISS_LINE broadcast to
        // TodayTick.
        var dismiss = android.app.PendingIntent.getBroadcast(context, 2,
                new Intent(context, TodayTick.class).setAction("com.belnoria.app.DISMISS_LINE"),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        | android.app.PendingIntent.FLAG_IMMUTABLE);
        // Reposting under the same id with setOnlyAlertOnce keeps updates silent, and auto-cancel
        // removes the line once it is tapped.
        manager.notify(ID, (Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(context, CHANNEL)
                        : new Notification.Builder(context))
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(lineOf(hijriOf(
                        p.getString("days", "[]"), now),
                        next.optString("name"), next.optString("time")))
                .setContentIntent(open)
                .setDeleteIntent(dismiss)
                .setOngoing(false).setAutoCancel(true)
                .setOnlyAlertOnce(true).setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_STATUS)
                .setColor(COLOR).build());
    }

    /**
     * Returns the "hijri" text of the last entry, in array order, whose "from" is at or before
     * now, so with ascending "from" values it picks the day already begun. For days from 100 "A"
     * and 200 "B" with now 150, the result is "A". An entry without "from" reads as 0 and always
     * matches. Bad JSON or a non-object entry stops the scan and keeps what was found so far, or
     * empty.
     */
    public static String hijriOf(String days, long now) {
        var out = "";
        try {
            var list = new JSONArray(days);
            for (var i = 0; i < list.length(); i++) {
                var day = list.getJSONObject(i);
                if (day.optLong("from") <= now) out = day.optString("hijri");
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Joins the parts and skips the empty ones: "12 Rajab", "Fajr", "05:10" gives "12 Rajab · Fajr
     * 05:10". A blank date gives "Fajr 05:10", and a null name and time give the date alone.
     */
    public static String lineOf(String hijri, String name, String time) {
        var line = ((name == null ? "" : name) + " "
                + (time == null ? "" : time)).trim();
        var stamp = hijri == null ? "" : hijri.trim();
        if (stamp.isEmpty()) return line;
        if (line.isEmpty()) return stamp;
        return stamp + " · " + line;
    }
}
