/*
 * Decides from the stored prayer list whether an adhan is due, hands it to AdhanService (or plays
 * it directly when the service cannot start), posts its alarm-style notification and manages one
 * shared MediaPlayer with its audio focus request. The periodic entry maybe() picks the due prayer
 * with due(), skips a prayer already called using an in-memory and a persisted timestamp, then
 * calls start(). play() and preview() first release any current player, so only the static player
 * field is live, and request focus with raise(). stopCurrent, releasePlayer and play's completion
 * callback give focus back through lower(). runTest and scheduleTest run a test adhan through an
 * alarm broadcast carrying the action that isTest recognises.
 */
package com.belnoria.app;

import compat.Api26;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Plays the adhan for the prayer that is due and shows its full-screen
// notification. Playback goes out on the media stream.
final class Adhan {

    /**
     * Ten minutes, 600000 ms; a prayer that began longer ago than this is no longer called.
     */
    private static final long WINDOW_MS = 10 * 60 * 1000L;
    private static final String CHANNEL = "adhan_v2";
    /**
     * Used both to post the notification in notice and to cancel it in stop, so both refer to the
     * same notification.
     */
    static final int ID = 7303;
    static final String HARAM_ASSET = "public/adhan/adhan_haram.ogg";
    /**
     * Set on the alarm intent built by scheduleTest and recognised by isTest.
     */
    private static final String TEST = "com.belnoria.app.ADHAN_TEST";

    /**
     * The single live player, null when idle; play, preview, their completion handlers and
     * stopCurrent all read or replace it.
     */
    private static MediaPlayer player;
    /**
     * Held from raise to lower so the same request can be abandoned; it is only set on API 26 and
     * later.
     */
    private static AudioFocusRequest audioFocus;
    // The prayer time the last adhan was started for, so the same prayer
    // is not called twice.
    private static long lastPlayed;

    private Adhan() {}

