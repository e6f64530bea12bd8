package com.belnoria.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks the adhkar on the device with the system text-to-speech engine.
 *
 * <p>The class is also the playback handler: the web player hands it the parsed session and it
 * chains the steps internally, announcing each one as it goes.
 */
@CapacitorPlugin(name = "AdhkarVoice")
public class AdhkarVoicePlugin extends Plugin implements PlaybackService.Handler {

  private static final Locale ARABIC = new Locale("ar");

  private TextToSpeech tts;
  /**
   * Holds -1 until the engine callback runs. That value equals TextToSpeech.ERROR, so initialized
   * is what separates "starting" from a failure.
   */
  private int ready = -1;
  private boolean initialized;

  // The running session.
  private final List<JSONObject> steps = new ArrayList<>();
  private final List<String> texts = new ArrayList<>();
  /**
   * -1 means no step has started, so resuming then begins at step 0.
   */
  private int at = -1;
  private String title = "";
  private float rate = 0.9f;

  private boolean playing;
  /** The step whose utterance finished, until a step starts; -1 when none did since. */
  private int done = -1;

  // Utterance callbacks arrive off the main thread, so the advance is posted here. The plugin
  // methods run on the plugin thread and the media buttons on the main thread, so each reads and
  // changes the session under the plugin's lock.
  private final Handler main = new Handler(Looper.getMainLooper());

  @Override
  public void load() {
    // The callback fires once the engine has bound, which takes a moment. Until then
    // arabicStatus() reports "starting".
    tts =
        new TextToSpeech(
            getContext(),
            status -> {
              ready = status;
              initialized = true;
              if (status == TextToSpeech.SUCCESS) {
                tts.setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                tts.setOnUtteranceProgressListener(new Progress());
              }
            });
  }

  public class Progress extends UtteranceProgressListener {
    @Override
    public void onStart(String id) {}

    @Override
    public void onRangeStart(String id, int start, int end, int frame) {
      JSObject event = new JSObject();
      event.put("step", at);
      event.put("start", start);
      event.put("end", end);
      notifyListeners("range", event);
    }

    @Override
    public void onDone(String id) {
      // Only the current step's utterance advances the session. A late callback for a step already
      // replaced by a jump is ignored, as is one arriving after a pause or stop.
      synchronized (AdhkarVoicePlugin.this) {
        if (playing && id.equals("step-" + at)) {
          done = at;
          main.post(new ServiceTaskRunnable(0, this));
        }
      }
    }

    /** Advances only if no jump, button, pause or stop has moved the session since the step ended. */
    void advance() {
      synchronized (AdhkarVoicePlugin.this) {
        if (playing && done == at) play(at + 1);
      }
    }

    /** A failed utterance advances like a finished one, so the session does not stall. */
    @Override
    public void onError(String id) {
      onDone(id);
    }
  }

  @Override
  public void handleOnDestroy() {
    // Clears the shared handler only if this plugin still owns it.
    if (PlaybackService.handler == this) PlaybackService.handler = null;
    if (tts != null) tts.shutdown();
  }

  /**
   * A step's "index" both selects its text for a read step and groups steps for next and previous.
   * An out-of-range step counts as 0.
   */
  private int index(int step) {
    return step >= 0 && step < steps.size() ? steps.get(step).optInt("index") : 0;
  }

  /** The first step of the given category index, or the end of the session if none has it. */
  private int firstOf(int category) {
    // With steps indexed 0,0,1,1,2 and the current step at 3, next gives firstOf(2) = 4 and
    // previous gives firstOf(0) = 0. Returning the size makes play() stop the session.
    for (int i = 0; i < steps.size(); i++) if (steps.get(i).optInt("index") == category) return i;
    return steps.size();
  }

  private synchronized void play(int step) {
    // Past the end stops the session; a negative step starts at 0.
    if (Math.max(0, step) >= steps.size()) {
      handle("stop");
      return;
    }
    at = Math.max(0, step);
    playing = true;
    done = -1;
    JSONObject item = steps.get(at);
    String id = "step-" + at;
    if ("read".equals(item.optString("kind"))) {
      Bundle params = new Bundle();
      // QUEUE_FLUSH drops whatever is still speaking, so only one step id is live at a time.
      tts.speak(texts.get(item.optInt("index")), TextToSpeech.QUEUE_FLUSH, params, id);
    } else {
      // Other steps are silence for "seconds", default 2: a value of 1.5 gives 1500 ms.
      tts.playSilentUtterance((long) (item.optDouble("seconds", 2) * 1000), TextToSpeech.QUEUE_FLUSH, id);
    }
    notifyState();
  }

