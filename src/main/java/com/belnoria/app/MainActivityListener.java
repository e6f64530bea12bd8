package com.belnoria.app;

import android.view.View;

import e0.p1_2;
import e0.t_2;

/** Insets listener for the main activity and action listener for the media controls plugin. */
public final class MainActivityListener implements PlaybackService.Listener, t_2 {
    public final Object target;

    public MainActivityListener(Object target) {
        this.target = target;
    }

    /**
     * Needs target to be a MainActivity, or the cast throws.
     */
    @Override
    public p1_2 f(View v, p1_2 insets) {
        return MainActivity.applyWindowInsets((MainActivity) target, v, insets);
    }

    /**
     * Needs target to be a MediaControlsPlugin. One instance serves only one of these two roles.
     */
    @Override
    public void onAction(String action) {
        MediaControlsPlugin.notifyAction((MediaControlsPlugin) target, action);
    }
}
