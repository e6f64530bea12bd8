package com.belnoria.app;

import compat.ApiCompat;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Offers to put the today widget on the launcher. The widget itself picks
// up what the app tells it here, over SharedPreferences.
@CapacitorPlugin(name = "HomeWidget")
public class HomeWidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        JSArray arr = call.getArray("prayers", new JSArray());
        // Every key is written on each update, so a field missing from the call is stored as its
        // default, not kept from before.
        android.content.SharedPreferences.Editor ed = getContext().getSharedPreferences("sunan_widget", Context.MODE_PRIVATE).edit()
            .putString("wird", call.getString("wird", ""))
            .putString("wirdSub", call.getString("wirdSub", ""))
            .putString("prayerSub", call.getString("prayerSub", ""))
            .putString("prayers", arr.toString())
            .putString("days", call.getArray("days", new JSArray()).toString())
            .putBoolean("lockLine", Boolean.TRUE.equals(call.getBoolean("lockLine", true)))
            .putBoolean("adhan", Boolean.TRUE.equals(call.getBoolean("adhan", false)))
            .putString("adhanVoice", call.getString("adhanVoice", "haram"))
            .putString("adhanBg", call.getString("adhanBg", "mosque"))
            .putString("adhanSource", call.getString("adhanSource", ""))
            .putString("ayah", call.getString("ayah", ""))
            .putString("ayahRef", call.getString("ayahRef", ""))
            .putString("ayahSurah", call.getString("ayahSurah", ""))
            .putBoolean("dhikr", Boolean.TRUE.equals(call.getBoolean("dhikr", false)))
            .putString("dhikrEvery", call.getString("dhikrEvery", "h1"))
            .putString("dhikrPhrase", call.getString("dhikrPhrase", "\u0635\u0644\u0650\u0651 \u0639\u0644\u0649 \u0627\u0644\u0646\u0628\u064a"))
            .putBoolean("salawatOwn", Boolean.TRUE.equals(call.getBoolean("salawatOwn", false)))
            .putString("dailyLines", call.getArray("dailyLines", new JSArray()).toString());
        // apply() writes in the background, but the in-memory values change at once, so the
        // refresh and re-arm below read the new settings.
        ed.apply();
        TodayWidget.refresh(getContext());
        // Re-arm the reminder from the settings just saved.
        Dhikr.arm(getContext());
        call.resolve();
    }

    // Stores a recording made on this phone as the own adhan or salawat,
    // written to a temporary file first and then moved into place.
    @PluginMethod
    public void saveOwnVoice(PluginCall call) {
        String kind = call.getString("kind", "");
        String data = call.getString("base64", "");
        // Only these two kinds pass, so kind cannot make ownFile point at any other file.
        boolean known = "adhan".equals(kind) || "salawat".equals(kind);
        if (!known || data == null || data.isEmpty()) {
            call.reject("invalid");
            return;
        }
        byte[] wav;
        try {
            // Malformed base64 throws IllegalArgumentException, which is answered as "invalid".
            wav = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException reason) {
            call.reject("invalid");
            return;
        }
        // A header and nothing in it: a tap that made no sound.
        if (wav.length <= 44) {
            call.reject("empty");
            return;
        }
        java.io.File target = Adhan.ownFile(getContext(), kind);
        // The temporary file sits beside the target, so the rename stays within one directory.
        java.io.File temp = new java.io.File(target.getPath() + ".tmp");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(temp)) {
            out.write(wav);
        } catch (java.io.IOException reason) {
            // A partial temporary file that cannot be deleted now is marked to be deleted at exit.
            if (!temp.delete()) temp.deleteOnExit();
            call.reject("error");
            return;
        }
        // A half-written file is never the file — the one that was
        // there keeps being there until its replacement is whole.
        if (!temp.renameTo(target)) {
            call.reject("error");
            return;
        }
        Log.i("SunanAdhan", "own " + kind + " saved: " + wav.length + " bytes");
        call.resolve();
    }

    @PluginMethod
    public void previewAdhan(PluginCall call) {
        Adhan.preview(getContext(), call.getString("voice", "haram"));
        call.resolve();
    }

    // Schedules a test adhan after delayMs, one minute by default.
    @PluginMethod
    public void testAdhan(PluginCall call) {
        // A missing or non-numeric delayMs gives 60000.
        long delay = call.getData().optLong("delayMs", 60000L);
        Adhan.scheduleTest(getContext(), delay);
        call.resolve();
    }

    // Asks the launcher to pin the today widget. "offered" only says the
    // request was made, not whether the pin was accepted.
    @PluginMethod
    public void pin(PluginCall call) {
        android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(getContext());
        // Pin requests exist from API 26, and only when the launcher supports them.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported();
        if (supported) {
            android.content.ComponentName provider = new android.content.ComponentName(getContext(), TodayWidget.class);
            ApiCompat.requestPinAppWidget(manager, provider);
        }
        JSObject result = new JSObject();
        result.put("offered", supported);
        call.resolve(result);
    }

    // Deletes the own recording of one kind.
    @PluginMethod
    public void removeOwnVoice(PluginCall call) {
        String kind = call.getString("kind", "");
        // The kind names one of two files; nothing else can be deleted
        // through here.
        if (!"adhan".equals(kind) && !"salawat".equals(kind)) {
            call.reject("invalid");
            return;
        }
        java.io.File own = Adhan.ownFile(getContext(), kind);
        // A file that is already missing counts as removed.
        if (own.exists() && !own.delete()) {
            call.reject("error");
            return;
        }
        Log.i("SunanAdhan", "own " + kind + " removed");
        call.resolve();
    }
}
