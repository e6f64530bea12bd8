/*
 * One listener class fills two roles: it forwards window insets to MainActivity and playback
 * actions to MediaControlsPlugin.
 */
package com.belnoria.app;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Insets listener for the main activity and action listener for the media controls plugin. */
public final class MainActivityListener implements PlaybackService.Listener, OnApplyWindowInsetsListener {
    /**
     * Held as Object because each role casts it; the insets path needs a MainActivity and the
     * action path a MediaControlsPlugin, or the cast throws ClassCastException.
     */
    public final Object target;

    public MainActivityListener(Object target) {
        this.target = target;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        return MainActivity.applyWindowInsets((MainActivity) target, v, insets);
    }

    @Override
    public void onAction(String action) {
        MediaControlsPlugin.notifyAction((MediaControlsPlugin) target, action);
    }
}
