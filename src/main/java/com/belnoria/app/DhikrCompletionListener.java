/*
 * Releases a finished MediaPlayer through Dhikr once its playback completes.
 */
package com.belnoria.app;

import android.media.MediaPlayer;

public final class DhikrCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mp) {
        Dhikr.releasePlayer(mp);
    }
}
