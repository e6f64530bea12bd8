package com.belnoria.app;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Collections;
import java.util.Set;

// Writes caught errors from the page to logcat, cut to 500 characters.
// Nothing rethrows, nothing alerts.
@CapacitorPlugin(name = "ErrorLog")
public class ErrorLogPlugin extends Plugin {
    private static final String TAG = "SunanLog";
    // The only tags tagged() will write under; any other is ignored.
    private static final Set<String> TAGS = Collections.singleton("UPDATE_CHECK");

    // A fixed tag, not a caller's — filter logcat by "SunanLog" and read.
    @PluginMethod
    public void line(PluginCall call) {
        String text = call.getString("text", "");
        // Empty text logs nothing, but the call still resolves. Longer text is cut to its first
        // 500 characters.
        if (text != null && !text.isEmpty()) Log.i(TAG, text.length() > 500 ? text.substring(0, 500) : text);
        call.resolve();
    }

    // Writes under the caller's tag, but only when it is one of TAGS.
    @PluginMethod
    public void tagged(PluginCall call) {
        String tag = call.getString("tag", "");
        String text = call.getString("text", "");
        // A tag outside TAGS, or empty text, writes nothing, and the call still resolves without
        // an error.
        if (tag != null && TAGS.contains(tag) && text != null && !text.isEmpty()) Log.i(tag, text.length() > 500 ? text.substring(0, 500) : text);
        call.resolve();
    }

    // Removes the log file an older version kept in internal storage.
    @Override
    public void load() {
        File legacy = new File(getContext().getFilesDir(), "sunan-error-log.txt");
        // A file that cannot be removed only logs a warning. Removal is tried again each time the
        // plugin loads.
        if (legacy.exists() && !legacy.delete()) Log.w(TAG, "old log file not removed");
    }
}
