/*
 * Drives several plugins of MainActivity under Robolectric: speech recitation, daily traces,
 * sharing a recording, maps, the compass, the sign-in browser tab, Google sign-in and the log.
 * setUp launches the activity before each test. Tests send plugin methods through AppHost and read
 * back their answers or listener events. Robolectric shadows stand in for the Android side:
 * installed services and activities, permissions, sensors, the speech recognizer and the log.
 * Listener ids from listen are registered before their events are triggered and read afterwards.
 */
package com.belnoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.SensorEventBuilder;

import signin.GoogleSignInService;

/** Recite, Traces, Studio, Map, Compass, AuthTab, GoogleSignIn, ErrorLog. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * The application context, used for system services, files and shadow setup.
     */
    private Application app;
    /**
     * Kept beside the activity so a test can drive its lifecycle, as the background recite test
     * does with pause.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
    }

    /**
     * Sends one plugin method and waits for its answer in a single step.
     */
    private JSONObject call(String plugin, String method, JSONObject options) throws JSONException {
        return AppHost.answer(activity, AppHost.call(activity, plugin, method, options));
    }

    /**
     * Fails the test if the answer succeeded, putting the whole answer in the failure message.
     * Otherwise returns the error message, such as invalid or denied.
     */
    private static String rejection(JSONObject answer) throws JSONException {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Registers a listener for one event and returns the id through which later events are read
     * with AppHost.answer or AppHost.latest. It does not wait for any answer itself.
     */
    private String listen(String plugin, String event) throws JSONException {
        return AppHost.call(activity, plugin, "addListener", new JSONObject().put("eventName", event));
    }

    /**
     * Builds a resolve entry for a service, for queries such as the recognition or custom-tabs
     * service. The activity helper below builds the same kind of entry for an activity.
     */
    private static ResolveInfo service(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = pkg;
        info.serviceInfo.name = name;
        return info;
    }

    private static ResolveInfo activity(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        return info;
    }

    // --- Recite --------------------------------------------------------------------------------

    private void installRecognizer() {
        // Registers a recognition service so that the recognizer reports itself available.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.speech.RecognitionService"),
                service("com.example.speech", "com.example.speech.Recognizer"));
    }

    /** The microphone request that the plugin thread makes. */
    private ShadowActivity.PermissionsRequest permissionAsked() {
        // Polls for up to five seconds. Each pass idles the main looper so that work queued there
        // runs before the request is checked.
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.yield()) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) return asked;
        }
        throw new AssertionError("the microphone was not asked for");
    }

    /**
     * One recognition result with a confidence of 0.8, which the final event must carry back as
     * 0.8.
     */
    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.8f});
        return results;
    }

    @Test
    public void reciteAsksForTheMicrophoneThenListensTurnAfterTurnUntilStopped() throws Exception {
        installRecognizer();
        // Before start, the recognizer is found but the microphone is not yet granted.
        JSONObject available = call("Recite", "available", new JSONObject()).getJSONObject("data");
        assertTrue(available.getBoolean("available"));
        assertFalse(available.getBoolean("granted"));
        String state = listen("Recite", "state");
        String partial = listen("Recite", "partial");
        String done = listen("Recite", "final");

        // start does not answer until the permission result below arrives, so its id is read only
        // after onRequestPermissionsResult.
        String start = AppHost.call(activity, "Recite", "start", new JSONObject());
        ShadowActivity.PermissionsRequest asked = permissionAsked();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.answer(activity, start).getBoolean("success"));

        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("ar-SA", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // While listening, the notification stream is muted. stop must unmute it and must leave
        // the music stream unmuted.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("listening", AppHost.answer(activity, state).getJSONObject("data").getString("state"));
        recognizer.triggerOnPartialResults(heard("بسم الله"));
        assertEquals("بسم الله", AppHost.answer(activity, partial).getJSONObject("data").getString("text"));
        recognizer.triggerOnResults(heard("بسم الله الرحمن الرحيم"));
        JSONObject heardFinal = AppHost.answer(activity, done).getJSONObject("data");
        assertEquals("بسم الله الرحمن الرحيم", heardFinal.getString("text"));
        assertEquals(0.8, heardFinal.getDouble("confidence"), 0.001);

        // Silence is a reprompt, and listening goes on.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("reprompt", AppHost.answer(activity, state).getJSONObject("data").getString("state"));

        assertTrue(call("Recite", "stop", new JSONObject()).getBoolean("success"));
        // After stop, the state listener's latest event is stopped.
        assertEquals("stopped", AppHost.latest(activity, state).getJSONObject("data").getString("state"));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void reciteIsDeniedWithoutTheMicrophoneAndStopsInTheBackground() throws Exception {
        installRecognizer();
        String start = AppHost.call(activity, "Recite", "start", new JSONObject());
        ShadowActivity.PermissionsRequest asked = permissionAsked();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied permission rejects the pending start with denied.
        assertEquals("denied", rejection(AppHost.answer(activity, start)));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String state = listen("Recite", "state");
        assertTrue(call("Recite", "start", new JSONObject()).getBoolean("success"));
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing the activity while listening stops recitation, reports background as the error,
        // and leaves the system stream unmuted.
        controller.pause();
        JSONObject stopped = AppHost.latest(activity, state).getJSONObject("data");
        assertEquals("stopped", stopped.getString("state"));
        assertEquals("background", stopped.getString("error"));
        assertFalse(app.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void reciteRebuildsTheRecognizerAfterRepeatedFailures() throws Exception {
        installRecognizer();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String state = listen("Recite", "state");
        call("Recite", "start", new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Seven audio errors in a row, each followed by 400 ms of main-looper time so any retry
        // delay can pass. The sequence ends in an error state with listen as the error, and by
        // then a different recognizer than the first is in use.
        for (int i = 0; i < 7; i++) {
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_AUDIO);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        }
        JSONObject error = AppHost.latest(activity, state).getJSONObject("data");
        assertEquals("error", error.getString("state"));
        assertEquals("listen", error.getString("error"));
        assertTrue(first != ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void reciteWarmBindsTheRecognitionServiceAndOpensTheAppSettings() throws Exception {
        installRecognizer();
        call("Recite", "warm", new JSONObject());
        // warm binds exactly one service connection, and cool unbinds one.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        call("Recite", "cool", new JSONObject());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        call("Recite", "openAppSettings", new JSONObject());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on the app's own package.
        assertEquals("package:com.belnoria.app", settings.getDataString());
    }

    // --- Traces --------------------------------------------------------------------------------

    @Test
    public void tracesMarkUnmarkCountAndList() throws Exception {
        // The marks are one item on the first day and two kinds on the second day, with the
        // morning item marked twice. The third day gets one item that is then unmarked.
        put("2026-12-15", "wird", "juz-1", true);
        put("2026-12-16", "wird", "juz-2", true);
        put("2026-12-16", "adhkar", "morning", true);
        put("2026-12-16", "adhkar", "morning", true);
        put("2026-12-17", "wird", "juz-3", true);
        put("2026-12-17", "wird", "juz-3", false);

        // Only the two days with marks remain, newest first. The second day counts 2 because the
        // repeated mark counts once, and the third day's unmark leaves no entry.
        JSONArray days = call("Traces", "days", new JSONObject()).getJSONObject("data").getJSONArray("days");
        assertEquals(2, days.length());
        assertEquals("2026-12-16", days.getJSONObject(0).getString("day"));
        assertEquals(2, days.getJSONObject(0).getInt("count"));
        // A limit of 0 still yields one day.
        assertEquals(1, call("Traces", "days", new JSONObject().put("limit", 0)).getJSONObject("data").getJSONArray("days").length());

        // The range over the second and third days returns only the second day's two rows.
        JSONArray rows = call("Traces", "range", new JSONObject().put("from", "2026-12-16").put("to", "2026-12-17"))
                .getJSONObject("data").getJSONArray("rows");
        assertEquals(2, rows.length());
        assertEquals("2026-12-16", rows.getJSONObject(0).getString("day"));
    }

    @Test
    public void tracesRejectABadDayOrWord() throws Exception {
        // Three inputs are each rejected as invalid: a day not in year-month-day order, a kind
        // with capitals and punctuation, and a partial date as the range start.
        assertEquals("invalid", rejection(call("Traces", "put",
                new JSONObject().put("day", "16-12-2026").put("kind", "wird").put("item", "x"))));
        assertEquals("invalid", rejection(call("Traces", "put",
                new JSONObject().put("day", "2026-12-16").put("kind", "Wird'; DROP").put("item", "x"))));
        assertEquals("invalid", rejection(call("Traces", "range", new JSONObject().put("from", "2026-12").put("to", "2026-12-17"))));
    }

    private void put(String day, String kind, String item, boolean done) throws JSONException {
        assertTrue(call("Traces", "put", new JSONObject().put("day", day).put("kind", kind).put("item", item)
                .put("done", done)).getBoolean("success"));
    }

    // --- Studio --------------------------------------------------------------------------------

    @Test
    public void shareWavWritesTheRecordingAndOpensTheShareSheet() throws Exception {
        // One hundred zero bytes. They are written as recitation.wav in the cache directory and
        // shared through a chooser that wraps a send intent with a file-provider content URI.
        String wav = Base64.encodeToString(new byte[100], Base64.NO_WRAP);
        assertTrue(call("Studio", "shareWav", new JSONObject().put("base64", wav)).getBoolean("success"));
        assertEquals(100, new File(app.getCacheDir(), "recitation.wav").length());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.belnoria.app.fileprovider/cache/recitation.wav", uri.toString());

        // Forty-four bytes, the size of a bare canonical WAV header, are rejected as empty, and so
        // is a missing base64 option.
        assertEquals("empty", rejection(call("Studio", "shareWav",
                new JSONObject().put("base64", Base64.encodeToString(new byte[44], Base64.NO_WRAP)))));
        assertEquals("empty", rejection(call("Studio", "shareWav", new JSONObject())));
    }

    // --- Map -----------------------------------------------------------------------------------

    @Test
    public void mapOpensAGeoUrlInTheMapsApp() throws Exception {
        // With activity checking on, an intent with no handler is not started, so before a maps
        // app is registered the plugin answers no-maps.
        shadowOf(app).checkActivities(true);
        assertEquals("no-maps", rejection(call("Map", "open", new JSONObject().put("url", "geo:21.42,39.82"))));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:21.42,39.82")), activity("com.example.maps", "com.example.maps.Map"));
        assertTrue(call("Map", "open", new JSONObject().put("url", "geo:21.42,39.82")).getBoolean("success"));
        assertEquals("geo:21.42,39.82", shadowOf(app).getNextStartedActivity().getDataString());
        // A non-geo URL is rejected with url.
        assertEquals("url", rejection(call("Map", "open", new JSONObject().put("url", "https://maps.example"))));
    }

    // --- Compass -------------------------------------------------------------------------------

    @Test
    public void compassSendsSmoothedHeadingsAndDropsJumps() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // No rotation-vector sensor exists yet, so start reports the compass unavailable.
        assertFalse(call("Compass", "start", new JSONObject()).getJSONObject("data").getBoolean("available"));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        String heading = listen("Compass", "heading");
        assertTrue(call("Compass", "start", new JSONObject()).getJSONObject("data").getBoolean("available"));

        // The first reading is sent as is. A 10-degree turn then moves the heading by only about
        // 1.5 degrees, so readings are smoothed.
        double first = turn(sensors, rotation, heading, 90);
        double second = turn(sensors, rotation, heading, 100);
        assertEquals(1.5, Math.abs(second - first), 0.05);
        // A reading about 70 degrees from the smoothed heading is dropped rather than smoothed in.
        shadowOf(sensors).sendSensorEventToListeners(event(rotation, 160));
        shadowOf(Looper.getMainLooper()).idle();
        call("Compass", "reset", new JSONObject());
        // A jump was dropped; after a reset the next reading is taken as it is.
        assertEquals(first, turn(sensors, rotation, heading, 90), 0.05);
        // Far readings in a row are a real turn: the third is taken as it is.
        shadowOf(sensors).sendSensorEventToListeners(event(rotation, 200));
        shadowOf(sensors).sendSensorEventToListeners(event(rotation, 200));
        // The two readings at 200 are held back. The third comes out 110 degrees from the first
        // heading, which is 200 minus 90.
        assertEquals(110, Math.abs(turn(sensors, rotation, heading, 200) - first), 0.05);
        call("Compass", "stop", new JSONObject());
        // stop unregisters the sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * Sends one reading and returns the heading from the listener's latest event.
     */
    private double turn(SensorManager sensors, Sensor rotation, String listener, double degrees) throws JSONException {
        shadowOf(sensors).sendSensorEventToListeners(event(rotation, degrees));
        return AppHost.latest(activity, listener).getJSONObject("data").getDouble("heading");
    }

    /** A rotation-vector reading for the phone lying flat, turned by degrees about the vertical. */
    private static android.hardware.SensorEvent event(Sensor rotation, double degrees) {
        // A unit quaternion about the vertical axis: x and y are zero, z is the sine of half the
        // angle and w is its cosine. At 90 degrees both z and w are about 0.707.
        double half = Math.toRadians(degrees) / 2;
        return SensorEventBuilder.newBuilder().setSensor(rotation).setTimestamp(System.nanoTime())
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build();
    }

    // --- AuthTab -------------------------------------------------------------------------------

    @Test
    public void authTabOpensHttpsInTheDefaultCustomTabsBrowser() throws Exception {
        Intent customTabs = new Intent("android.support.customtabs.action.CustomTabsService");
        // Two custom-tabs browsers are installed, but only org.example.browser handles https
        // views. That makes it the default browser the tab must target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(customTabs, service("com.android.chrome", "a.Tabs"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(customTabs, service("org.example.browser", "b.Tabs"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost")), activity("org.example.browser", "b.Browser"));

        assertTrue(call("AuthTab", "open", new JSONObject().put("url", "https://accounts.example/login")).getBoolean("success"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://accounts.example/login", tab.getDataString());
        assertEquals("org.example.browser", tab.getPackage());
        // The intent carries the custom-tabs session extra.
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        // A plain http URL is rejected.
        assertEquals("an https address is needed", rejection(call("AuthTab", "open", new JSONObject().put("url", "http://a.example"))));
    }

    // --- GoogleSignIn --------------------------------------------------------------------------

    @Test
    public void signInSheetResolvesTheIdTokenOrOkFalse() throws Exception {
        // A phone whose Credential Manager reaches Google's sign-in service through the metadata of a
        // service in the app's package, as before Android 14, rather than through the system service.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // A service in the app's own package whose metadata names GoogleSignInService as the
        // credential provider.
        ServiceInfo holder = new ServiceInfo();
        holder.packageName = app.getPackageName();
        holder.name = "signin.GoogleSignInService";
        holder.metaData = new Bundle();
        holder.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInService.class.getName());
        shadowOf(app.getPackageManager()).addOrUpdateService(holder);

        // GoogleSignInService's static fields set which account it returns and whether the sheet
        // is dismissed.
        GoogleSignInService.account = "reader@example.com";
        GoogleSignInService.dismiss = false;
        JSONObject signedIn = sheet();
        assertTrue(signedIn.getBoolean("ok"));
        // The id token must equal what GoogleSignInService.token builds from the app's web client
        // id and the account.
        assertEquals(GoogleSignInService.token(app.getString(R.string.google_web_client_id), "reader@example.com"),
                signedIn.getString("idToken"));

        GoogleSignInService.dismiss = true;
        // A dismissed sheet and a missing account both give the reason sheet; the missing account
        // also gives ok false.
        assertEquals("sheet", sheet().getString("reason"));
        GoogleSignInService.dismiss = false;
        GoogleSignInService.account = null;
        JSONObject none = sheet();
        assertFalse(none.getBoolean("ok"));
        assertEquals("sheet", none.getString("reason"));
    }

    private JSONObject sheet() throws JSONException {
        return call("GoogleSignIn", "sheet", new JSONObject()).getJSONObject("data");
    }

    // --- ErrorLog ------------------------------------------------------------------------------

    @Test
    public void errorLogWritesLinesAndAllowedTagsOnly() throws Exception {
        ShadowLog.clear();
        // A 600-character line is logged under SunanLog at info level, cut to 500 characters.
        call("ErrorLog", "line", new JSONObject().put("text", "x".repeat(600)));
        call("ErrorLog", "tagged", new JSONObject().put("tag", "UPDATE_CHECK").put("text", "v1.108"));
        // UPDATE_CHECK is an allowed tag and is logged with its text. OTHER is not allowed and
        // logs nothing.
        call("ErrorLog", "tagged", new JSONObject().put("tag", "OTHER").put("text", "hidden"));
        assertEquals(500, ShadowLog.getLogsForTag("SunanLog").get(0).msg.length());
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("SunanLog").get(0).type);
        assertEquals("v1.108", ShadowLog.getLogsForTag("UPDATE_CHECK").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("OTHER").isEmpty());
    }

    @Test
    public void errorLogRemovesTheOldLogFileAtLoad() throws Exception {
        // A leftover log file in the files directory is deleted when a new activity is launched.
        File legacy = new File(app.getFilesDir(), "sunan-error-log.txt");
        assertTrue(legacy.createNewFile());
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(legacy.exists());
    }
}
