/*
 * Drives the Gemini plugin through the app's bridge as the page would, with GeminiServer answering
 * at an endpoint handed over in a system property. The network's validation and the microphone are
 * shadows, so each test can go offline or feed chosen frames. Calls go through AppHost.call and
 * are awaited with AppHost.answer; a rejection's message is the short code under test. setUp
 * installs the keystore, starts the server and sets the endpoint property before the activity is
 * launched, and tearDown undoes the static state. The tests cover the stored key, the model list,
 * notes, feedback, the failure codes and live review of spoken segments.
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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.IntPredicate;

import gemini.GeminiServer;
import keystore.AndroidKeyStoreStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The Gemini key, models, notes, feedback and live review, against a stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GeminiTest {

    /**
     * The key the server is built with; a different key is refused by it and reaches the page as
     * auth.
     */
    private static final String KEY = "AIzaStandInKey0123456789abcdef";

    private Application app;
    private GeminiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        server = new GeminiServer(KEY);
        // Points the plugin at the local server; tearDown clears the property so a later test does
        // not inherit it.
        System.setProperty("sunan.gemini.endpoint", server.endpoint());
        // Marks the network validated before launch, so calls start online.
        online(true);
        controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The shadow's audio source is static, so it is cleared or the next test would read this
        // test's frames.
        ShadowAudioRecord.clearSource();
        System.clearProperty("sunan.gemini.endpoint");
        server.close();
    }

    /**
     * Replaces the active network's capabilities; without NET_CAPABILITY_VALIDATED the plugin
     * reports online as false and refuses calls with offline.
     */
    private void online(boolean validated) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Sends one Gemini call and waits, for at most ten seconds, until its answer is evaluated in
     * the page.
     */
    private JSONObject call(String method, JSONObject options) throws JSONException {
        return AppHost.answer(activity, AppHost.call(activity, "Gemini", method, options));
    }

    /**
     * Asserts that the answer failed and returns its error message, which the plugin fills with a
     * short code such as nokey or quota.
     */
    private static String rejection(JSONObject answer) throws JSONException {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private void saveKey(String key) throws JSONException {
        assertTrue(call("saveKey", new JSONObject().put("key", key)).getBoolean("success"));
    }

    // --- the key -------------------------------------------------------------------------------

    @Test
    public void keyIsKeptEncryptedReportedAndCleared() throws Exception {
        // The key is sent with a space on each side, so it must be trimmed before it is checked
        // and stored.
        JSONObject status = call("saveKey", new JSONObject().put("key", " " + KEY + " ")).getJSONObject("data");
        assertTrue(status.getBoolean("hasKey"));
        assertTrue(status.getBoolean("online"));
        // The stored preference must not hold the plain key, only its encrypted form.
        String stored = app.getSharedPreferences("sunan_secure", Context.MODE_PRIVATE).getString("gemini", "");
        assertFalse(stored.contains(KEY));
        // The 12-byte IV, the ciphertext and the 16-byte tag.
        assertEquals(12 + KEY.length() + 16, Base64.decode(stored, Base64.NO_WRAP).length);

        // After clearKey, status reports no key and a call that needs one fails with nokey.
        assertFalse(call("clearKey", new JSONObject()).getJSONObject("data").getBoolean("hasKey"));
        assertEquals("nokey", rejection(call("models", new JSONObject())));
    }

    @Test
    public void aShortOrSpacedKeyIsRejectedAndOfflineCallsToo() throws Exception {
        // One key is too short and one has a space inside; both fail with invalid, and status then
        // still shows no key.
        assertEquals("invalid", rejection(call("saveKey", new JSONObject().put("key", "AIza-short"))));
        assertEquals("invalid", rejection(call("saveKey", new JSONObject().put("key", "AIzaStandIn Key0123456789"))));
        assertFalse(call("status", new JSONObject()).getJSONObject("data").getBoolean("hasKey"));
        assertEquals("nokey", rejection(call("notes", new JSONObject())));
        saveKey(KEY);
        // Once the network is not validated, status reports offline and feedback is refused with
        // offline even though a key is saved.
        online(false);
        assertFalse(call("status", new JSONObject()).getJSONObject("data").getBoolean("online"));
        assertEquals("offline", rejection(call("feedback", new JSONObject().put("wav", "UklGRg=="))));
    }

    // --- models, notes, feedback ---------------------------------------------------------------

    @Test
    public void modelsListsTheGeminiModelsThatGenerate() throws Exception {
        saveKey(KEY);
        JSONArray models = call("models", new JSONObject()).getJSONObject("data").getJSONArray("models");
        // The arrays are compared as strings, so the order of the list is part of the check.
        assertEquals(new JSONArray().put("gemini-2.5-flash").put("gemini-2.5-pro").toString(), models.toString());
    }

    @Test
    public void notesCompareTheExpectedAndHeardTexts() throws Exception {
        saveKey(KEY);
        // The expected text starts with the reference 1:2; the heard text drops one word, and the
        // single note must name that word and ayah 2.
        JSONObject answer = call("notes", new JSONObject().put("expected", "1:2 الحمد لله رب العالمين")
                .put("heard", "الحمد لله العالمين"));
        // The answer's data holds the model's reply as a JSON string under json, which is parsed
        // here.
        JSONArray notes = new JSONObject(answer.getJSONObject("data").getString("json")).getJSONArray("notes");
        assertEquals(1, notes.length());
        assertEquals(2, notes.getJSONObject(0).getInt("ayah"));
        assertEquals("رب", notes.getJSONObject(0).getString("word"));
    }

    @Test
    public void feedbackSendsTheRecording() throws Exception {
        saveKey(KEY);
        // A 44-byte header left as zeros, then 32,000 bytes: 16,000 little-endian 16-bit samples,
        // one second at 16 kHz, as a square wave of ±6000 with a 40-sample period, which is 400
        // Hz.
        byte[] wav = new byte[44 + 32000];
        ByteBuffer pcm = ByteBuffer.wrap(wav, 44, 32000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) pcm.putShort((short) (i % 40 < 20 ? 6000 : -6000));
        JSONObject answer = call("feedback", new JSONObject().put("wav", Base64.encodeToString(wav, Base64.NO_WRAP)));
        assertFalse(new JSONObject(answer.getJSONObject("data").getString("json")).getBoolean("outOfScope"));
        // A feedback call with no wav fails with empty.
        assertEquals("empty", rejection(call("feedback", new JSONObject())));
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        saveKey(KEY);
        JSONObject notes = new JSONObject().put("expected", "1 قل").put("heard", "قل");
        // failNext makes the server fail its next request with that status: 429 reaches the page
        // as quota, 503 as busy and 500 as error.
        server.failNext(429);
        assertEquals("quota", rejection(call("notes", notes)));
        server.failNext(503);
        assertEquals("busy", rejection(call("feedback", new JSONObject().put("wav", "UklGRg=="))));
        // An unknown model name, with no failure queued, fails with model.
        assertEquals("model", rejection(call("notes", new JSONObject(notes.toString()).put("model", "gemini-0-none"))));
        server.failNext(500);
        assertEquals("error", rejection(call("models", new JSONObject())));
        // Another key is accepted when saved, but the server refuses it, and both notes and models
        // then fail with auth.
        saveKey("AIzaSomeoneElsesKey0123456789");
        assertEquals("auth", rejection(call("notes", notes)));
        assertEquals("auth", rejection(call("models", new JSONObject())));
    }

    // --- live review ---------------------------------------------------------------------------

    /** A microphone whose 20 ms frames are loud where voiced says so, else quiet. */
    private static void microphone(IntPredicate voiced) {
        // A one-element array, so the anonymous source can count reads: each read fills one frame,
        // and its number is tested by voiced.
        int[] frame = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                boolean loud = voiced.test(frame[0]++);
                // Loud frames are a ±5000 square wave with a 20-sample period; quiet frames hold a
                // flat 20.
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (loud ? (i % 20 < 10 ? 5000 : -5000) : 20);
                return size;
            }
        });
    }

    private String startLive(String expected) throws JSONException {
        // Recording needs the permission before start, and the final listener is added before
        // start, so the session's first text can be awaited.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        saveKey(KEY);
        String heard = AppHost.call(activity, "Gemini", "addListener", new JSONObject().put("eventName", "final"));
        assertTrue(call("start", new JSONObject().put("expected", expected)).getBoolean("success"));
        return heard;
    }

    @Test
    public void liveReviewSendsEachSpokenSegmentAndStops() throws Exception {
        // Each 3 s: a second of speech, then two of quiet.
        microphone(frame -> frame % 150 < 50);
        // Added before the session starts, so the stopped event sent after stop can be read with
        // latest.
        String state = AppHost.call(activity, "Gemini", "addListener", new JSONObject().put("eventName", "state"));
        String heard = startLive("قل هو الله أحد");
        assertEquals("قل هو الله أحد", AppHost.answer(activity, heard).getJSONObject("data").getString("text"));
        // expect sets the text for later segments while the session runs; finals already queued
        // may carry the old text, so the loop skips until the new one arrives.
        call("expect", new JSONObject().put("expected", "الله الصمد"));
        JSONObject next;
        do next = AppHost.answer(activity, heard).getJSONObject("data"); while (!next.getString("text").equals("الله الصمد"));

        assertTrue(call("stop", new JSONObject()).getBoolean("success"));
        // latest drops earlier state events, and the newest must be stopped.
        assertEquals("stopped", AppHost.latest(activity, state).getJSONObject("data").getString("state"));

        // The segment carries a 44-byte WAV header for 16 kHz mono 16-bit PCM.
        ByteBuffer wav = ByteBuffer.wrap(server.lastAudio()).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 4 to 7 hold the RIFF size, the total length minus 8; byte 24 the sample rate,
        // 16,000; byte 28 the byte rate, 16,000 samples × 1 channel × 2 bytes = 32,000; byte 40
        // the data size, the total length minus 44.
        assertEquals("RIFF", new String(server.lastAudio(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(server.lastAudio().length - 8, wav.getInt(4));
        assertEquals(16000, wav.getInt(24));
        assertEquals(32000, wav.getInt(28));
        assertEquals(server.lastAudio().length - 44, wav.getInt(40));

        // A new session listens for its own text, not the one the last session was told to expect.
        heard = startLive("قل أعوذ برب الفلق");
        assertEquals("قل أعوذ برب الفلق", AppHost.answer(activity, heard).getJSONObject("data").getString("text"));
        call("stop", new JSONObject());
    }

    @Test
    public void aServerErrorEndsTheSessionAndTheBackgroundStopsIt() throws Exception {
        microphone(frame -> frame % 150 < 50);
        String state = AppHost.call(activity, "Gemini", "addListener", new JSONObject().put("eventName", "state"));
        // The first request after start fails with 503; the loop skips earlier states until error
        // arrives, which must carry busy.
        server.failNext(503);
        startLive("قل هو الله أحد");
        JSONObject error;
        do error = AppHost.answer(activity, state).getJSONObject("data"); while (!"error".equals(error.getString("state")));
        assertEquals("busy", error.getString("error"));

        // A session stopped while its request is out: that request's failure, coming back after a
        // new start, leaves the new session listening.
        server.holdNext(3000);
        // The next answer is held for 3 s and then fails with 503, so the failure comes back only
        // after the stop at 300 ms and the restart.
        server.failNext(503);
        String heard = startLive("قل هو الله أحد");
        Thread.sleep(300);
        call("stop", new JSONObject());
        // The restart reuses the saved key and the same final listener, which must get the new
        // session's text x and no error.
        call("start", new JSONObject().put("expected", "x"));
        assertEquals("x", AppHost.answer(activity, heard).getJSONObject("data").getString("text"));
        // Pausing the activity ends the session: its last state is stopped, with background as the
        // error.
        controller.pause();
        JSONObject stopped = AppHost.latest(activity, state).getJSONObject("data");
        assertEquals("stopped", stopped.getString("state"));
        assertEquals("background", stopped.getString("error"));
    }

    @Test
    public void tooLittleSpeechIsDroppedAndALongSegmentIsCut() throws Exception {
        // 300 ms of sound between pauses is noise.
        microphone(frame -> frame % 100 < 15);
        // With 20 ms frames, 15 loud frames in each 100 are 300 ms of sound in every 2 s; stopping
        // after 300 ms must leave the server with no generate request.
        startLive("قل");
        Thread.sleep(300);
        call("stop", new JSONObject());
        assertEquals(0, server.generated());

        // Unbroken speech is cut at 12 s: 384,000 bytes of PCM.
        microphone(frame -> true);
        String heard = startLive("قل");
        // Unbroken sound gives no pause, so this final only comes once the session has cut the
        // segment and sent it.
        AppHost.answer(activity, heard);
        call("stop", new JSONObject());
        // 12 s × 16,000 samples × 2 bytes is 384,000 bytes of PCM, plus the 44-byte header.
        assertEquals(44 + 384_000, server.lastAudio().length);
    }
}
