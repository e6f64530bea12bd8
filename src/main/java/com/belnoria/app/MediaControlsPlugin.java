/*
 * Connects the web audio player to PlaybackService. Plugin methods forward play, pause, resume,
 * rate changes, now-playing updates and clear to static service calls. load installs static
 * callbacks on PlaybackService that re-send its position, end and error events to web listeners.
 * Because those hooks are static fields, only the most recently loaded plugin instance receives
 * events, and handleOnDestroy clears them and stops playback.
 */
package com.belnoria.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MediaControls")
public class MediaControlsPlugin extends Plugin {

    /**
     * Static entry point that emits an "action" event with the given string to this instance's web
     * listeners.
     */
    public static void notifyAction(MediaControlsPlugin plugin, String action) {
        plugin.sendAction(action);
    }

    private void sendAction(String action) {
        var data = new JSObject();
        data.put("action", action);
        notifyListeners("action", data);
    }

    @Override
    public void load() {
        // Overwrites any hooks left by an earlier instance; the service reports through these
        // fields for as long as they are set.
        PlaybackService.listener = new MainActivityListener(this);
        PlaybackService.events = new PlaybackService.PlayerEvents() {
            @Override
            public void time(double position, double duration) {
                var data = new JSObject();
                data.put("position", position);
                data.put("duration", duration);
                notifyListeners("time", data);
            }

            @Override
            public void ended() {
                notifyListeners("ended", new JSObject());
            }

            @Override
            public void error() {
                notifyListeners("error", new JSObject());
            }
        };
    }

    @Override
    public void handleOnDestroy() {
        // The hooks are cleared before stopping, so the service keeps no reference to this
        // destroyed plugin.
        PlaybackService.listener = null;
        PlaybackService.events = null;
        PlaybackService.stop(getContext());
    }

    @PluginMethod
    public void update(PluginCall call) {
        // A null or missing "playing" counts as false.
        var playing = Boolean.TRUE.equals(call.getBoolean("playing", Boolean.FALSE));
        // Missing fields fall back to empty text, position and duration 0, and rate 1.
        var intent = new Intent()
                .putExtra("title", call.getString("title", ""))
                .putExtra("artist", call.getString("artist", ""))
                .putExtra("album", call.getString("album", ""))
                .putExtra("playing", playing)
                .putExtra("position", call.getDouble("position", 0d))
                .putExtra("duration", call.getDouble("duration", 0d))
                .putExtra("rate", call.getDouble("rate", 1d));
        try {
            PlaybackService.update(getContext(), intent, playing);
            call.resolve();
        } catch (RuntimeException e) {
            // Any runtime failure in the service call comes back to the web layer as
            // "unavailable".
            call.reject("unavailable", e);
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        try {
            // Clearing always resolves, even when stopping throws.
            PlaybackService.stop(getContext());
        } catch (RuntimeException ignored) {
        }
        call.resolve();
    }

    @PluginMethod
    public void play(PluginCall call) {
        // The URL is passed through unchecked, and an empty string is forwarded as is.
        var source = call.getString("url", "");
        var requested = call.getDouble("rate", 1.0d);
        // A null rate becomes normal speed, 1.
        var rate = requested == null ? 1f : requested.floatValue();
        try {
            PlaybackService.play(getContext(), source, rate);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("unavailable", e);
        }
    }

    @PluginMethod
    public void pause(PluginCall call) {
        try {
            // Pausing always resolves, even when the service call fails, unlike resume, which
            // rejects.
            PlaybackService.pauseAudio(getContext());
        } catch (RuntimeException ignored) {
        }
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        try {
            PlaybackService.resumeAudio(getContext());
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("unavailable", e);
        }
    }

    @PluginMethod
    public void setRate(PluginCall call) {
        var requested = call.getDouble("rate", 1.0d);
        try {
            // Failures are ignored and the call always resolves; a null rate becomes 1.
            PlaybackService.rate(getContext(), requested == null ? 1f : requested.floatValue());
        } catch (RuntimeException ignored) {
        }
        call.resolve();
    }

}
