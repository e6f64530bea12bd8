/*
 * Robolectric tests for the prayer features, driven from a cached prayer list and day list in the
 * "sunan_widget" preferences. TodayWidget.refresh reads that cache to draw the widget card and
 * post the lock-screen line as notice 7302. It also hands a prayer that has just begun to
 * Adhan.maybe, which starts AdhanService; the service posts notice 7303 and plays the adhan. The
 * page's calls reach the "HomeWidget" methods through AppHost.call on a launched MainActivity and
 * are read back with AppHost.answer by call id. The adhan player is static, so each test stops it
 * first, and every recording lasts two seconds on the shadow player.
 */
package com.belnoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Widget, lock-screen line, adhan, adhan screen, dhikr reminder. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {

    /**
     * The Robolectric application, used for the preferences, the system services and their
     * shadows.
     */
    private Application app;
    /**
     * Wall-clock time taken once per test; every prayer's "at" is an offset from it, so now -
     * 60_000L is a prayer that began a minute ago.
     */
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        // The adhan player is static, so one left from an earlier test is stopped first.
        Adhan.stop(app);
        // Every recording lasts two seconds on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The adhan test for vibrate mode changes the ringer, so each test starts from a normal
        // ringer, where the adhan is sent with sound.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * The one preferences file that the widget, lock line, adhan and dhikr code all read.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("sunan_widget", Context.MODE_PRIVATE);
    }

    /**
     * One prayer entry: an id, the name and time as displayed, and "at", its start in epoch
     * milliseconds.
     */
    private static JSONObject prayer(String id, String name, String time, long at) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("time", time).put("at", at);
    }

    /**
     * A single day that began an hour before now, so it is the current day; its short hijri text
     * goes on the lock line, while hijriFull and gregorian go on the widget.
     */
    private JSONArray day() throws JSONException {
        return new JSONArray().put(new JSONObject().put("from", now - 3_600_000L).put("hijri", "1 رجب")
                .put("hijriFull", "1 رجب 1448").put("gregorian", "17 Dec 2026"));
    }

    /**
     * Writes the cache as HomeWidget.update would store it; the adhan flag decides whether a
     * prayer that has begun starts AdhanService. apply() updates the in-memory preferences at
     * once, so later reads in the same test see the values.
     */
    private void cache(JSONArray prayers, boolean adhan) throws JSONException {
        prefs().edit().putString("prayers", prayers.toString()).putString("days", day().toString())
                .putBoolean("adhan", adhan).apply();
    }

    /**
     * Returns null when no notice with that id is posted, which the tests use to check that a
     * notice was cancelled or never shown.
     */
    private Notification notice(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Runs the service that was last started, as Android runs it. */
    private ServiceController<AdhanService> runAdhanService() {
        // getNextStartedService removes the intent from the shadow's queue, so the next call sees
        // the next start or null.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        // Building the service from the started intent keeps its extras (name, sound); create then
        // startCommand(0, 1) follows onCreate and onStartCommand as a device would.
        ServiceController<AdhanService> service = Robolectric.buildService(AdhanService.class, started).create();
        service.startCommand(0, 1);
        return service;
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    // --- HomeWidget.update ---------------------------------------------------------------------

    @Test
    public void updateStoresTheCacheAndRefreshesLineAdhanAndDhikr() throws Exception {
        // The page bridge exists only in a running MainActivity, so the HomeWidget calls need it
        // launched.
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        JSONArray prayers = new JSONArray().put(prayer("dhuhr", "الظهر", "12:00", now - 60_000L))
                .put(prayer("asr", "العصر", "15:30", now + 7_200_000L));
        // "m30" is one of the dhikr interval codes that Dhikr.everyMs maps to milliseconds.
        String id = AppHost.call(activity, "HomeWidget", "update", new JSONObject().put("prayers", prayers)
                .put("days", day()).put("adhan", true).put("dhikr", true).put("dhikrEvery", "m30"));
        assertTrue(AppHost.answer(activity, id).getBoolean("success"));

        assertEquals(prayers.toString(), prefs().getString("prayers", null));
        // Dhuhr began a minute ago, so asr is the next prayer; the title joins the day's short
        // hijri text and that prayer with " · ".
        assertEquals("1 رجب · العصر 15:30", title(notice(7302)));
        // Dhuhr is one minute past, inside the ten-minute window, and adhan is true, so the update
        // also starts the adhan service.
        assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        boolean dhikrArmed = false;
        // Any scheduled alarm counts if its PendingIntent targets Dhikr; other alarms, such as the
        // widget's next refresh, are passed over.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            dhikrArmed |= Dhikr.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(dhikrArmed);
    }

    // --- the today widget ----------------------------------------------------------------------

    @Test
    public void widgetShowsAyahNextPrayersDatesAndSchedulesTheNextRefresh() throws Exception {
        // Asr begins an hour from now and maghrib an hour after that; dhuhr has already passed.
        long asr = now + 3_600_000L;
        cache(new JSONArray().put(prayer("dhuhr", "الظهر", "12:00", now - 60_000L))
                .put(prayer("asr", "العصر", "15:30", asr)).put(prayer("maghrib", "المغرب", "18:00", asr + 3_600_000L)), false);
        prefs().edit().putString("ayah", "آية").apply();
        // createWidget runs the provider's update, so the card is already drawn when getViewFor
        // returns it.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodayWidget.class, R.layout.widget_today);
        View card = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);

        assertEquals("آية", text(card, R.id.widget_ayah));
        assertEquals("العصر", text(card, R.id.widget_p1_name));
        assertEquals("15:30", text(card, R.id.widget_p1_time));
        assertEquals("المغرب", text(card, R.id.widget_p2_name));
        // Only asr and maghrib are still to come, so the third prayer row is hidden.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.widget_p3).getVisibility());
        assertEquals("1 رجب 1448", text(card, R.id.widget_hijri));
        assertEquals("17 Dec 2026", text(card, R.id.widget_gregorian));
        ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
        // The next refresh is set one second after asr's start, so the card moves past asr once it
        // has begun.
        assertEquals(asr + 1000, next.triggerAtTime);
        assertEquals(TodayTick.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

        // The prayer area opens the mosque section.
        card.findViewById(R.id.widget_prayer_block).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The whole prayer area is one click target carrying a deep link into the app's mosque
        // section.
        assertEquals("sunan://section/mosque", opened.getDataString());
    }

    @Test
    public void widgetWithNothingCachedShowsTheOpenAppLine() {
        // With no prayers and no ayah cached, the card falls back to its string resources.
        prefs().edit().clear().apply();
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodayWidget.class, R.layout.widget_today);
        View card = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(app.getString(R.string.widget_open_app), text(card, R.id.widget_p1_name));
        // The first row stays visible to carry the open-app line, while the second is hidden.
        assertEquals(View.VISIBLE, card.findViewById(R.id.widget_p1).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.widget_p2).getVisibility());
        assertEquals(app.getString(R.string.widget_ayah), text(card, R.id.widget_ayah));
    }

    /**
     * Throws if the id is missing or is not a TextView, so a changed layout fails loudly here.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // --- the lock-screen line ------------------------------------------------------------------

    @Test
    public void swipingTheLineAwayHidesItUntilThatPrayer() throws Exception {
        long asr = now + 3_600_000L;
        cache(new JSONArray().put(prayer("asr", "العصر", "15:30", asr)), false);
        TodayWidget.refresh(app);
        Notification line = notice(7302);
        assertEquals("1 رجب · العصر 15:30", title(line));

        // Sending the delete intent acts like a swipe; idling the main looper lets its receiver
        // run before the check.
        line.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The hide is stored as the start time of the prayer that was showing.
        assertEquals(asr, prefs().getLong("dismissedUntil", 0));
        TodayWidget.refresh(app);
        // While the clock is before dismissedUntil, refresh posts no line at all.
        assertNull(notice(7302));
        // Once the prayer has come, a new next prayer shows again.
        LockLine.show(app, prefs(), prayer("maghrib", "المغرب", "18:00", asr + 3_600_000L), asr);
        assertEquals("1 رجب · المغرب 18:00", title(notice(7302)));
    }

    @Test
    public void lineTextDropsEmptyPartsAndTakesTheLatestStartedDay() throws JSONException {
        // An empty hijri part is dropped together with its " · " separator.
        assertEquals("العصر 15:30", LockLine.lineOf("", "العصر", "15:30"));
        // Parts are trimmed, and null parts are left out.
        assertEquals("H", LockLine.lineOf(" H ", null, null));
        JSONArray days = new JSONArray().put(new JSONObject().put("from", 0).put("hijri", "a"))
                .put(new JSONObject().put("from", 100).put("hijri", "b"))
                .put(new JSONObject().put("from", 200).put("hijri", "c"));
        // The chosen day is the one with the largest "from" not after 150: that is "b" from 100,
        // since "c" begins only at 200.
        assertEquals("b", LockLine.hijriOf(days.toString(), 150));
        // Unparsable day JSON yields an empty string rather than an exception.
        assertEquals("", LockLine.hijriOf("not json", 150));
    }

    // --- the adhan at prayer time, and its stop action -----------------------------------------

    @Test
    public void duePrayerPostsTheFullScreenNoticePlaysAndStopsWhenPlaybackEnds() throws Exception {
        cache(new JSONArray().put(prayer("dhuhr", "الظهر", "12:00", now - 60_000L))
                .put(prayer("asr", "العصر", "15:30", now + 7_200_000L)), true);
        TodayWidget.refresh(app);
        ServiceController<AdhanService> service = runAdhanService();

        Notification n = notice(7303);
        // The adhan's channel is created with high importance, and the test checks both the
        // channel id and its importance.
        assertEquals("adhan_v2", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("adhan_v2").getImportance());
        // The full-screen intent opens AdhanActivity over the lock screen.
        assertNotNull(n.fullScreenIntent);
        assertEquals(AdhanActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The notice's first action sends the service's STOP action.
        assertEquals(AdhanService.STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertTrue(Adhan.isPlaying());
        // The service keeps running for as long as the adhan plays.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The shadow recording lasts two seconds, so idling three seconds reaches completion,
        // which stops the player and then the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(Adhan.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopActionEndsTheAdhanAndTheService() throws Exception {
        cache(new JSONArray().put(prayer("dhuhr", "الظهر", "12:00", now - 30_000L)), true);
        TodayWidget.refresh(app);
        runAdhanService();
        assertTrue(Adhan.isPlaying());

        // A second start carrying STOP, with startId 2, as the notice's stop action would deliver
        // it.
        ServiceController<AdhanService> stop = Robolectric.buildService(AdhanService.class,
                new Intent(app, AdhanService.class).setAction(AdhanService.STOP)).create();
        stop.startCommand(0, 2);
        assertFalse(Adhan.isPlaying());
        // Stopping also cancels the adhan notice.
        assertNull(notice(7303));
        assertTrue(shadowOf(stop.get()).isStoppedBySelf());
    }

    @Test
    public void onlyAPrayerWithinTenMinutesIsCalledAndOnlyOnce() throws Exception {
        // Fajr began eleven minutes ago, outside the window; sunrise is inside it but is never
        // called.
        cache(new JSONArray().put(prayer("fajr", "الفجر", "05:00", now - 11 * 60_000L))
                .put(prayer("sunrise", "الشروق", "06:30", now - 60_000L)), true);
        Adhan.maybe(app, prefs(), now);
        assertNull("a prayer past the window or sunrise is not called", shadowOf(app).getNextStartedService());

        // Exactly ten minutes past still counts, so the window includes its ten-minute edge.
        cache(new JSONArray().put(prayer("dhuhr", "الظهر", "12:00", now - 10 * 60_000L)), true);
        Adhan.maybe(app, prefs(), now);
        assertNotNull(shadowOf(app).getNextStartedService());
        // A second later the same prayer is remembered as already called, so nothing new starts.
        Adhan.maybe(app, prefs(), now + 1000);
        assertNull("the same prayer is called once", shadowOf(app).getNextStartedService());
    }

    @Test
    public void adhanIsSilentWhenTheRingerIsNotNormal() throws Exception {
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        cache(new JSONArray().put(prayer("asr", "العصر", "15:30", now - 90_000L)), true);
        TodayWidget.refresh(app);
        // peek leaves the intent queued for runAdhanService; the default of true means a missing
        // extra would fail this check.
        assertFalse(shadowOf(app).peekNextStartedService().getBooleanExtra("sound", true));
        ServiceController<AdhanService> service = runAdhanService();
        // Without sound nothing plays and the service stops at once, yet the notice stays posted.
        assertFalse(Adhan.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNotNull("the silent adhan's notice stays", notice(7303));
    }

    @Test
    public void voiceIsTheOwnRecordingOrAnInstalledPackElseTheBundledAdhan() throws IOException {
        // Starts with no own recording, so "own" has to fall back.
        Adhan.ownFile(app, "adhan").delete();
        assertEquals(Adhan.HARAM_ASSET, Adhan.sourceOf(app, "own"));
        // "madinah" falls back because no pack for it is installed in these tests.
        assertEquals(Adhan.HARAM_ASSET, Adhan.sourceOf(app, "madinah"));
        assertEquals(Adhan.HARAM_ASSET, Adhan.sourceOf(app, "unknown"));
        File own = Adhan.ownFile(app, "adhan");
        try (FileOutputStream out = new FileOutputStream(own)) {
            out.write(new byte[100]);
        }
        // Once any own file exists, "own" plays it.
        assertEquals(own.getAbsolutePath(), Adhan.sourceOf(app, "own"));
        // An installed voice is looked up at packs/adhan-<voice>/adhan.ogg under the app's files
        // directory.
        File pack = new File(app.getFilesDir(), "packs/adhan-hadi/adhan.ogg");
        pack.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pack)) {
            out.write(new byte[100]);
        }
        assertEquals(pack.getAbsolutePath(), Adhan.sourceOf(app, "hadi"));
    }

    // --- the adhan screen ----------------------------------------------------------------------

    @Test
    public void adhanScreenShowsThePrayerAndItsStopButtonEndsTheAdhan() {
        // adhanSource is the label the screen shows for the voice.
        prefs().edit().putString("adhanSource", "المسجد الحرام").putString("adhanBg", "marble").apply();
        // Preview starts the shared player, so the screen's stop button has something to stop.
        Adhan.preview(app, "haram");
        ActivityController<AdhanActivity> screen = Robolectric.buildActivity(AdhanActivity.class,
                new Intent(app, AdhanActivity.class).putExtra("name", "العصر").putExtra("time", "15:30")).setup();
        View root = screen.get().getWindow().getDecorView();
        assertNotNull(find(root, "العصر"));
        assertNotNull(find(root, "15:30"));
        // The heading is the adhan_now string formatted with the prayer name from the extras.
        assertNotNull(find(root, app.getString(R.string.adhan_now, "العصر")));
        assertNotNull(find(root, app.getString(R.string.adhan_source, "المسجد الحرام")));

        // The stop control is found by its text; any TextView subclass, such as a Button, matches.
        find(root, app.getString(R.string.adhan_stop)).performClick();
        assertFalse(Adhan.isPlaying());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void threeVolumeDownPressesWithinTheWindowStopTheAdhan() {
        Adhan.preview(app, "haram");
        AdhanActivity screen = Robolectric.buildActivity(AdhanActivity.class, new Intent(app, AdhanActivity.class)).setup().get();
        // Event times are on the uptime clock, the same clock KeyEvent times use.
        long t = SystemClock.uptimeMillis();
        assertFalse(press(screen, t));
        assertFalse(press(screen, t + 1000));
        // Presses at t, t+1000 and t+1600 span 1600 ms, which is too wide, so nothing stops.
        assertFalse("first and third 1600 ms apart", press(screen, t + 1600));
        assertTrue(Adhan.isPlaying());
        // The last three presses, at t+1000, t+1600 and t+2500, span 1500 ms, so this one stops
        // the adhan and returns true.
        assertTrue(press(screen, t + 2500));
        assertFalse(Adhan.isPlaying());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adhanScreenClosesAfterPlaybackEnds() {
        Adhan.preview(app, "haram");
        AdhanActivity screen = Robolectric.buildActivity(AdhanActivity.class, new Intent(app, AdhanActivity.class)).setup().get();
        // One second into the two-second recording the screen is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());
        // Well after playback has ended the screen has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(screen.isFinishing());
    }

    private static boolean press(AdhanActivity screen, long at) {
        // Down time and event time are both at, with repeat count 0, so each press is a fresh one.
        return screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(at, at, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text exactly;
     * returns null if none matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView t && text.equals(t.getText().toString())) return t;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // --- the page's adhan calls ----------------------------------------------------------------

    @Test
    public void testAdhanFiresThroughTheAlarmAndStartsTheService() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The adhan flag is cached as off, yet the test call still starts the service with sound.
        cache(new JSONArray().put(prayer("maghrib", "المغرب", "18:00", now + 3_600_000L)), false);
        String id = AppHost.call(activity, "HomeWidget", "testAdhan", new JSONObject().put("delayMs", 5000));
        assertTrue(AppHost.answer(activity, id).getBoolean("success"));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Finds the alarm whose intent action is ADHAN_TEST among all scheduled alarms, keeping
        // the last match.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if ("com.belnoria.app.ADHAN_TEST".equals(shadowOf(a.operation).getSavedIntent().getAction())) alarm = a;
        }
        assertNotNull(alarm);
        alarms().fireAlarm(alarm);
        // Firing sends the PendingIntent; idling lets its receiver run and start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        // Drains the started-service queue and keeps the last intent, the one the alarm caused.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started = i;
        // The test adhan names the next cached prayer, maghrib.
        assertEquals("المغرب", started.getStringExtra("name"));
        assertTrue(started.getBooleanExtra("sound", false));
    }

    @Test
    public void previewPlaysTheChosenVoice() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Stopping first makes isPlaying reflect only what the preview starts.
        Adhan.stop(app);
        String id = AppHost.call(activity, "HomeWidget", "previewAdhan", new JSONObject().put("voice", "haram"));
        assertTrue(AppHost.answer(activity, id).getBoolean("success"));
        assertTrue(Adhan.isPlaying());
    }

    @Test
    public void ownVoiceIsSavedPlayedAndRemoved() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        String wav = Base64.encodeToString(new byte[200], Base64.NO_WRAP);
        String id = AppHost.call(activity, "HomeWidget", "saveOwnVoice", new JSONObject().put("kind", "adhan").put("base64", wav));
        assertTrue(AppHost.answer(activity, id).getBoolean("success"));
        File own = Adhan.ownFile(app, "adhan");
        // The decoded bytes are saved as they are: 200 in, 200 on disk.
        assertEquals(200, own.length());

        prefs().edit().putString("adhanVoice", "own").apply();
        // With adhanVoice set to "own", play takes the saved recording as its source.
        Adhan.play(app, null);
        assertTrue(Adhan.isPlaying());
        Adhan.stop(app);

        id = AppHost.call(activity, "HomeWidget", "removeOwnVoice", new JSONObject().put("kind", "adhan"));
        assertTrue(AppHost.answer(activity, id).getBoolean("success"));
        assertFalse(own.exists());
    }

    @Test
    public void ownVoiceRejectsAnUnknownKindBadDataAndAnEmptyRecording() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        String wav = Base64.encodeToString(new byte[200], Base64.NO_WRAP);
        // "../x" is not a kind the call accepts.
        assertEquals("invalid", error(activity, "saveOwnVoice", new JSONObject().put("kind", "../x").put("base64", wav)));
        // A lone "A" is not valid base64, so the data is rejected as invalid.
        assertEquals("invalid", error(activity, "saveOwnVoice", new JSONObject().put("kind", "adhan").put("base64", "A")));
        // A 44-byte recording is refused as empty, while the 200-byte one above was accepted.
        assertEquals("empty", error(activity, "saveOwnVoice",
                new JSONObject().put("kind", "salawat").put("base64", Base64.encodeToString(new byte[44], Base64.NO_WRAP))));
        // A rejected save writes no file.
        assertFalse(Adhan.ownFile(app, "salawat").exists());
        // removeOwnVoice accepts recording kinds such as adhan and salawat, not voice names like
        // "own".
        assertEquals("invalid", error(activity, "removeOwnVoice", new JSONObject().put("kind", "own")));
    }

    /**
     * Asserts that the call failed and returns its error message for comparison.
     */
    private static String error(MainActivity activity, String method, JSONObject options) throws JSONException {
        JSONObject answer = AppHost.answer(activity, AppHost.call(activity, "HomeWidget", method, options));
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void pinAsksTheLauncherForTheWidget() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Pinning is offered only when the launcher reports that it supports pinned widgets.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        JSONObject answer = AppHost.answer(activity, AppHost.call(activity, "HomeWidget", "pin", new JSONObject()));
        assertTrue(answer.getJSONObject("data").getBoolean("offered"));
    }

    // --- the dhikr reminder --------------------------------------------------------------------

    @Test
    public void dhikrAlarmPostsTheSilentReminderPlaysTheOwnSalawatAndRearms() throws Exception {
        try (FileOutputStream out = new FileOutputStream(Adhan.ownFile(app, "salawat"))) {
            out.write(new byte[100]);
        }
        // An interval of "m15" and salawatOwn true make the reminder play the own salawat file.
        prefs().edit().putBoolean("dhikr", true).putString("dhikrEvery", "m15").putBoolean("salawatOwn", true).apply();
        ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        // Captures the shadow of each player created, so played[0] holds the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        Dhikr.arm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm lands on the next 15-minute boundary after now; with now at 1_000_000 it would
        // be (1 + 1) × 900_000 = 1_800_000.
        assertEquals((now / 900_000L + 1) * 900_000L, alarm.triggerAtTime);

        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = notice(7304);
        assertEquals("dhikr_silent_v1", reminder.getChannelId());
        // The reminder's channel has no sound; the salawat is played through the player instead.
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("dhikr_silent_v1").getSound());
        assertTrue(title(reminder).contains("\u0627\u0644\u0646\u0628\u064a"));
        // The player's data source is the own salawat file's path.
        assertEquals(DataSource.toDataSource(Adhan.ownFile(app, "salawat").getAbsolutePath()), played[0].getDataSource());
        // After firing, the reminder sets its next alarm.
        assertNotNull("re-armed", alarms().getNextScheduledAlarm());
    }

    @Test
    public void dhikrGridKnowsItsCodesAndOffSetsNoAlarm() {
        // "off" maps to 0, "two" maps to two hours, and an unknown code falls back to one hour.
        assertEquals(0, Dhikr.everyMs("off"));
        assertEquals(2 * 3_600_000L, Dhikr.everyMs("two"));
        assertEquals(3_600_000L, Dhikr.everyMs("unknown"));
        prefs().edit().putBoolean("dhikr", true).putString("dhikrEvery", "off").apply();
        Dhikr.arm(app);
        // With a zero interval, arm schedules no alarm.
        assertNull(alarms().getNextScheduledAlarm());
    }
}
