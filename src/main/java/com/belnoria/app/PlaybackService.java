/*
 * Runs recitation audio as a foreground service. Static helpers such as play, resumeAudio,
 * pauseAudio, rate, update and stop pack a command into an Intent, and onStartCommand dispatches
 * it to the private playback methods. One MediaPlayer is held in player and replaced by each
 * startPlayback. While audio runs, a main-looper tick reports the position to the static events
 * sink every 500 ms. The update path caches title, artist, album, position and duration, so pause
 * and resume can redraw the notification and session state without the caller sending them again.
 * Notification and session button presses leave through emitAction, first to handler and then to
 * listener.
 */
package com.belnoria.app;

import compat.ApiCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Foreground media service for the in-app recitation player. It owns the
 * {@link MediaPlayer}, a {@link MediaSession} that drives the lock-screen /
 * notification media card, and the media-style notification itself.
 *
 * It requests audio focus before starting or resuming playback, and gives it back on pause and release.
 *
 * Callers drive it through {@link #play}/{@link #resumeAudio}/{@link #pauseAudio}/
 * {@link #rate}/{@link #update}/{@link #stop}. Progress, end and errors go back
 * through {@link PlayerEvents}; notification and session button presses go through
 * {@link #emitAction}, which offers them to {@link Handler} first and then to
 * {@link Listener}.
 */
public class PlaybackService extends Service {

    /**
     * Intent actions understood by onStartCommand; each static helper, or each notification button
     * built in button, sets exactly one of them.
     */
    static final String ACTION_PLAY = "com.belnoria.app.playback.PLAY";
    static final String ACTION_RESUME = "com.belnoria.app.playback.RESUME";
    static final String ACTION_PAUSE_AUDIO = "com.belnoria.app.playback.PAUSE_AUDIO";
    static final String ACTION_RATE = "com.belnoria.app.playback.RATE";
    static final String ACTION_UPDATE = "com.belnoria.app.playback.UPDATE";
    static final String ACTION_STOP = "com.belnoria.app.playback.STOP";
    static final String ACTION_BUTTON = "com.belnoria.app.playback.BUTTON";
    /**
     * Extra key carrying the button name ("previous", "play", "pause", "next" or "stop") on
     * ACTION_BUTTON intents.
     */
    static final String EXTRA_BUTTON = "button";
    /**
     * Used both when starting the foreground before API 29 and in later notify calls, so a refresh
     * replaces the posted notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 7301;

    private static final String CHANNEL = "playback_v2";

    /** The current player, or null. */
    private MediaPlayer player;
    /** True once the foreground notification has been started. */
    private boolean foreground;
    /** Latest requested speed, kept so a re-created player can restore it. */
    private float speed = 1f;

    /**
     * All tick scheduling and every removeCallbacks call go through this handler, so cancelling
     * here is what stops progress reports.
     */
    private final android.os.Handler clock = new android.os.Handler(Looper.getMainLooper());
    /**
     * Started by the prepared listener and by resumePlayback, and cancelled by pause, release,
     * error and completion; it reposts itself only after a successful report.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Reads player and the volatile events field once, so the null check and the calls
            // below use the same objects.
            MediaPlayer current = player;
            PlayerEvents sink = events;
            if (current == null || sink == null) return;
            // A pending 500 ms tick can land after the player was reset or released;
            // getDuration and getCurrentPosition then throw IllegalStateException,
            // so stop ticking instead of crashing.
            try {
                int d = current.getDuration();
                // Milliseconds become seconds, and a duration of zero or less is sent as 0; for
                // example, a position of 12345 ms and a duration of 60000 ms give time(12.345,
                // 60.0).
                sink.time(current.getCurrentPosition() / 1000.0, d > 0 ? d / 1000.0 : 0);
            } catch (IllegalStateException notReady) {
                return;
            }
            // Reached only after a report succeeds, so the loop ends by itself once the player is
            // gone, stops answering, or no sink is set.
            clock.postDelayed(this, 500);
        }
    };

    /** Service -> recitation engine: progress, end and error. */
    public interface PlayerEvents {
        /**
         * Both values are in seconds.
         */
        void time(double position, double duration);
        void ended();
        void error();
    }

    /** Service -> bridge: a notification / system control button was pressed. */
    public interface Listener {
        void onAction(String action);
    }

    /**
     * Gets the first chance at a button press. Returns true when it consumed it;
     * otherwise the press falls back to {@link #listener}.
     */
    public interface Handler {
        boolean handle(String action);
    }

    /**
     * Volatile static, so values set elsewhere are seen here without locking; emitAction copies it
     * into a local once before calling it.
     */
    static volatile Listener listener;

    /** Button-press hook consulted before {@link #listener}; see {@link Handler}. */
    static volatile Handler handler;

    /** Recitation-engine sink. */
    static volatile PlayerEvents events;

    /** Session behind the lock-screen / notification media controls. */
    private MediaSession session;
    /**
     * Assigned only in requestFocus on API 26+, and it holds the most recent request built there.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Last notification contents given to show; redraw feeds them back through show, so a pause or
     * resume changes only the playing flag and the speed.
     */
    private String noticeTitle = "";
    private String noticeArtist = "";
    private String noticeAlbum = "";
    /**
     * Stored in milliseconds, converted from the seconds in the update intent; redraw divides by
     * 1000 again, so 12.5 s is kept as 12500 and sent back as 12.5.
     */
    private long noticePosition;
    private long noticeDuration;
    /**
     * Read by build for the ongoing flag and for the play/pause button, and by show for the
     * session state.
     */
    private boolean playing;

    /** Starts (or refreshes) the ongoing notification + lock-screen media card. */
    public static void update(Context context, Intent intent, boolean foreground) {
        // putExtras copies the caller's title, artist, album, playing, position, duration and rate
        // extras onto the service intent, where show reads them.
        Intent next = new Intent(context, PlaybackService.class).setAction(ACTION_UPDATE).putExtras(intent);
        // Only a foreground start goes through startForegroundService on API 26+.
        if (foreground && Build.VERSION.SDK_INT >= 26) ApiCompat.startForegroundService(context, next);
        else context.startService(next);
    }

    /**
     * Sent with plain startService; onStartCommand releases the player, removes the foreground
     * notification and stops the service.
     */
    public static void stop(Context context) {
        context.startService(new Intent(context, PlaybackService.class).setAction(ACTION_STOP));
    }

    /** Plays {@code url}; on error calls {@link PlayerEvents#error()}. */
    public static void play(Context context, String url, float rate) {
        // The rate is sent as a double and cast back to float in onStartCommand. On API 26+ PLAY
        // always uses startForegroundService, and the ACTION_PLAY branch calls ensureForeground at
        // once.
        Intent begin = new Intent(context, PlaybackService.class).setAction(ACTION_PLAY)
            .putExtra("url", url).putExtra("rate", (double) rate);
        if (Build.VERSION.SDK_INT >= 26) ApiCompat.startForegroundService(context, begin);
        else context.startService(begin);
    }

    /** Resumes the current recitation (foregrounds the service). */
    public static void resumeAudio(Context context) {
        Intent next = new Intent(context, PlaybackService.class).setAction(ACTION_RESUME);
        if (Build.VERSION.SDK_INT >= 26) ApiCompat.startForegroundService(context, next);
        else context.startService(next);
    }

    /** Pauses the recitation audio but keeps position and the notification alive. */
    public static void pauseAudio(Context context) {
        // Does not foreground the service: pausePlayback only pauses, gives back focus and redraws,
        // and redraw does nothing while the service is not in the foreground.
        context.startService(new Intent(context, PlaybackService.class).setAction(ACTION_PAUSE_AUDIO));
    }

    /** Applies a new playback speed to the current/re-created player. */
    public static void rate(Context context, float rate) {
        // Handled by applyRate, which stores the speed even when no player exists, so a later
        // resume uses it.
        context.startService(new Intent(context, PlaybackService.class)
            .setAction(ACTION_RATE).putExtra("rate", (double) rate));
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created once per service instance and released in onDestroy; build attaches its token to
        // every notification.
        session = new MediaSession(this, "sunan-recitation");
        // Session transport controls do not touch the player here; they become the same action
        // names the notification buttons use and go to emitAction.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { emitAction("play"); }
            @Override public void onPause() { emitAction("pause"); }
            @Override public void onSkipToPrevious() { emitAction("previous"); }
            @Override public void onSkipToNext() { emitAction("next"); }
            @Override public void onStop() { emitAction("stop"); }
        });
        session.setActive(true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist only from API 26; setup runs only when findPlaybackChannel returns null,
        // so later service starts do not rebuild the channel.
        if (Build.VERSION.SDK_INT >= 26 && manager != null
                && ApiCompat.findPlaybackChannel(manager) == null) {
            NotificationChannel channel = ApiCompat.newPlaybackChannel(
                getString(R.string.playback_channel));
            ApiCompat.configureBadge(channel);
            ApiCompat.configureSound(channel);
            ApiCompat.configureVibration(channel);
            ApiCompat.configureLockscreen(channel);
            manager.createNotificationChannel(channel);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // For a null intent, action stays null, and ACTION_BUTTON.equals(null) is false, so
        // getStringExtra below is only reached on a non-null intent.
        String action = intent == null ? null : intent.getAction();
        // Button presses only need to be handed on; they never touch the player here.
        if (ACTION_BUTTON.equals(action)) {
            emitAction(intent.getStringExtra(EXTRA_BUTTON));
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action) || intent == null) {
            // Stop, or a null intent that carries nothing to play: release and leave.
            releasePlayer();
            finish();
            return START_NOT_STICKY;
        }
        if (ACTION_PLAY.equals(action)) {
            // Foregrounds before the asynchronous prepare begins, not only once audio actually
            // starts.
            ensureForeground();
            startPlayback(intent.getStringExtra("url"), (float) intent.getDoubleExtra("rate", 1.0));
            return START_NOT_STICKY;
        }
        if (ACTION_PAUSE_AUDIO.equals(action)) {
            pausePlayback();
            return START_NOT_STICKY;
        }
        if (ACTION_RESUME.equals(action)) {
            ensureForeground();
            resumePlayback();
            return START_NOT_STICKY;
        }
        if (ACTION_RATE.equals(action)) {
            applyRate((float) intent.getDoubleExtra("rate", 1.0));
            return START_NOT_STICKY;
        }
        // An unknown action falls through and does nothing; every branch returns START_NOT_STICKY,
        // so the system does not restart a killed service to redeliver commands.
        if (ACTION_UPDATE.equals(action)) show(intent);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        releasePlayer();
        session.setActive(false);
        session.release();
        super.onDestroy();
    }

    /** Completion: stops the tick and reports the end to the engine. */
    void notifyEnded(MediaPlayer done) {
        clock.removeCallbacks(tick);
        PlayerEvents sink = events;
        if (sink != null) sink.ended();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * With handler unset, or when it returns false, the press goes to listener; with neither set
     * it is dropped. For example, if handler returns true for "next", listener never sees it.
     */
    private static void emitAction(String action) {
        Handler owned = handler;
        if (owned == null || !owned.handle(action)) {
            Listener sink = listener;
            if (sink != null) sink.onAction(action);
        }
    }

    /** Foregrounds before playback or a resume starts. */
    private void ensureForeground() {
        // Guarded by the flag, so repeated PLAY or RESUME commands do not post a second
        // placeholder.
        if (foreground) return;
        // The placeholder uses the channel name as its title and empty text until an update intent
        // supplies real metadata through show.
        Notification first = build(getString(R.string.playback_channel), "",
            BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        // API 29+ also names the media playback type; older versions start without it.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIFICATION_ID, first);
        foreground = true;
    }

    private void pausePlayback() {
        // The tick is cancelled first, so no progress report arrives for a paused player.
        clock.removeCallbacks(tick);
        MediaPlayer current = player;
        // Cleared even when there is no player, so the redraw shows the play button and a
        // non-ongoing notification.
        playing = false;
        // pause is called only while isPlaying is true; an IllegalStateException from a player in
        // a state that cannot answer is ignored.
        if (current != null) try { if (current.isPlaying()) current.pause(); } catch (IllegalStateException ignored) {}
        abandonFocus();
        redraw();
    }

    private void resumePlayback() {
        MediaPlayer current = player;
        // With no player, the last url is prepared again from the start at the saved speed; if no
        // url was ever played, resume does nothing.
        if (current == null) {
            if (!playingUrl.isEmpty()) startPlayback(playingUrl, speed);
            return;
        }
        // Take audio focus again on resume, not only in startPlayback. If the
        // player can no longer be started, prepare the same url again.
        try {
            requestFocus();
            current.start();
            applyRate(speed);
            playing = true;
            // post rather than postDelayed gives an immediate progress report after resuming.
            clock.post(tick);
            redraw();
        } catch (IllegalStateException notResumable) {
            startPlayback(playingUrl, speed);
        }
    }

    /**
     * Last url given to startPlayback; empty until the first play, and kept after a release so
     * resume can prepare it again.
     */
    private String playingUrl = "";

    private void applyRate(float requested) {
        // Zero or negative rates fall back to 1; for example, a request of -2 is stored as 1.0.
        speed = requested > 0 ? requested : 1f;
        MediaPlayer current = player;
        if (current == null) return;
        // IllegalStateException covers a player that is not ready, and IllegalArgumentException a
        // speed the player rejects; in both cases speed stays stored for the next start. A non-zero
        // speed starts a paused player, so a paused one keeps it stored for its resume.
        try {
            if (!current.isPlaying()) return;
            PlaybackParams params = current.getPlaybackParams();
            current.setPlaybackParams(params.setSpeed(speed));
        } catch (IllegalStateException ignored) {
        } catch (IllegalArgumentException unsupportedSpeed) {
        }
    }

    private void startPlayback(String url, float requestedRate) {
        // A missing url is reported as an error, and the current player is left untouched.
        if (url == null || url.isEmpty()) { reportError(); return; }
        speed = requestedRate > 0 ? requestedRate : 1f;
        // The old player and its tick go first, so only one player exists at a time.
        releasePlayer();
        playingUrl = url;
        MediaPlayer next = new MediaPlayer();
        player = next;
        next.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
        // A partial wake lock keeps the CPU running while the screen is off during playback.
        next.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        next.setOnPreparedListener(ready -> {
            // Ignores a prepare that finishes after a newer startPlayback or a release has
            // replaced player, so a stale stream never starts.
            if (player != next) return;
            requestFocus();
            ready.start();
            // speed is read when preparation ends, so a rate command that arrived while preparing
            // is applied here.
            applyRate(speed);
            // Removing before posting keeps a single tick loop running.
            clock.removeCallbacks(tick);
            clock.post(tick);
        });
        next.setOnCompletionListener(new PlaybackCompletionListener(this, 1));
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        next.setOnErrorListener((errored, what, extra) -> { reportError(); return true; });
        // Preparation is asynchronous: setDataSource failures are reported at once, and later
        // failures come through the error listener.
        try { next.setDataSource(url); next.prepareAsync(); }
        catch (IOException | IllegalArgumentException | IllegalStateException fault) { reportError(); }
    }

    private void reportError() {
        clock.removeCallbacks(tick);
        PlayerEvents sink = events;
        if (sink != null) sink.error();
    }

    private void releasePlayer() {
        clock.removeCallbacks(tick);
        abandonFocus();
        MediaPlayer current = player;
        player = null;
        // player is set to null before reset, so a prepared callback or a tick already queued
        // finds no current player and does nothing.
        if (current == null) return;
        // reset/release can throw IllegalStateException; the player object is dropped either way.
        try { current.reset(); current.release(); } catch (IllegalStateException ignored) {}
    }

    /** Tears the foreground notice down and stops the service. */
    private void finish() {
        // Release the player and its queued tick first.
        releasePlayer();
        // Clearing the flag lets a later PLAY on the same instance foreground the service again.
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        stopSelf();
    }

    private void show(Intent source) {
        String title = source.getStringExtra("title");
        String artist = source.getStringExtra("artist");
        String album = source.getStringExtra("album");
        // Missing text extras are cached as empty strings, so redraw never sends null back.
        noticeTitle = title == null ? "" : title;
        noticeArtist = artist == null ? "" : artist;
        noticeAlbum = album == null ? "" : album;
        playing = source.getBooleanExtra("playing", false);
        // Seconds in the intent become milliseconds; for example, a position of 12.5 becomes
        // 12500.
        noticePosition = (long) (source.getDoubleExtra("position", 0) * 1000);
        noticeDuration = (long) (source.getDoubleExtra("duration", 0) * 1000);
        float noticeRate = (float) source.getDoubleExtra("rate", 1d);
        Bitmap cover = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        android.media.MediaMetadata.Builder metadata = new android.media.MediaMetadata.Builder()
            .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, album);
        if (cover != null) metadata.putBitmap(android.media.MediaMetadata.METADATA_KEY_ART, cover);
        // Duration is published only when positive, so an unknown length leaves the key unset.
        if (noticeDuration > 0) metadata.putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, noticeDuration);
        session.setMetadata(metadata.build());
        // The system moves the shown position forward from this timestamp at the given speed; a
        // paused state passes speed 0, so the position stays fixed.
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                noticePosition, playing ? noticeRate : 0f, SystemClock.elapsedRealtime())
            .build());
        Notification next = build(title, artist, cover);
        // Later updates go through notify with the same id, replacing the posted notification.
        if (!foreground) {
            // First notice: start the foreground with it.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, next, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIFICATION_ID, next);
            foreground = true;
        } else {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.notify(NOTIFICATION_ID, next);
        }
    }

    /** Re-publishes the ongoing shade using the current playing state. */
    private void redraw() {
        // Before the foreground starts there is nothing shown to refresh, so a pause or resume
        // alone never starts the foreground here.
        if (!foreground) return;
        // Packs the cached values under the same keys and units that show reads, so one path
        // serves both caller updates and redraws.
        Intent moment = new Intent();
        moment.putExtra("title", noticeTitle);
        moment.putExtra("artist", noticeArtist);
        moment.putExtra("album", noticeAlbum);
        moment.putExtra("playing", playing);
        moment.putExtra("position", noticePosition / 1000d);
        moment.putExtra("duration", noticeDuration / 1000d);
        // Sends the current stored speed, not the rate from the caller's last update.
        moment.putExtra("rate", (double) speed);
        show(moment);
    }

    private Notification build(String title, String artist, Bitmap cover) {
        // Opens MainActivity and brings an existing instance to the top instead of stacking a new
        // one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationFactory.playbackNotificationBuilder(this) : new Notification.Builder(this);
        // setOngoing follows playing, so a paused notification can be swiped away. The compact
        // view shows actions 0, 1 and 2 (previous, play or pause, next), and stop appears only
        // when expanded.
        builder.setSmallIcon(R.drawable.ic_stat_notify).setContentTitle(title).setContentText(artist)
            .setContentIntent(open).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true).setShowWhen(false).setOngoing(playing)
            .addAction(button(android.R.drawable.ic_media_previous, R.string.playback_previous, "previous", 1))
            .addAction(playing ? button(android.R.drawable.ic_media_pause, R.string.playback_pause, "pause", 2)
                : button(android.R.drawable.ic_media_play, R.string.playback_play, "play", 2))
            .addAction(button(android.R.drawable.ic_media_next, R.string.playback_next, "next", 3))
            .addAction(button(android.R.drawable.ic_menu_close_clear_cancel, R.string.playback_close, "stop", 4))
            .setColor(0xFF0F6E56)
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        if (cover != null) builder.setLargeIcon(cover);
        return builder.build();
    }

    /**
     * Each button gets its own request code, so the four PendingIntents stay distinct; with a
     * shared code, FLAG_UPDATE_CURRENT would make every button carry the last action's extra.
     */
    private Notification.Action button(int icon, int label, String action, int request) {
        PendingIntent pressed = PendingIntent.getService(this, request,
            new Intent(this, PlaybackService.class).setAction(ACTION_BUTTON).putExtra(EXTRA_BUTTON, action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), getString(label), pressed).build();
    }

    /** Gives back the focus that requestFocus took, so other apps can play again. */
    private void abandonFocus() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager != null && focusRequest != null) manager.abandonAudioFocusRequest(focusRequest);
    }

    /**
     * Called on every start and resume; the result of the request is not read, and the caller
     * starts the player afterwards either way.
     */
    private void requestFocus() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager == null) return;
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
        // On API 26+ the built request is kept in focusRequest; older versions use the
        // stream-based call with no focus-change listener.
        if (Build.VERSION.SDK_INT >= 26) ApiCompat.requestAudioFocus(manager, focusRequest =
            NotificationFactory.audioFocusBuilder()
                .setAudioAttributes(attributes).build());
        else manager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
}
