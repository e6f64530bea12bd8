/*
 * Routes a MediaPlayer completion by kind, either to Adhan's release or to the playback service's
 * end notice.
 */
package com.belnoria.app;

import android.content.Context;
import android.media.MediaPlayer;

/** Completion listener shared by the adhan player (kind 0) and the playback service. */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Context context;

    public PlaybackCompletionListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        switch (kind) {
            case 0 -> Adhan.releasePlayer(context, mp);
            // Any kind other than 0 casts context to PlaybackService, so it must be one or this
            // throws ClassCastException.
            default -> ((PlaybackService) context).notifyEnded(mp);
        }
    }
}
