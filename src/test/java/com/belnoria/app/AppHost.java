package com.belnoria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and talks to its bridge as Capacitor's JavaScript does. */
final class AppHost {
    private static int callbacks;
    /** Scripts evaluated in the page and not yet taken by answer(). */
    private static final List<String> scripts = PageScripts.evaluated;

    private AppHost() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        // Robolectric has no WebView package, and Capacitor refuses to start without one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        scripts.clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Runs the main looper's due tasks, which evaluate what the bridge sends the page. */
    private static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script evaluated in the page, once the main looper is idle. */
    static String lastScript() {
        pump();
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    /** Calls a plugin method as the page does and returns the callback id of the call. */
    static String call(MainActivity activity, String plugin, String method, JSONObject options) throws JSONException {
        String id = "cb" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** The latest event sent to a listener's callback id, dropping the ones before it. */
    static JSONObject latest(MainActivity activity, String id) throws JSONException {
        JSONObject event = answer(activity, id);
        for (String marker = "\"callbackId\":\"" + id + "\""; scripts.stream().anyMatch(s -> s.contains(marker)); ) {
            event = answer(activity, id);
        }
        return event;
    }

    /** Waits for the answer to a call, or for the next event sent to a listener's callback id. */
    static JSONObject answer(MainActivity activity, String id) throws JSONException {
        String marker = "\"callbackId\":\"" + id + "\"";
        for (long limit = System.nanoTime() + 10_000_000_000L; System.nanoTime() < limit; ) {
            pump();
            for (Iterator<String> it = scripts.iterator(); it.hasNext(); ) {
                String script = it.next();
                if (script.contains(marker)) {
                    it.remove();
                    return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
                }
            }
            Thread.yield();
        }
        throw new AssertionError("no answer for " + id);
    }
}
