/*
 * Runs continuous Arabic speech recognition through the platform SpeechRecognizer and reports it
 * to the web layer as state, partial and final events. The plugin methods check their input and
 * then post work to the main-looper Handler. There, doBegin creates the recogniser and listen
 * starts each attempt. The RecognitionListener callbacks then either emit results or queue the
 * next attempt through scheduleListen. A one-second watchdog shares the spinning, spinSince and
 * lastHeardAt fields with those callbacks, so it can cancel stalled starts and send reprompts
 * after silence. During a session, notification and system streams are muted, and music is muted
 * around each start and end of listening; doStop, handleOnPause and the fatal errors restore them.
 */
package com.belnoria.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Arabic speech recognition for recitation, using the phone's own recogniser.
 *
 * Events:
 *   state {state:'listening'|'reprompt'|'stopped'|'error', error?}
 *   partial {text}
 *   final {text, confidence}
 */
@CapacitorPlugin(
    name = "Recite",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class RecitePlugin extends Plugin implements RecognitionListener {

    // Passed as both the language and the language preference extra of every listen intent.
    private static final String LANGUAGE = "ar-SA";
    // Silence span before the watchdog emits reprompt; the watchdog ticks every WATCH_MS, so a
    // reprompt lands between 4000 and 5000 ms after the last sign of listening or speech.
    private static final long SILENCE_MS = 4_000;
    private static final long WATCH_MS = 1_000;
    // A start that has not reached onReadyForSpeech within this span is cancelled and retried;
    // e.g. a start at 10000 ms elapsed is cancelled at the first tick at or after 16000 ms.
    private static final long STALL_MS = 6_000;
    // Delay before a retried listen on busy, client, no-match, timeout and recovery paths.
    private static final long BUSY_RETRY_MS = 300;
    // Shorter unmute delay used once ready or a result arrives, replacing the longer pending music
    // timer.
    private static final long EARCON_MS = 350;
    // Longest music mute per start or end of speech, used when no ready or result callback
    // shortens it.
    private static final long EARCON_FALLBACK_MS = 1_500;

    /**
     * Whether to ask for on-device recognition; turned off once the
     * recogniser shows it has no offline model.
     */
    private static boolean preferOffline = true;

    // Non-null only between a successful create in doBegin or recover and the next release.
    private SpeechRecognizer recognizer;
    // Holds the connection from doWarm while the recognition service is bound; null means there is
    // nothing to unbind.
    private ServiceConnection warmth;
    // Plugin calls post their work here, so the recogniser is created, started and destroyed on
    // the main looper.
    private final Handler main = new Handler(Looper.getMainLooper());

    // True from a successful doBegin until stop, pause, lost permission or unsupported language;
    // listen, recover and scheduleListen all check it first.
    private boolean active = false;
    // Keeps the watchdog from being posted twice.
    private boolean watching = false;
    // True while a startListening call waits for onReadyForSpeech; listen refuses to start another
    // one meanwhile.
    private boolean spinning = false;
    // Set while listenTask is posted, so repeated error or result callbacks queue at most one
    // retry.
    private boolean listenQueued = false;
    // Consecutive failures counted by recover; cleared on ready, on no-match or speech timeout,
    // and in resetFlags.
    private int failures = 0;
    // Elapsed-realtime of the last sign of listening or speech; 0 disables the silence check.
    private long lastHeardAt = 0;
    // Elapsed-realtime at which the pending start began, 0 when none is pending.
    private long spinSince = 0;
    /** Offline attempts the platform says are not there: counted, then not asked again. */
    private int offlineFails = 0;
    // Whether the current attempt reached onReadyForSpeech, so onError can tell failures before
    // ready from those after.
    private boolean readyThisStart = false;
    // Count of startListening calls in the session, used only in log lines.
    private int listens = 0;

    // Queued by scheduleListen and removed from the handler by resetFlags.
    private final Runnable listenTask = new ReciteLifecycleRunnable(this, 2);

    // Clears the queued flag before listening, so a failure inside listen can queue the next
    // retry.
    void runListenTask() {
        listenQueued = false;
        listen();
    }

    /** Whether to mute music and notification/system sounds during a session. */
    private boolean silent = true;
    // Tracks whether the notification and system streams were muted, so they are unmuted only
    // once.
    private boolean sessionMuted = false;
    // Tracks whether music was muted here, so restoreMusic unmutes only what was muted.
    private boolean musicMuted = false;
    // Pending music unmute; each repost removes the earlier one first, so at most one is waiting.
    private final Runnable unmuteMusic = new ReciteLifecycleRunnable(this, 0);

    // A null AudioManager and runtime failures from the volume call are ignored, so muting is best
    // effort; flag 0 asks for no volume UI.
    private static void adjust(AudioManager am, int stream, int dir) {
        if (am == null) {
            return;
        }
        try {
            am.adjustStreamVolume(stream, dir, 0);
        } catch (RuntimeException ignored) {}
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // Mutes music once and restarts the unmute timer; a second call before it fires only moves the
    // deadline, e.g. calls at t=0 and t=1000 with 1500 ms leave the unmute pending for t=2500.
    private void muteMusicBriefly(long ms) {
        // Does nothing when the caller asked for sound or no session is running.
        if (!silent || !active) {
            return;
        }
        if (!musicMuted) {
            adjust(audio(), AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE);
            musicMuted = true;
        }
        main.removeCallbacks(unmuteMusic);
        main.postDelayed(unmuteMusic, ms);
    }

    // Cancels any pending unmute first, so a later timer cannot act after this direct restore.
    void restoreMusic() {
        main.removeCallbacks(unmuteMusic);
        if (!musicMuted) {
            return;
        }
        musicMuted = false;
        adjust(audio(), AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE);
    }

    /** Unmute music shortly, if it was muted. */
    private void restoreMusicSoon() {
        // Only shortens an existing mute; it never mutes.
        if (!musicMuted) {
            return;
        }
        // E.g. ready 200 ms into a 1500 ms mute moves the unmute to 550 ms instead of 1500 ms.
        main.removeCallbacks(unmuteMusic);
        main.postDelayed(unmuteMusic, EARCON_MS);
    }

    // Mutes once per session; restoreAll clears sessionMuted so the next session mutes again.
    private void muteSession() {
        if (!silent || sessionMuted) {
            return;
        }
        AudioManager am = audio();
        adjust(am, AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE);
        adjust(am, AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE);
        sessionMuted = true;
    }

    /** Nothing left muted after a session ends (music, notification and system). */
    private void restoreAll() {
        // Music is restored even when the session streams were never muted.
        restoreMusic();
        if (!sessionMuted) {
            return;
        }
        sessionMuted = false;
        AudioManager am = audio();
        adjust(am, AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE);
        adjust(am, AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE);
    }

    /**
     * Watchdog: cancels and recovers a start that never became ready, and
     * asks for a reprompt after a long silence.
     */
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the session ends or the recogniser is gone; armWatch
            // has to run to restart it.
            if (!active || recognizer == null) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // A start still pending after STALL_MS is cancelled and counted as a failure through
            // recover.
            if (spinning && spinSince > 0 && now - spinSince >= STALL_MS) {
                spinning = false;
                spinSince = 0;
                try { recognizer.cancel(); } catch (RuntimeException ignored) {}
                recover("stall");
            }
            // lastHeardAt is moved to now, so reprompts repeat once per silence span rather than
            // on every tick.
            if (lastHeardAt > 0 && now - lastHeardAt >= SILENCE_MS) {
                lastHeardAt = now;
                state("reprompt", null);
            }
            // Re-posts itself every WATCH_MS for as long as the session lasts.
            main.postDelayed(this, WATCH_MS);
        }
    };

    // Each call resets the silence clock, but only the first one posts the watchdog.
    private void armWatch() {
        lastHeardAt = SystemClock.elapsedRealtime();
        if (watching) {
            return;
        }
        watching = true;
        main.postDelayed(watch, WATCH_MS);
    }

    // release calls this too, so any teardown stops the watchdog.
    private void disarmWatch() {
        watching = false;
        main.removeCallbacks(watch);
    }

    // --- permission ---------------------------------------------------

    @PluginMethod
    public void available(PluginCall call) {
        // granted reports the current permission only; it does not request it.
        JSObject result = new JSObject();
        result.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        result.put("granted", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // A missing or null silent option leaves muting on.
        Boolean s = call.getBoolean("silent", true);
        silent = s == null || s;
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The call is kept and handed to afterPermission once the user answers.
            requestPermissionForAlias("microphone", call, "afterPermission");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            begin(call);
        } else {
            call.reject("denied", "denied");
        }
    }

    /** Send them to the Android app settings page, where the microphone permission is. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            // Opens the details page for this app's own package; any runtime failure while
            // starting it is rejected as unavailable.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("unavailable", "unavailable");
        }
    }

    // --- the session --------------------------------------------------

    private void begin(PluginCall call) {
        // Checked before posting, so a device with no recogniser is rejected straight away.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            // no recogniser here: say so
            call.reject("unavailable", "unavailable");
            return;
        }
        // The actual start runs on the main looper.
        main.post(new ReciteTaskRunnable(this, call, 3));
    }

    /**
     * Create the recogniser only if needed. If
     * {@link SpeechRecognizer#createSpeechRecognizer} throws, answer
     * "unavailable" instead of crashing.
     */
    void doBegin(PluginCall call) {
        // A second start while running resolves without restarting the session.
        if (recognizer != null && active) {
            call.resolve();
            return;
        }
        // Any leftover recogniser, watchdog and queued retry from an earlier session are cleared
        // before a new recogniser is created.
        release();
        resetFlags();
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(this);
        } catch (RuntimeException e) {
            Log.i("SunanRecite", "session start failed: " + e.getClass().getSimpleName());
            recognizer = null;
            call.reject("unavailable", "unavailable");
            return;
        }
        // active is set only after the recogniser exists, so no listen or retry runs against a
        // missing one.
        active = true;
        listens = 0;
        muteSession();
       Log.i("SunanRecite", "session start: recogniser created, notification+system muted=" + sessionMuted);
        // The watchdog starts before the first listen, so a start that never gets ready is caught.
        armWatch();
        listen();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Teardown is posted to the main looper, like start.
        main.post(new ReciteTaskRunnable(this, call, 1));
    }

    /** Going to the background stops the session. */
    @Override
    public void handleOnPause() {
        // Pausing without a session does nothing.
        if (!active) {
            return;
        }
        // Cleared at once, before the posted teardown runs, so callbacks arriving in between stop
        // retrying.
        active = false;
        main.post(new ReciteLifecycleRunnable(this, 1));
    }

    void runHandleOnPause() {
        disarmWatch();
        release();
        resetFlags();
        restoreAll();
        // The web layer sees stopped with detail background, unlike a requested stop.
        state("stopped", "background");
    }

    @Override
    public void handleOnDestroy() {
        // Drops the warm binding and any recogniser left by a session that an error ended, so
        // neither outlives the plugin.
        unwarm();
        release();
        super.handleOnDestroy();
    }

    // Unlike pause, this runs and emits stopped even when no session was active.
    void doStop(PluginCall call) {
        active = false;
        disarmWatch();
        release();
        resetFlags();
        restoreAll();
        Log.i("SunanRecite", "session stop: recogniser released after " + listens
                + " listens, streams restored (music muted=" + musicMuted + ", session muted=" + sessionMuted + ")");
        state("stopped", null);
        call.resolve();
    }

    // Removes a queued listen and clears start and failure tracking; active and the audio flags
    // are left to the callers.
    private void resetFlags() {
        main.removeCallbacks(listenTask);
        spinning = false;
        spinSince = 0;
        listenQueued = false;
        failures = 0;
    }

    /**
     * The recognition service the user chose, read from the secure setting,
     * or else the first installed one; null if there is none.
     */
    private ComponentName recognitionService() {
        // The setting holds a flattened component name; an empty or unparsable value falls through
        // to the package query.
        String set = Settings.Secure.getString(getContext().getContentResolver(),
                "voice_recognition_service");
        if (set != null && !set.isEmpty()) {
            ComponentName cn = ComponentName.unflattenFromString(set);
            if (cn != null) {
                return cn;
            }
        }
        // Key unset: fall back to any installed service
        List<ResolveInfo> hits =
                getContext().getPackageManager()
                        .queryIntentServices(new Intent("android.speech.RecognitionService"), 0);
        // The first match in query order is used; null when no recognition service is installed.
        if (!hits.isEmpty() && hits.get(0).serviceInfo != null) {
            return new ComponentName(hits.get(0).serviceInfo.packageName,
                    hits.get(0).serviceInfo.name);
        }
        return null;
    }

    /**
     * Binds the recognition service ahead of a session and holds the binding
     * until {@link #cool} or destroy.
     */
    @PluginMethod
    public void warm(PluginCall call) {
        main.post(new ReciteTaskRunnable(this, call, 0));
    }

    /** Unbinds the warmed service; no-op when nothing was bound. */
    @PluginMethod
    public void cool(PluginCall call) {
        main.post(new ReciteTaskRunnable(this, call, 2));
    }

    void doCool(PluginCall call) {
        unwarm();
        call.resolve();
    }

    void doWarm(PluginCall call) {
        // Warming twice keeps the first binding.
        if (warmth == null) {
            ComponentName svc = recognitionService();
            if (svc != null) {
                // Used only to log how long the service took to connect.
                final long asked = SystemClock.elapsedRealtime();
                ServiceConnection conn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        Log.i("SunanRecite", "warm: recognition service up in "
                                + (SystemClock.elapsedRealtime() - asked) + " ms");
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                try {
                    Intent bind = new Intent("android.speech.RecognitionService").setComponent(svc);
                    // The connection is kept only when binding succeeds, so unwarm never unbinds a
                    // failed bind.
                    if (getContext().bindService(bind, conn, Context.BIND_AUTO_CREATE)) {
                        warmth = conn;
                    }
                } catch (RuntimeException e) {
                    Log.i("SunanRecite", "warm: not allowed (" + e.getClass().getSimpleName() + ")");
                }
            }
        }
        // Resolves even when nothing could be bound, so warm never fails the caller.
        call.resolve();
    }

    private void unwarm() {
        if (warmth == null) {
            return;
        }
        // Unbind errors are ignored and the connection is dropped either way.
        try {
            getContext().unbindService(warmth);
        } catch (RuntimeException ignored) {}
        warmth = null;
    }

    private void release() {
        // Disarms the watchdog first, so it stops even when there is no recogniser.
        disarmWatch();
        if (recognizer == null) {
            return;
        }
        try {
            // Cancel, then destroy; the reference is dropped even if either one throws.
            recognizer.cancel();
            recognizer.destroy();
        } catch (RuntimeException ignored) {}
        recognizer = null;
    }

    private void listen() {
        // spinning blocks a second start while one still waits for ready.
        if (!active || recognizer == null || spinning) {
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANGUAGE);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, LANGUAGE);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        // Offline is requested until onError turns preferOffline off; as a static field, that
        // choice carries over to later sessions in the same process.
        if (preferOffline) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }

        // Reset on every attempt, so onError judges only this start.
        readyThisStart = false;
        // Silence lengths in milliseconds under their extra keys: 2500 for complete input and 1800
        // for possibly complete input.
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1800);

        // Set before startListening, so the watchdog can measure a stall and a throwing start can
        // be undone.
        spinning = true;
       // Measured until onReadyForSpeech
        spinSince = SystemClock.elapsedRealtime();
        // Keep music muted over the start earcon
        muteMusicBriefly(EARCON_FALLBACK_MS);
        listens++;
        Log.i("SunanRecite", "startListening #" + listens + " (music muted=" + musicMuted + ")");
        try {
            recognizer.startListening(intent);
        } catch (RuntimeException e) {
            // A start that throws counts as a failure and is retried through recover.
            spinning = false;
            recover("start");
        }
    }

    private void markHeard() {
        lastHeardAt = SystemClock.elapsedRealtime();
    }

    /** Back from a hiccup: listen again, quietly. */
    private void recover(String detail) {
        failures++;
        if (!active) {
            return;
        }
        // The seventh failure in a row emits an error state, replaces the recogniser and resets
        // the count; earlier failures only retry.
        if (failures > 6) {
            // After repeated failures, report and recreate the recogniser.
            failures = 0;
            state("error", detail);
            release();
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(this);
            armWatch();
        }
        // Every active path, the recreate included, ends in a retry after BUSY_RETRY_MS.
        scheduleListen(BUSY_RETRY_MS);
    }

    private void scheduleListen(long delayMs) {
        // At most one listen is queued; further requests are dropped until it runs.
        if (!active || listenQueued) {
            return;
        }
        listenQueued = true;
        main.postDelayed(listenTask, delayMs);
    }

    // detail is sent under the key error.
    private void state(String name, String detail) {
        JSObject data = new JSObject();
        data.put("state", name);
        if (detail != null) {
            data.put("error", detail);
        }
        notifyListeners("state", data);
    }

    // --- RecognitionListener -------------------------------------------

    @Override public void onReadyForSpeech(Bundle params) {
        Log.i("SunanRecite", "ready #" + listens + " in " + (SystemClock.elapsedRealtime() - spinSince) + " ms");
        readyThisStart = true;
        // offline that works is proof, don't count against it
        offlineFails = 0;
        restoreMusicSoon();
        // Clearing spinning ends the watchdog's stall check for this attempt.
        spinning = false;
        // A successful start ends the failure streak that recover counts.
        failures = 0;
        markHeard();
        state("listening", null);
    }

    @Override public void onBeginningOfSpeech() { markHeard(); }
    @Override public void onRmsChanged(float rms) { }
    @Override public void onBufferReceived(byte[] buffer) { }

    @Override public void onEndOfSpeech() {
        // Keep music muted over the end earcon
        muteMusicBriefly(EARCON_FALLBACK_MS);
    }

    @Override
    public void onError(int error) {
        Log.i("SunanRecite", "error " + error
                + (readyThisStart ? " after ready" : " before ready")
                + (preferOffline ? " (offline preferred)" : ""));
        // Language errors count double against offline; other errors before ready count once.
        boolean noLanguage = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE;
        // A language error adds 2 and turns offline off at once; any other error before ready adds
        // 1, so two of those with no ready in between turn it off.
        if (preferOffline && active && (noLanguage || !readyThisStart)) {
            offlineFails += noLanguage ? 2 : 1;
            if (offlineFails >= 2) {
                preferOffline = false;
                Log.i("SunanRecite", "no offline model here: the system recogniser picks its own");
            }
        }
        // The attempt is over whatever the error, so a new listen may start.
        spinning = false;
        restoreMusicSoon();
        // An error after the session ended only restores audio.
        if (!active) {
            restoreAll();
            return;
        }
        switch (error) {
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                // Nothing recognised: reprompt and listen again.
                markHeard();
                // No-match and speech timeout are treated as silence rather than failures, so the
                // streak is cleared.
                failures = 0;
                state("reprompt", null);
                scheduleListen(BUSY_RETRY_MS);
                break;
            // Client errors retry without counting toward the recreate threshold.
            case SpeechRecognizer.ERROR_CLIENT:
                scheduleListen(BUSY_RETRY_MS);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                // recogniser still busy: retry shortly
                scheduleListen(BUSY_RETRY_MS);
                break;
            // Network and server errors report network each time and retry after 900 ms without
            // counting as failures.
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_SERVER:
                state("error", "network");
                scheduleListen(900);
                break;
            // Lost permission ends the session and restores audio; no retry is queued.
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                active = false;
                restoreAll();
                state("error", "denied");
                break;
            case SpeechRecognizer.ERROR_AUDIO:
            default:
                // Language not supported: retrying can't help, so stop and say so.
                if (Build.VERSION.SDK_INT >= 31
                        && error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED) {
                    active = false;
                    restoreAll();
                    state("error", "language");
                    break;
                }
                recover("listen");
                break;
        }
    }

    @Override
    public void onPartialResults(Bundle results) {
        // Partial results count as heard speech even when empty, which postpones the reprompt.
        markHeard();
        String text = firstOf(results);    if (text.isEmpty()) {
            return;
        }
        JSObject data = new JSObject();
        data.put("text", text);
        notifyListeners("partial", data);
    }

    @Override public void onResults(Bundle results) {
        restoreMusicSoon();
        markHeard();
        String text = firstOf(results);
        if (!text.isEmpty()) {
            // confidence is the first score, or -1.0 when the recogniser supplies none.
            float[] conf = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            JSObject data = new JSObject();
            data.put("text", text);
            data.put("confidence", (conf != null && conf.length > 0) ? conf[0] : -1.0);
            notifyListeners("final", data);
        } else {
            // An empty final result is reported as reprompt.
            state("reprompt", null);
        }
        // Results end the attempt, so the next listen is queued with no delay.
        spinning = false;
        // Listen again right away
        scheduleListen(0);
    }

    @Override public void onEvent(int eventType, Bundle params) { }

    // Returns the top hypothesis, or an empty string for a null bundle or no hits; callers treat
    // empty as nothing recognised.
    private static String firstOf(Bundle results) {
        ArrayList<String> hits = results == null
                ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (hits == null || hits.isEmpty()) ? "" : hits.get(0);
    }
}
