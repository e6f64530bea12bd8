package com.belnoria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Names as the bridge registers them; getPlugin returns null for a missing one, and
     * assertNotNull reports it by name.
     */
    private static final String[] PLUGINS = {
        "MediaControls", "ErrorLog", "HomeWidget", "AuthTab", "Recite", "Gemini", "Packs", "Traces",
        "Studio", "Map", "Compass", "GoogleSignIn", "AdhkarVoice",
    };

    @Test
    public void startBuildsTheBridgeWithEveryPluginAndPublishesTheInsets() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        for (String name : PLUGINS) assertNotNull(name, activity.getBridge().getPlugin(name));
        String script = AppHost.lastScript();
        for (String side : new String[] {"top", "bottom", "left", "right"}) {
            assertTrue(script, script.contains("setProperty('--safe-area-inset-" + side + "','"));
        }
    }

    @Test
    public void sectionLinkSetsTheHashAtLaunchAndAsANewIntent() {
        ActivityController<MainActivity> app = AppHost.launch(link("wird"));
        assertEquals("location.hash=\"#\\/wird\";", afterSectionDelay());
        app.newIntent(link("nowhere"));
        // An unknown section falls back to the root hash.
        assertEquals("location.hash=\"#\\/\";", afterSectionDelay());
        app.newIntent(link("adhan"));
        assertEquals("location.hash=\"#\\/adhan\";", afterSectionDelay());
    }

    private static Intent link(String section) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("sunan://section/" + section));
    }

    private static String afterSectionDelay() {
        // Runs the main looper 400 ms ahead so the delayed hash script has been evaluated;
        // lastScript then returns the newest script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return AppHost.lastScript();
    }
}
