package com.belnoria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and talks to its bridge as Capacitor's JavaScript does. */
final class AppHost {
    private static int callbacks;

    private AppHost() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        // Robolectric has no WebView package, and Capacitor refuses to start without one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The last script evaluated in the page, once the main looper is idle. */
    static String lastScript(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Calls a plugin method as the page does and returns the callback id of the call. */
    static String call(MainActivity activity, String plugin, String method, JSONObject options) throws JSONException {
        String id = "cb" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Waits for the answer to a call, or the next event sent to a listener's callback id. */
    static JSONObject answer(MainActivity activity, String id) throws JSONException {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            String script = lastScript(activity);
            String marker = "\"callbackId\":\"" + id + "\"";
            if (script != null && script.contains(marker)) {
                // Cleared, so that a later event on the same id is waited for anew.
                webView(activity).evaluateJavascript("", null);
                return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
            }
            Thread.yield();
        }
        throw new AssertionError("no answer for " + id);
    }
}
