package com.belnoria.app;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's player with the playback speed a device's player keeps, which its shadow lacks. As on
 * a device, a non-zero speed set on a paused player starts it.
 */
@Implements(MediaPlayer.class)
public class SpeedMediaPlayerShadow extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams next) {
        params = next;
        if (next.getSpeed() > 0 && getState() == State.PAUSED) start();
    }

    float speed() {
        return params.getSpeed();
    }
}
