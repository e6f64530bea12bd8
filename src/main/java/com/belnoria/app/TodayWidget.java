package com.belnoria.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "اليوم" — the home-screen card: the ayah of the day, the next prayers and today's dates. Everything
 * shown here is read from values the app has cached; nothing is computed in here.
 */
public class TodayWidget extends AppWidgetProvider {

    static final String PREFS = "sunan_widget";

    /** Container, name and time views of each upcoming-prayer row. */
    private static final int[][] ROWS = {
            {R.id.widget_p1, R.id.widget_p1_name, R.id.widget_p1_time},
            {R.id.widget_p2, R.id.widget_p2_name, R.id.widget_p2_time},
            {R.id.widget_p3, R.id.widget_p3_name, R.id.widget_p3_time},
            {R.id.widget_p4, R.id.widget_p4_name, R.id.widget_p4_time},
    };

    /** The first prayer whose moment is still ahead of {@code now}, or null if none is cached. */
    public static JSONObject nextPrayer(String prayersJson, long now) {
        // Assumes the cached list is in ascending "at" order, so the first prayer ahead is the
        // next one. A missing "at" reads as 0 and is never ahead. Unparsable JSON returns null.
        try {
            JSONArray prayers = new JSONArray(prayersJson);
            for (int i = 0; i < prayers.length(); i++) {
                JSONObject prayer = prayers.getJSONObject(i);
                // Strictly after now: a prayer at exactly now counts as passed.
                if (prayer.optLong("at") > now) return prayer;
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /** Opens the app on the given section through a sunan:// deep link. */
    private static PendingIntent openSection(Context context, String section, int requestCode) {
        // SINGLE_TOP hands the link to an activity already on top instead of stacking a second
        // copy.
        Intent tap = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("sunan://section/" + section));
        // Android 12 and later reject a PendingIntent that states no mutability. Equal intents
        // with equal request codes share one PendingIntent, so the two "home" taps share one.
        return PendingIntent.getActivity(context, requestCode, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The last day whose start is not after now — the one whose dates are shown. */
    public static JSONObject today(String daysJson, long now) {
        // Keeps overwriting, so the last started day in array order wins. This assumes days ascend
        // by "from". A missing "from" reads as 0 and counts as started. Returns null if no day has
        // started yet.
        JSONObject found = null;
        try {
            JSONArray days = new JSONArray(daysJson);
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                if (day.optLong("from") <= now) found = day;
            }
        } catch (JSONException ignored) {
        }
        return found;
    }

    /**
     * The next {@code max} prayers still ahead; fewer — possibly none — if the caches don't reach that far.
     */
    public static JSONArray upcoming(String prayersJson, long now, int max) {
        JSONArray out = new JSONArray();
        try {
            JSONArray prayers = new JSONArray(prayersJson);
            // Stops as soon as max prayers are collected. A max of 0 or less returns an empty
            // array.
            for (int i = 0; i < prayers.length() && out.length() < max; i++) {
                JSONObject p = prayers.getJSONObject(i);
                if (p.optLong("at") > now) out.put(p);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Repaint the home-screen card, push the lock-screen prayer line and the adhan check, and schedule
     * the next run.
     */
    public static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TodayWidget.class));
        // Only paints when a card is placed. The lock line, adhan check and rescheduling below run
        // regardless.
        if (ids.length > 0) render(context, manager, ids);

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        JSONObject next = nextPrayer(prefs.getString("prayers", "[]"), now);

        LockLine.show(context, prefs, next, now);
        Adhan.maybe(context, prefs, now);

        // Run again at the next midnight, or at the next prayer if that comes sooner.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        // Adds the day before zeroing the hour, so 23:30 becomes 00:00 of the next day. Calendar
        // carries over month and year ends.
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long midnightAt = midnight.getTimeInMillis();
        // next.at is always after now, so the alarm never lands in the past.
        scheduleAt(context, next != null ? Math.min(midnightAt, next.optLong("at")) : midnightAt);
    }

    /** Arm the {@link TodayTick} broadcast for the given time. */
    private static void scheduleAt(Context context, long atMillis) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        // Fixed request code and intent: each call replaces the previously armed tick, so only one
        // is ever pending.
        PendingIntent tick = PendingIntent.getBroadcast(context, 0,
                new Intent(context, TodayTick.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
            // Without the grant, fall back to an inexact alarm rather than crash.
            // The +1s lands after a prayer's moment, so the prayer after it is the one shown.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis + 1000, tick);
        } else {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis + 1000, tick);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The ids given here are ignored. refresh looks up every placed card itself.
        refresh(context);
    }

    private static void render(Context context, AppWidgetManager manager, int[] ids) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);

        // The ayah of the day, from the app's cache; a default text when none is cached.
        String ayah = prefs.getString("ayah", null);
        views.setTextViewText(R.id.widget_ayah, ayah == null || ayah.isEmpty() ? context.getString(R.string.widget_ayah) : ayah);
        views.setTextViewText(R.id.widget_ayah_ref, prefs.getString("ayahRef", ""));
        views.setTextViewText(R.id.widget_ayah_surah, prefs.getString("ayahSurah", ""));

        // The next prayers still ahead, one per row; unused rows are hidden.
        JSONArray next = upcoming(prefs.getString("prayers", "[]"), now, ROWS.length);
        for (int i = 0; i < ROWS.length; i++) {
            JSONObject prayer = next.optJSONObject(i);
            // INVISIBLE rather than GONE keeps each row's space, so the card doesn't reflow as
            // prayers pass.
            views.setViewVisibility(ROWS[i][0], prayer == null ? View.INVISIBLE : View.VISIBLE);
            views.setTextViewText(ROWS[i][1], prayer == null ? "" : prayer.optString("name"));
            views.setTextViewText(ROWS[i][2], prayer == null ? "" : prayer.optString("time"));
        }
        if (next.length() == 0) {
            // Nothing cached at all: one plain line rather than blank rows.
            views.setViewVisibility(ROWS[0][0], View.VISIBLE);
            // The time view was already blanked in the loop above.
            views.setTextViewText(ROWS[0][1], context.getString(R.string.widget_open_app));
        }

        // Today's Hijri and Gregorian dates.
        JSONObject todayNow = today(prefs.getString("days", "[]"), now);
        String hijri = todayNow == null ? "" : todayNow.optString("hijriFull", "");
        // Falls back to the short form only when the day exists but has no full form.
        if (hijri.isEmpty() && todayNow != null) hijri = todayNow.optString("hijri", "");
        views.setTextViewText(R.id.widget_hijri, hijri);
        views.setTextViewText(R.id.widget_gregorian, todayNow == null ? "" : todayNow.optString("gregorian", ""));

        // Each area deep-links to its section of the app.
        views.setOnClickPendingIntent(R.id.widget_head, openSection(context, "mushaf", 3));
        views.setOnClickPendingIntent(R.id.widget_prayer_block, openSection(context, "mosque", 2));
        views.setOnClickPendingIntent(R.id.widget_date_block, openSection(context, "home", 0));
        views.setOnClickPendingIntent(R.id.widget_root, openSection(context, "home", 0));

        // Sends the whole view set, replacing what every listed card showed before.
        manager.updateAppWidget(ids, views);
    }
}
