/*
 * Exercises MediaControls and AdhkarVoice through the bridge, with PlaybackService run by hand:
 * deliver takes each service intent the app started and hands it to one ServiceController, as
 * Android would to a running service. ShadowMediaPlayer gives every source 3,000 ms of media and
 * records each player created, so tests can tell whether a player was reused or replaced, and the
 * speed shadow reads back the playback rate. The adhkar tests drive a shadowed TextToSpeech by
 * calling its init and utterance callbacks themselves, and press media buttons by starting the
 * service with its button action.
 */
package com.belnoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** MediaControls with PlaybackService, and AdhkarVoice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedMediaPlayerShadow.class)
public class MediaTest {

    /**
     * ShadowMediaPlayer keeps the data source it was given, so tests compare players against this
     * exact path.
     */
    private static final String URL = "/sdcard/recitation.mp3";

    private Application app;
    private MainActivity activity;
    private ServiceController<PlaybackService> service;
    /**
     * Every player shadow created during a test, in creation order; index 0 is the first player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each source reports a 3,000 ms duration and a 100 ms preparation delay, so a player
        // starts only once the looper has run past 100 ms; the tests idle for 200.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    private JSONObject call(String plugin, String method, JSONObject options) throws JSONException {
        return AppHost.answer(activity, AppHost.call(activity, plugin, method, options));
    }

    private String listen(String plugin, String event) throws JSONException {
        return AppHost.call(activity, plugin, "addListener", new JSONObject().put("eventName", event));
    }

    /** Hands each command the app sent to PlaybackService to one running instance, as Android does. */
    private void deliver() {
        // Takes the started intents one at a time, so commands reach the service in the order they
        // were sent.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!PlaybackService.class.getName().equals(sent.getComponent().getClassName())) continue;
            // The service is created on its first intent and kept, so later commands act on the
            // same instance and its player.
            if (service == null) service = Robolectric.buildService(PlaybackService.class, sent).create();
            // Every command is given no flags and start id 1.
            service.withIntent(sent).startCommand(0, 1);
        }
        // Then runs what the commands posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification playbackNotice() {
        // The notice under id 7301, or null once it has been cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7301);
    }

    // --- MediaControls and PlaybackService -----------------------------------------------------

    @Test
    public void playReportsTimeThenEndedAndTheButtonsComeBackAsActions() throws Exception {
        String time = listen("MediaControls", "time");
        String ended = listen("MediaControls", "ended");
        String action = listen("MediaControls", "action");
        // The rate 1.25 travels with play; nothing plays until deliver hands the command to the
        // service.
        assertTrue(call("MediaControls", "play", new JSONObject().put("url", URL).put("rate", 1.25)).getBoolean("success"));
        deliver();
        assertNotNull(playbackNotice());
        // 200 ms passes the 100 ms preparation delay, so the player has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(DataSource.toDataSource(URL), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The time event gives the duration in seconds: 3,000 ms of media is 3.0.
        assertEquals(3.0, AppHost.answer(activity, time).getJSONObject("data").getDouble("duration"), 0.001);

        assertTrue(call("MediaControls", "update", new JSONObject().put("title", "الفاتحة").put("artist", "القارئ")
                .put("playing", true).put("duration", 3)).getBoolean("success"));
        deliver();
        assertEquals("الفاتحة", playbackNotice().extras.getString(Notification.EXTRA_TITLE));

        // The notice's third action is sent, and the page receives it as the action next.
        playbackNotice().actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        assertEquals("next", AppHost.answer(activity, action).getJSONObject("data").getString("action"));

        // Four seconds pass the 3 s of media, so the player completes and ended is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(AppHost.answer(activity, ended).getBoolean("success"));
    }

    @Test
    public void pauseResumeRateAndClearActOnTheSamePlayer() throws Exception {
        call("MediaControls", "play", new JSONObject().put("url", URL));
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        call("MediaControls", "pause", new JSONObject());
        deliver();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        call("MediaControls", "setRate", new JSONObject().put("rate", 1.5));
        deliver();
        // A rate change while paused must not start playback again.
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        call("MediaControls", "resume", new JSONObject());
        deliver();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The rate set while paused holds after resume, and no second player was made.
        assertEquals(1.5f, ((SpeedMediaPlayerShadow) players.get(0)).speed(), 0.001f);
        assertEquals(1, players.size());
        call("MediaControls", "clear", new JSONObject());
        deliver();
        // clear releases the player, stops the service and removes the notice.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(playbackNotice());
    }

    @Test
    public void anEmptyUrlIsAnError() throws Exception {
        String error = listen("MediaControls", "error");
        // An empty URL is reported on the error listener, and no player is ever created.
        call("MediaControls", "play", new JSONObject().put("url", ""));
        deliver();
        assertTrue(AppHost.answer(activity, error).getBoolean("success"));
        assertTrue(players.isEmpty());
    }

    @Test
    public void resumeAfterAStopPreparesTheLastUrlAgainAtTheLastSpeed() throws Exception {
        call("MediaControls", "play", new JSONObject().put("url", URL));
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // setRate and clear are queued with no deliver between them, so one deliver hands both to
        // the service in order.
        call("MediaControls", "setRate", new JSONObject().put("rate", 1.5));
        call("MediaControls", "clear", new JSONObject());
        deliver();
        call("MediaControls", "resume", new JSONObject());
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // resume after clear makes a second player for the last URL and applies the rate 1.5 that
        // was set before the clear.
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(URL), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals(1.5f, ((SpeedMediaPlayerShadow) players.get(1)).speed(), 0.001f);
    }

    @Test
    public void aNewerPlayReplacesAPlayerStillPreparing() throws Exception {
        // Both plays are delivered together, so the second arrives while the first player is still
        // preparing; the first is released and only the second starts.
        call("MediaControls", "play", new JSONObject().put("url", URL));
        call("MediaControls", "play", new JSONObject().put("url", "/sdcard/other.mp3"));
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    // --- AdhkarVoice ---------------------------------------------------------------------------

    private ShadowTextToSpeech engineReady() {
        // Arabic is marked available and onInit is called with SUCCESS by hand, so the plugin sees
        // a ready engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static JSONObject session(String... kinds) throws JSONException {
        JSONArray steps = new JSONArray();
        // Text indices for up to four steps: steps 0 and 1 both use text 0, then texts 1 and 2;
        // every step lasts 1.5 s.
        int[] index = {0, 0, 1, 2};
        for (int i = 0; i < kinds.length; i++) steps.put(new JSONObject().put("kind", kinds[i]).put("index", index[i]).put("seconds", 1.5));
        return new JSONObject().put("title", "أذكار الصباح").put("steps", steps)
                .put("texts", new JSONArray().put("سبحان الله").put("الحمد لله").put("الله أكبر"));
    }

    private int lastStep(String listener) throws JSONException {
        // The step number of the newest step event, dropping the older ones.
        return AppHost.latest(activity, listener).getJSONObject("data").getInt("step");
    }

    @Test
    public void adhkarSpeakStepByStepAndEnd() throws Exception {
        ShadowTextToSpeech tts = engineReady();
        JSONObject check = call("AdhkarVoice", "check", new JSONObject()).getJSONObject("data");
        assertEquals("ok", check.getString("arabic"));

        String step = listen("AdhkarVoice", "step");
        String end = listen("AdhkarVoice", "end");
        assertTrue(call("AdhkarVoice", "start", session("read", "wait", "read", "read")).getBoolean("success"));
        // The engine finishes the first step, and the session waits out the silent one.
        assertEquals(1, lastStep(step));
        // Only the first read has been spoken; the next read waits for the engine to finish.
        assertEquals(List.of("سبحان الله"), tts.getSpokenTextList());

        // A done callback for step 0, arriving after the session moved on, must not speak again.
        tts.getUtteranceProgressListener().onDone("step-0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a late callback is ignored", 1, tts.getSpokenTextList().size());
        // Once step 1 is done, the remaining reads are spoken and end is sent.
        tts.getUtteranceProgressListener().onDone("step-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("سبحان الله", "الحمد لله", "الله أكبر"), tts.getSpokenTextList());
        assertTrue(AppHost.answer(activity, end).getBoolean("success"));
    }

    @Test
    public void mediaButtonsGoToTheAdhkarByCategoryBeforeThePage() throws Exception {
        ShadowTextToSpeech tts = engineReady();
        String step = listen("AdhkarVoice", "step");
        // A session of waits only; deliver shows its playback notice, so media buttons go to this
        // session.
        call("AdhkarVoice", "start", session("wait", "wait", "wait", "wait"));
        deliver();
        assertNotNull(playbackNotice());
        String action = listen("MediaControls", "action");

        // While the session runs, next and previous move its step and are not passed to the page.
        button("next");
        assertEquals(2, lastStep(step));
        button("previous");
        assertEquals(0, lastStep(step));
        // A step that ends just as a button moves the session takes it no further.
        tts.getUtteranceProgressListener().onDone("step-0");
        button("next");
        assertEquals(2, lastStep(step));
        // jump moves straight to the given step.
        call("AdhkarVoice", "jump", new JSONObject().put("step", 3));
        assertEquals(3, lastStep(step));
        call("AdhkarVoice", "pause", new JSONObject());
        // pause stops the engine, and the newest step event reports playing as false.
        assertTrue(tts.isStopped());
        assertFalse(AppHost.latest(activity, step).getJSONObject("data").getBoolean("playing"));

        call("AdhkarVoice", "stop", new JSONObject());
        deliver();
        // With the session over, a button goes to the page.
        button("next");
        assertEquals("next", AppHost.answer(activity, action).getJSONObject("data").getString("action"));
        // A jump with no session stops nothing and is answered.
        assertTrue(call("AdhkarVoice", "jump", new JSONObject().put("step", -1)).getBoolean("success"));
    }

    private void button(String name) {
        // Presses a media button by starting the service with ACTION_BUTTON and the button's name,
        // then delivers it.
        app.startService(new Intent(app, PlaybackService.class).setAction(PlaybackService.ACTION_BUTTON)
                .putExtra(PlaybackService.EXTRA_BUTTON, name));
        deliver();
    }

    @Test
    public void startBeforeTheEngineIsReadyIsRejectedWithItsStatus() throws Exception {
        // engineReady was not called, so the engine has not reported init and start is refused
        // with starting.
        JSONObject answer = call("AdhkarVoice", "start", session());
        assertFalse(answer.getBoolean("success"));
        assertEquals("starting", answer.getJSONObject("error").getString("message"));
        answer = call("AdhkarVoice", "installVoice", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        // installVoice is answered with success and opens the system's activity for installing
        // speech data.
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