    // The latest prayer, sunrise excluded, that began no more than
    // WINDOW_MS ago, or null.
    private static JSONObject due(String prayersJson, long now) {
        // Malformed JSON yields null, and entries without an "at" read as 0 and are skipped.
        try {
            JSONArray list = new JSONArray(prayersJson);
            JSONObject best = null;
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                if ("sunrise".equals(p.optString("id"))) continue;
                long at = p.optLong("at");
                // Future prayers and stale ones are both skipped; at = now - 600000 still passes
                // because the test is strictly greater, while now - 600001 does not.
                if (at <= 0 || at > now || now - at > WINDOW_MS) continue;
                // The last matching entry in list order wins, not the one with the largest time;
                // with a sorted list and now at 12:05, a 12:00 prayer is kept and an earlier one
                // is already out of the window.
                best = p;
            }
            return best;
        } catch (JSONException e) { return null; }
    }

    public static boolean isPlaying() {

        // True from the moment play or preview stores its player until that player is released and
        // cleared.
        return player != null;
    }

    public static boolean isTest(Intent i) {

        return i != null && TEST.equals(i.getAction());
    }

    private static AudioAttributes attributes() {

        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    // Sound only when the ringer is in normal mode.
    private static boolean audible(Context c) {

        AudioManager a = c.getSystemService(AudioManager.class);
        return a != null
                && a.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public static void maybe(Context c, SharedPreferences prefs, long now) {

        // The adhan is off until the "adhan" preference is set.
        if (!prefs.getBoolean("adhan", false)) return;
        JSONObject p = due(prefs.getString("prayers", "[]"), now);
        if (p == null) return;
        long at = p.optLong("at");
        // The in-memory check stops repeated ticks within the same window from calling the same
        // prayer again.
        if (at == 0 || lastPlayed == at) return;
        // The persisted copy covers the case where the static field was reset, such as a new
        // process.
        if (prefs.getLong("adhanPlayed", 0) == at) return;
        // Both marks are written before start, so a prayer is called at most once even if starting
        // fails.
        lastPlayed = at;
        prefs.edit().putLong("adhanPlayed", at).apply();
        start(c, p.optString("name", ""), p.optString("time", ""), false);
    }

    public static Notification notice(Context c, String prayer, String time) {

        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Without a NotificationManager a minimal notification is returned but never posted, so
        // the caller still gets a Notification.
        if (nm == null)
            return new Notification.Builder(c)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(prayer).build();

        // Create the adhan channel the first time it is needed.
        if (Build.VERSION.SDK_INT >= 26 && Api26.findChannel(nm) == null) {
            Api26.dropOldChannels(nm);
            NotificationChannel ch = Api26.newChannel(c.getString(R.string.adhan_channel));
            Api26.configureSound(ch);
            Api26.configureVibration(ch);
            Api26.configureLockscreen(ch);
            nm.createNotificationChannel(ch);
        }

        Bitmap pic = picture();
        // FLAG_UPDATE_CURRENT replaces the extras, so the activity shows the latest prayer name
        // and time; the same intent also serves as the full-screen intent.
        PendingIntent open = PendingIntent.getActivity(c, 8,
                new Intent(c, AdhanActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                        .putExtra("name", prayer).putExtra("time", time),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The Stop action sends the ADHAN_STOP action to AdhanService.
        PendingIntent stop = PendingIntent.getService(c, 10,
                new Intent(c, AdhanService.class).setAction("com.belnoria.app.ADHAN_STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? Api26.newBuilder(c) : new Notification.Builder(c);
        String title = c.getString(R.string.adhan_title, prayer);
        // The notification itself makes no sound, and setOnlyAlertOnce keeps reposts under the
        // same ID from alerting again.
        Notification n = b
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(pic)
                .setContentTitle(title)
                .setContentText(c.getString(R.string.adhan_text))
                .setStyle(new Notification.BigPictureStyle().bigPicture(pic)
                        .setBigContentTitle(title))
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(new Notification.Action.Builder(null,
                        c.getString(R.string.adhan_stop), stop).build())
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setSound(null)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();

        // Posting under the fixed ID replaces any earlier adhan notification.
        nm.notify(ID, n);
        return n;
    }

    // Absolute paths are files, anything else is an asset; the returned
    // descriptor, if any, is the caller's to close.
    private static AssetFileDescriptor open(Context c, MediaPlayer mp, String src)
            throws IOException {

        if (src.startsWith("/")) {
            mp.setDataSource(src);
            return null;
        }
        AssetFileDescriptor fd = c.getAssets().openFd(src);
        // Offset and length are passed because an asset is a slice of a larger file behind the
        // descriptor.
        mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength());
        return fd;
    }

    public static File ownFile(Context c, String kind) {

        // For example, kind "adhan" gives own_adhan.wav in the app's files directory.
        return new File(c.getFilesDir(), "own_" + kind + ".wav");
    }

    // The large icon and big picture of the notification.
    private static Bitmap picture() {
        // Drawn fresh on each call as a 256 by 256 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF0A3D33);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFC4A35A);
        canvas.drawRect(40.0F, 86.0F, 58.0F, 214.0F, paint);
        canvas.drawCircle(49.0F, 78.0F, 14.0F, paint);
        canvas.drawCircle(140.0F, 132.0F, 48.0F, paint);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xFFF6F0E4);
        canvas.drawRect(92.0F, 132.0F, 188.0F, 214.0F, fill);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0F);
        canvas.drawRect(92.0F, 132.0F, 188.0F, 214.0F, paint);
        return bitmap;
    }

    public static void play(Context c, Runnable done) {

        // Releases any earlier adhan or preview and gives back its focus before the new player is
        // created.
        stopCurrent(c);
        // The listener captures the application context rather than the caller's.
        Context app = c.getApplicationContext();
        MediaPlayer mp = new MediaPlayer();
        AssetFileDescriptor fd = null;
        try {
            mp.setAudioAttributes(attributes());
            // Keeps the CPU awake while the adhan plays.
            mp.setWakeMode(c, PowerManager.PARTIAL_WAKE_LOCK);
            // The voice comes from the "adhanVoice" key in the "sunan_widget" preferences and
            // defaults to "haram", which sourceOf maps to the bundled asset.
            fd = open(c, mp, sourceOf(c,
                    c.getSharedPreferences("sunan_widget", Context.MODE_PRIVATE)
                            .getString("adhanVoice", "haram")));
            // Synchronous prepare, so getDuration and start below act on a ready player.
            mp.prepare();
            mp.setOnCompletionListener(finished -> {
                finished.release();
                // The shared field is cleared and focus given back only if no newer play or
                // preview has replaced this player; done runs in either case.
                if (player == finished) {
                    player = null;
                    lower(app);
                }
                if (done != null) done.run();
            });
            // Stored before start so isPlaying reports true and stopCurrent can release it.
            player = mp;
            raise(c);
            mp.start();
            Log.i("SunanAdhan", "adhan started on USAGE_MEDIA, "
                    + mp.getDuration() + "ms");
        } catch (IOException | RuntimeException e) {
            Log.w("SunanAdhan", "adhan failed", e);
            mp.release();
            lower(c);
            if (done != null) done.run();
        } finally {
            // Closed on both paths; setDataSource does not need the descriptor kept open after it
            // returns.
            if (fd != null) try { fd.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Unlike play, there is no wake lock and no done callback, and the voice comes from the
     * argument rather than preferences.
     */
    public static void preview(Context c, String v) {

        stopCurrent(c);
        Context app = c.getApplicationContext();
        MediaPlayer mp = new MediaPlayer();
        AssetFileDescriptor fd = null;
        try {
            mp.setAudioAttributes(attributes());
            String src = sourceOf(c, v);
            fd = open(c, mp, src);
            mp.prepare();
            mp.setOnCompletionListener(new PlaybackCompletionListener(app, 0));
            player = mp;
            raise(c);
            mp.start();
            Log.i("SunanAdhan", "preview " + v + " " + src + " "
                    + mp.getDuration() + "ms started on USAGE_MEDIA");
        } catch (IOException | RuntimeException e) {
            Log.w("SunanAdhan", "preview " + v + " failed", e);
            mp.release();
            lower(c);
        } finally {
            if (fd != null) try { fd.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Mirrors play's completion logic: the field is only cleared, and focus only returned, when
     * the finished player is still the current one.
     */
    static void releasePlayer(Context app, MediaPlayer finished) {
        finished.release();
        if (player == finished) {
            player = null;
            lower(app);
        }
    }

    // The user's own recording, else the installed voice pack, else the
    // bundled asset.
    public static String sourceOf(Context c, String voice) {

        if ("own".equals(voice)) {
            File own = ownFile(c, "adhan");
            // With no recording on disk, "own" falls back to the bundled asset.
            return own.isFile() ? own.getAbsolutePath() : HARAM_ASSET;
        }

        String pack = null;
        // "madinah" and "madani" share one pack; any other voice, "haram" included, has no pack
        // and gets the bundled asset.
        if ("madinah".equals(voice) || "madani".equals(voice)) pack = "adhan-madinah";
        else if ("hadi".equals(voice)) pack = "adhan-hadi";
        else if ("murattal".equals(voice)) pack = "adhan-murattal";

        if (pack != null) {
            File f = PacksPlugin.activeFile(c, pack, "adhan.ogg");
            // If activeFile gives no file for the pack, the bundled asset is used.
            if (f != null) return f.getAbsolutePath();
        }
        return HARAM_ASSET;
    }

    private static void raise(Context c) {
        AudioManager am = c.getSystemService(AudioManager.class);
        if (am == null) return;

        Log.i("SunanAdhan", "media stream " + am.getStreamVolume(AudioManager.STREAM_MUSIC)
                + "/" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                + " (volume keys control it)");

        // The request uses the same attributes as the player; its result is not checked, and the
        // request is stored so lower can abandon it.
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest req = Api26.focusBuilder()
                        .setAudioAttributes(attributes()).build();
                Api26.requestFocus(am, req);
                audioFocus = req;
            }
        } catch (RuntimeException ignore) {
            // Playback goes on without audio focus.
        }
    }

    public static void runTest(Context c) {
        // latest() is used instead of due(), so a test plays at any time of day without needing a
        // prayer in the ten-minute window.
        JSONObject p = latest(c.getSharedPreferences("sunan_widget",
                        Context.MODE_PRIVATE).getString("prayers", "[]"),
                System.currentTimeMillis());
        // With no usable list, the test runs with an empty name and time.
        start(c, p == null ? "" : p.optString("name", ""),
                p == null ? "" : p.optString("time", ""), true);
    }

    public static void scheduleTest(Context c, long delayMs) {

        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(c, 9,
                new Intent(c, TodayTick.class).setAction(TEST),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        long at = System.currentTimeMillis() + delayMs;
        // Exact when the platform allows it, always below API 31, else inexact; a delay of 5000
        // fires about five seconds later, waking the device either way.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        Log.i("SunanAdhan", "test adhan scheduled in " + delayMs + "ms");
    }

    // The latest prayer, sunrise excluded, that has begun; else the first
    // one in the list.
    private static JSONObject latest(String prayersJson, long now) {
        try {
            JSONArray list = new JSONArray(prayersJson);
            JSONObject due = null, first = null;
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                if ("sunrise".equals(p.optString("id"))) continue;
                if (first == null) first = p;
                long at = p.optLong("at");
                // No window applies here: the last entry in list order whose time has passed is
                // kept.
                if (at > 0 && at <= now) due = p;
            }
            // Before the first prayer, the first non-sunrise entry is returned; an empty,
            // all-sunrise or malformed list gives null.
            return due != null ? due : first;
        } catch (JSONException e) { return null; }
    }

    private static void start(Context c, String prayer, String time,
            boolean test) {

        // The sound decision from the ringer mode is taken once here and passed to the service as
        // an extra.
        boolean sound = audible(c);

        Log.i("SunanAdhan", (test ? "test " : "") + "adhan due: prayer="
                + prayer + " time=" + time + " sound=" + sound);

        Intent svc = new Intent(c, AdhanService.class)
                .putExtra("name", prayer)
                .putExtra("time", time)
                .putExtra("sound", sound);
        try {
            if (Build.VERSION.SDK_INT >= 26)
                Api26.startForegroundService(c, svc);
            else
                c.startService(svc);
        } catch (RuntimeException e) {
            // The service could not be started: notify and play from here.
            notice(c, prayer, time);
            // The fallback posts the notification and plays with no completion callback, and only
            // when the ringer allows sound.
            if (sound) play(c, null);
        }
    }

    public static void stop(Context c) {

        // Releases the player, stops the service and removes the notification, covering both the
        // service path and the fallback path.
        stopCurrent(c);
        c.stopService(new Intent(c, AdhanService.class));
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID);

        Log.i("SunanAdhan", "adhan stopped, player released");
    }

    private static void stopCurrent(Context c) {
        if (player != null) {
            player.release();
            player = null;
        }
        // Called even when no player exists, so a leftover focus request is still given back.
        lower(c);
    }

    private static void lower(Context c) {
        // Read and cleared first, so each request is abandoned at most once.
        AudioFocusRequest req = audioFocus;
        audioFocus = null;
        AudioManager am = c.getSystemService(AudioManager.class);
        if (am != null && req != null && Build.VERSION.SDK_INT >= 26)
            Api26.abandonFocus(am, req);
    }
}

/* vim: set ts=4 sw=4 et tw=80 : */
