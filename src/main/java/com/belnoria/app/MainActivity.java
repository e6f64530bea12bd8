package com.belnoria.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Same dark green that LockLine uses for its notification color.
     */
    private static final int STATUS_GREEN = Color.parseColor("#0B3D2E");

    /**
     * Static entry points to the private evaluators; each runs the script in the bridge's WebView
     * without a result callback and does nothing when there is no WebView.
     */
    public static void runPublishScript(Bridge bridge, String script) {
        evalPublishScript(bridge, script);
    }

    public static void runSectionScript(Bridge bridge, String script) {
        evalSectionScript(bridge, script);
    }

    /**
     * Static route into the private inset handler, with the activity passed explicitly.
     */
    public static WindowInsetsCompat applyWindowInsets(
            MainActivity activity,
            View view,
            WindowInsetsCompat insets) {
        return activity.handleWindowInsets(view, insets);
    }

    @Override
    public void onCreate(Bundle b) {
        // Plugins must be registered before super.onCreate, which builds the Capacitor bridge that
        // loads them.
        WebView.setWebContentsDebuggingEnabled(false);
        registerPlugin(MediaControlsPlugin.class);
        registerPlugin(ErrorLogPlugin.class);
        registerPlugin(HomeWidgetPlugin.class);
        registerPlugin(AuthTabPlugin.class);
        registerPlugin(RecitePlugin.class);
        registerPlugin(GeminiPlugin.class);
        registerPlugin(PacksPlugin.class);
        registerPlugin(TracesPlugin.class);
        registerPlugin(StudioPlugin.class);
        registerPlugin(MapPlugin.class);
        registerPlugin(CompassPlugin.class);
        registerPlugin(GoogleSignInPlugin.class);
        registerPlugin(AdhkarVoicePlugin.class);
        super.onCreate(b);
        // Handles a deep link that launched the activity, as well as later ones that arrive
        // through onNewIntent.
        openSection(getIntent());
        var bridge = getBridge();
        // Lets the web page start audio or video without a user gesture.
        if (bridge != null && bridge.getWebView() != null) bridge.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        paintStatusBar();

        var content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // Requesting insets right after attaching the listener makes the first pass happen without
        // waiting for a layout change.
        var listener = new MainActivityListener(this);
        ViewCompat.setOnApplyWindowInsetsListener(content, listener);
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Returns the insets unconsumed, so child views still receive them.
     */
    private WindowInsetsCompat handleWindowInsets(View view, WindowInsetsCompat insets) {
        publish(insets);
        sizeStatusScrim(insets);
        return insets;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifts the strip back above the content children and asks for a fresh inset pass, so the
        // CSS variables and the strip height are current after resuming.
        if (statusScrim != null) statusScrim.bringToFront();
        var content = findViewById(android.R.id.content);
        if (content != null) ViewCompat.requestApplyInsets(content);
    }

    private static void evalSectionScript(Bridge bridge, String script) {
        if (bridge.getWebView() == null) return;
        bridge.getWebView().evaluateJavascript(script, null);
    }

    private static void evalPublishScript(Bridge bridge, String script) {
        if (bridge.getWebView() == null) return;
        bridge.getWebView().evaluateJavascript(script, null);
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes later getIntent calls return this link instead of the launch intent.
        setIntent(i);
        openSection(i);
    }

    private void openSection(Intent i) {
        if (i == null || i.getData() == null) return;
        var u = i.getData();
        if (u == null || !URI_SCHEME.equals(u.getScheme()) ||
                !URI_HOST.equals(u.getHost())) return;
        var k = u.getLastPathSegment();
        var hash = "wird".equals(k) ? URI_HASH_WIRD : "mosque".equals(k) ? URI_HASH_MOSQUE
                : "mushaf".equals(k) ? URI_HASH_MUSHAF : "adhkar".equals(k) ? URI_HASH_ADHKAR
                : "adhan".equals(k) ? URI_HASH_ADHAN : URI_HASH_HOME;
        var b = getBridge();
        if (b == null || b.getWebView() == null) return;
        // The hash change is posted 400 ms later instead of running at once, and JSONObject.quote
        // turns the hash into a valid JavaScript string literal.
        b.getWebView().postDelayed(
                new BridgeRunnable(b,
                        "location.hash=" + JSONObject.quote(hash) + ";",
                        BRIDGE_EVAL_SECTION_OPEN),
                SECTION_OPEN_DELAY_MS);
    }

    private void paintStatusBar() {
        var window = getWindow();
        // Draws the app edge to edge, so the insets must be handled by hand; light-status-bar
        // false keeps the icons light on the dark green.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(STATUS_GREEN);
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(false);

        var content = findViewById(android.R.id.content);
        // Adds the strip only when the content view is a FrameLayout and only once, so repeated
        // calls never stack strips.
        if (!(content instanceof FrameLayout host) || statusScrim != null) return;
        statusScrim = new View(this);
        statusScrim.setBackgroundColor(STATUS_GREEN);
        statusScrim.setClickable(false);
        statusScrim.setFocusable(false);
        statusScrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Starts at zero height and is pinned to the top; sizeStatusScrim sets the real height.
        host.addView(statusScrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
    }

    /**
     * Converts the system-bar and cutout insets from device pixels to CSS pixels and sets the four
     * --safe-area-inset-* variables on the root element in one script.
     */
    private void publish(WindowInsetsCompat w) {
        var b = getBridge();
        if (b == null || b.getWebView() == null) return;
        var i = w.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        var d = getResources().getDisplayMetrics().density;
        // A zero or negative density would break the division, so it is treated as 1.
        if (d <= 0f) d = 1f;
        var script = "document.documentElement.style.setProperty('"
                + CSS_VAR_TOP + "','" + px(i.top, d) + "')"
                + ";document.documentElement.style.setProperty('"
                + CSS_VAR_BOTTOM + "','" + px(i.bottom, d) + "')"
                + ";document.documentElement.style.setProperty('"
                + CSS_VAR_LEFT + "','" + px(i.left, d) + "')"
                + ";document.documentElement.style.setProperty('"
                + CSS_VAR_RIGHT + "','" + px(i.right, d) + "')"
                + ";";
        // Posted to the WebView's message queue rather than evaluated inline.
        b.getWebView().post(new BridgeRunnable(b, script,
                BRIDGE_EVAL_PUBLISH_INSETS));
    }

    /**
     * Rounds to one decimal: 73 px at density 2.75 is 26.545, times 10 is 265.45, which rounds to
     * 265 and gives "26.5px".
     */
    private static String px(int pixels, float density) {
        return Math.round(pixels / density * 10f) / 10f + "px";
    }

    /**
     * Sets the strip height to the larger of the top inset and 44 dp, so at density 3 with a top
     * inset of 0 the strip is 132 px tall.
     */
    private void sizeStatusScrim(WindowInsetsCompat insets) {
        if (statusScrim == null) return;
        var top = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).top;
        var fallback = Math.round(ANDROID_FALLBACK_TOP_SAFE_DP *
                getResources().getDisplayMetrics().density);
        var height = Math.max(top, fallback);
        var lp = (FrameLayout.LayoutParams) statusScrim.getLayoutParams();
        // Layout params are reassigned only when the height changes, which avoids a relayout on
        // every inset pass.
        if (lp.height != height) {
            lp.height = height;
            statusScrim.setLayoutParams(lp);
        }
        statusScrim.bringToFront();
    }

    private static final String URI_SCHEME = "sunan";
    private static final String URI_HOST = "section";
    private static final String URI_HASH_HOME = "#/";
    private static final String URI_HASH_WIRD = "#/wird";
    private static final String URI_HASH_MOSQUE = "#/mosque";
    private static final String URI_HASH_MUSHAF = "#/mushaf";
    private static final String URI_HASH_ADHKAR = "#/adhkar";
    private static final String URI_HASH_ADHAN = "#/adhan";
    /**
     * Tags handed to BridgeRunnable that mark which kind of script it carries.
     */
    private static final int BRIDGE_EVAL_PUBLISH_INSETS = 0;
    private static final int BRIDGE_EVAL_SECTION_OPEN = 1;
    private static final long SECTION_OPEN_DELAY_MS = 400L;
    private static final String CSS_VAR_TOP = "--safe-area-inset-top";
    private static final String CSS_VAR_BOTTOM = "--safe-area-inset-bottom";
    private static final String CSS_VAR_LEFT = "--safe-area-inset-left";
    private static final String CSS_VAR_RIGHT = "--safe-area-inset-right";
    private static final float ANDROID_FALLBACK_TOP_SAFE_DP = 44f;

    /**
     * Null until paintStatusBar adds it, and it stays null if the content view is not a
     * FrameLayout.
     */
    private View statusScrim;
}