  private void notifyState() {
    JSObject event = new JSObject();
    event.put("step", at);
    event.put("playing", playing);
    notifyListeners("step", event);
    // Keep the lock-screen surface in step rather than letting it say "playing" after a stop.
    Intent metadata =
        new Intent()
            .putExtra("title", title)
            .putExtra("artist", getContext().getString(R.string.adhkar_artist))
            .putExtra("album", getContext().getString(R.string.app_name))
            .putExtra("playing", playing);
    try {
      // A failed lock-screen update is swallowed so the session carries on.
      PlaybackService.update(getContext(), metadata, playing);
    } catch (RuntimeException ignored) {
    }
  }

  @PluginMethod
  public void check(PluginCall call) {
    JSObject result = new JSObject();
    result.put("arabic", arabicStatus());
    result.put("engine", tts != null ? tts.getDefaultEngine() : "");
    call.resolve(result);
  }

  /**
   * @see PlaybackService.Handler#handle
   */
  @Override
  public synchronized boolean handle(String command) {
    // With no session, and after a stop clears the steps, every command is refused.
    if (steps.isEmpty()) return false;
    switch (command) {
      case "play":
        if (!playing) {
          play(Math.max(0, at));
        }
        return true;
      case "pause":
        playing = false;
        // There is no resume for the offline voice, so paused means quiet until play starts the
        // step over.
        tts.stop();
        notifyState();
        return true;
      case "stop":
        playing = false;
        tts.stop();
        steps.clear();
        PlaybackService.handler = null;
        PlaybackService.stop(getContext());
        notifyListeners("end", new JSObject());
        return true;
      case "next":
        play(firstOf(index(at) + 1));
        return true;
      case "previous":
        // Never goes below category 0. From the first category, previous restarts that category.
        play(firstOf(Math.max(0, index(at) - 1)));
        return true;
      default:
        return false;
    }
  }

  private String arabicStatus() {
    if (!initialized) return "starting";
    if (ready != TextToSpeech.SUCCESS) return "unsupported";
    int support = tts.isLanguageAvailable(ARABIC);
    // LANG_MISSING_DATA is itself negative, so it is checked before the general test.
    if (support == TextToSpeech.LANG_MISSING_DATA) return "missing-data";
    if (support < 0) return "unsupported";
    return "ok";
  }

  /** Opens the system voice installer. */
  @PluginMethod
  public void installVoice(PluginCall call) {
    try {
      getActivity().startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
      call.resolve();
    } catch (ActivityNotFoundException missing) {
      call.reject("no voice installer", missing);
    }
  }

  @PluginMethod
  public synchronized void start(PluginCall call) {
    String availability = arabicStatus();
    // The rejection message is the status itself, such as "starting" before the engine binds.
    if (!"ok".equals(availability)) {
      call.reject(availability);
      return;
    }
    JSArray stepList = call.getArray("steps", new JSArray());
    JSArray textList = call.getArray("texts", new JSArray());
    steps.clear();
    texts.clear();
    try {
      for (int i = 0; i < stepList.length(); i++) steps.add(stepList.getJSONObject(i));
      for (int i = 0; i < textList.length(); i++) texts.add(textList.getString(i));
    } catch (JSONException thrown) {
      call.reject("bad session", thrown);
      return;
    }
    title = call.getString("title", "");
    // 1.0 is the engine's normal rate, so the default 0.9 is a little slower.
    rate = call.getFloat("rate", 0.9f);
    tts.setLanguage(ARABIC);
    tts.setSpeechRate(rate);
    // The newest session takes over the shared playback handler.
    PlaybackService.handler = this;
    play(call.getInt("from", 0));
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    handle("stop");
    call.resolve();
  }

  @PluginMethod
  public void pause(PluginCall call) {
    handle("pause");
    call.resolve();
  }

  @PluginMethod
  public void resume(PluginCall call) {
    handle("play");
    call.resolve();
  }

  /** Jumps to the given step. */
  @PluginMethod
  public void jump(PluginCall call) {
    // A negative step starts at 0, and a step past the end stops the session.
    play(call.getInt("step", 0));
    call.resolve();
  }
}
