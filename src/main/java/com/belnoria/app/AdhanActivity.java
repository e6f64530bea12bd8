package com.belnoria.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The full-screen adhan shown over the lock screen at prayer time.
 *
 * <p>Stopping comes only from an explicit action: the stop button, or volume-down pressed three
 * times in a short window. A touch on the screen does nothing.
 */
public class AdhanActivity extends Activity {

  static final String TAG = "SunanAdhan";
  /**
   * Three presses stop the adhan only if the first and third fall within this many milliseconds.
   */
  private static final long PRESS_WINDOW_MS = 1500L;

  private static final String[] BACKGROUNDS = {
    "mosque", "mihrab", "night", "pattern", "sunset", "marble", "desert",
  };

  /** Backgrounds that are light enough to need dark ink instead of cream. */
  private static final Set<String> LIGHT = new HashSet<>(Arrays.asList("marble"));

  private static final int GREEN = Color.parseColor("#0B3D2E");
  private static final int GOLD = Color.parseColor("#C9A227");
  private static final int CREAM = Color.parseColor("#F7F3E9");
  private static final int INK = Color.parseColor("#2C241B");

  /**
   * A ring of the last three volume-down times. pressCount counts every press and picks the slot.
   */
  private final long[] presses = new long[3];
  private int pressCount = 0;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private TextView prayerView;
  private TextView timeView;
  private TextView lineView;
  private ImageView background;

  /** Set once the adhan has been heard playing; used to close the screen when it finishes. */
  private boolean wasPlaying = false;
  /**
   * Polls playback once a second. The close is armed only after playback has been seen, so a
   * screen shown before the sound starts is not shut at once.
   */
  private final Runnable watch =
      new Runnable() {
        @Override
        public void run() {
          boolean playing = Adhan.isPlaying();
          if (wasPlaying && !playing) {
            // Close the screen a few seconds after the adhan ends.
            handler.postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    stopAdhan("adhan ended");
                  }
                },
                4000);
            // Not rescheduling ends the polling, and the delayed close runs once.
            return;
          }
          wasPlaying = wasPlaying || playing;
          handler.postDelayed(this, 1000);
        }
      };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    showOverLockScreen();
    // Volume keys control the media stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // build() must run before bind(), which writes into the views it creates.
    setContentView(build());
    bind(getIntent());
    handler.postDelayed(watch, 1000);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A new alarm reaches the open screen here. setIntent keeps getIntent() current, and bind()
    // refreshes the views in place.
    setIntent(intent);
    bind(intent);
  }

  @Override
  public void onDestroy() {
    // Drops the pending poll so it cannot run after the screen is gone.
    handler.removeCallbacks(watch);
    super.onDestroy();
  }

  /**
   * Stops on triple volume-down while the adhan plays. The repeat-count check lets a held key count
   * as a single press rather than counting several times.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // volumeDownPressed records a press, so it is checked last. Presses count only while the adhan
    // plays, and a held key counts only on its first event. Returning true consumes the matching
    // press; all others pass on to the default handling.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        && Adhan.isPlaying()
        && event.getRepeatCount() == 0
        && volumeDownPressed(event.getEventTime())) {
      stopAdhan("volume-down x3");
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void showOverLockScreen() {
    // From API 27 the show-when-locked and turn-screen-on window flags are deprecated in favour of
    // activity calls. Older releases still need the flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      AdhanWindowFlags.enableShowWhenLocked(this);
      AdhanWindowFlags.enableTurnScreenOn(this);
    } else {
      //noinspection deprecation
      getWindow()
          .addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // Keep the screen on while the adhan plays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Tint the system bars to the palette.
    getWindow().setStatusBarColor(GREEN);
    getWindow().setNavigationBarColor(GREEN);

    KeyguardManager kg = getSystemService(KeyguardManager.class);
    Log.i(TAG, "full-screen adhan shown, locked=" + (kg != null && kg.isKeyguardLocked()));
  }

  private void bind(Intent intent) {
    SharedPreferences prefs = getSharedPreferences("sunan_widget", MODE_PRIVATE);
    String prayer = intent == null ? null : intent.getStringExtra("name");
    String time = intent == null ? null : intent.getStringExtra("time");

    prayerView.setText(prayer == null ? "" : prayer);
    timeView.setText(time == null ? "" : time);
    lineView.setText(getString(R.string.adhan_now, prayer == null ? "" : prayer));

    String bg = prefs.getString("adhanBg", "mosque");
    background.setImageBitmap(backgroundBitmap(this, bg));
    // An unknown name shows the mosque picture and is not in LIGHT, so it keeps the cream text
    // that suits that picture.
    boolean light = LIGHT.contains(bg);
    int textColor = light ? INK : CREAM;
    prayerView.setTextColor(textColor);
    lineView.setTextColor(textColor);
    timeView.setTextColor(light ? Color.parseColor("#7D6A3E") : GOLD);

    // Found by its tag, which must match the one set in build(). With no saved source the credit
    // is left blank.
    TextView credit = getWindow().getDecorView().findViewWithTag("source");
    String source = prefs.getString("adhanSource", "");
    if (credit != null) {
      credit.setText(source.isEmpty() ? "" : getString(R.string.adhan_source, source));
    }

    Log.i(TAG, "full-screen adhan: prayer=" + prayer + " time=" + time + " background=" + bg);
  }

  /**
   * The bundled picture a background name resolves to. An unknown name falls back to the mosque,
   * and a file that cannot be read leaves no picture.
   */
  public static Bitmap backgroundBitmap(Context context, String choice) {
    // Only names in BACKGROUNDS reach the asset path, e.g. public/adhan/bg/night.webp. Any other
    // name, null included, stays on the first entry.
    String file = BACKGROUNDS[0];
    for (String known : BACKGROUNDS) {
      if (known.equals(choice)) file = known;
    }
    try (InputStream in =
        context.getAssets().open("public/adhan/bg/" + file + ".webp")) {
      // Data that cannot be decoded also gives null, and the green root colour then shows instead.
      return BitmapFactory.decodeStream(in);
    } catch (IOException missing) {
      return null;
    }
  }

  private View build() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(GREEN);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    background = new ImageView(this);
    background.setScaleType(ImageView.ScaleType.CENTER_CROP);
    root.addView(
        background,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    // Base padding. The insets listener below repeats these values and adds the bars, so change
    // both together.
    column.setPadding(dp(24), dp(40), dp(24), dp(28));

    TextView brand = text(18, GOLD, R.font.plex_arabic_bold);
    brand.setText(R.string.adhan_brand);
    column.addView(brand);

    column.addView(rule());

    // Weighted empty space above and below is what centres a block in a column.
    column.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

    lineView = text(18, CREAM, R.font.plex_arabic_medium);
    column.addView(lineView);

    prayerView = text(64, CREAM, R.font.plex_arabic_bold);
    column.addView(prayerView);

    timeView = text(44, GOLD, R.font.plex_arabic_bold);
    column.addView(timeView);

    column.addView(rule());

    TextView stop = text(18, CREAM, R.font.plex_arabic_bold);
    stop.setText(R.string.adhan_stop);
    stop.setContentDescription(getString(R.string.adhan_stop));
    // Semi-transparent so the photograph still shows through it.
    GradientDrawable pill = new GradientDrawable();
    pill.setCornerRadius(dp(24));
    pill.setStroke(dp(1), GOLD);
    // Alpha 90 of 255 is about 35% opacity.
    pill.setColor(Color.argb(90, 3, 20, 15));
    stop.setBackground(pill);
    stop.setMinHeight(dp(56));
    stop.setPadding(dp(32), dp(8), dp(32), dp(8));
    stop.setOnClickListener(v -> stopAdhan("button"));
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    lp.setMargins(0, dp(20), 0, dp(8));
    column.addView(stop, lp);

    // Explains the volume-down stop.
    TextView hint = text(14, CREAM, R.font.plex_arabic_medium);
    hint.setAlpha(0.85f);
    hint.setText(R.string.adhan_volume_hint);
    column.addView(hint);

    // Pairs with the spacer above. Equal weights split the free space evenly.
    column.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

    // Credit for the recording, filled in by bind().
    TextView source = text(12, CREAM, R.font.plex_arabic_medium);
    source.setTag("source");
    GradientDrawable chip = new GradientDrawable();
    chip.setCornerRadius(dp(20));
    // Alpha 170 of 255 is about 67% opacity.
    chip.setColor(Color.argb(170, 3, 20, 15));
    source.setBackground(chip);
    source.setPadding(dp(14), dp(6), dp(14), dp(6));
    LinearLayout.LayoutParams slp =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    slp.gravity = Gravity.CENTER_HORIZONTAL;
    column.addView(source, slp);

    root.addView(
        column,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Keep the column clear of the status and navigation bars.
    root.setOnApplyWindowInsetsListener(
        (v, insets) -> {
          column.setPadding(
              dp(24),
              dp(40) + insets.getSystemWindowInsetTop(),
              dp(24),
              dp(28) + insets.getSystemWindowInsetBottom());
          return insets;
        });
    return root;
  }

  /**
   * Sizes are in sp so they follow the user's font scale.
   */
  private TextView text(float sp, int color, int font) {
    TextView view = new TextView(this);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    view.setTypeface(font(font));
    view.setGravity(Gravity.CENTER);
    view.setTextDirection(View.TEXT_DIRECTION_RTL);
    return view;
  }

  /** Plex from the bundled resources, but optional: a missing font must not stop the adhan. */
  private Typeface font(int res) {
    // getFont throws when the resource is missing and may return null. Both cases fall back to the
    // bold system font, even where the medium weight was asked for.
    try {
      Typeface loaded = ResourcesCompat.getFont(this, res);
      if (loaded != null) return loaded;
    } catch (RuntimeException ignored) {
      // fall through to the system font
    }
    return Typeface.DEFAULT_BOLD;
  }

  private View rule() {
    View line = new View(this);
    line.setBackgroundColor(GOLD);
    line.setAlpha(0.7f);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(160), dp(1));
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    lp.setMargins(0, dp(10), 0, dp(10));
    line.setLayoutParams(lp);
    return line;
  }

  /**
   * Shared by the button, the triple volume-down and the close after playback ends.
   */
  private void stopAdhan(String source) {
    Log.i(TAG, "adhan stopped by " + source);
    Adhan.stop(this);
    finish();
  }

  /**
   * Records one press and reports whether the oldest of the last three is at most PRESS_WINDOW_MS
   * before this one. After the increment, pressCount % 3 points at that oldest slot. Presses at 0,
   * 600 and 1200 ms give 1200 - 0 = 1200, which is within 1500, so they stop the adhan. A fourth
   * press at 2000 is compared with 600. Fewer than three presses never match, and the count is
   * never reset.
   */
  private boolean volumeDownPressed(long now) {
    presses[pressCount % presses.length] = now;
    pressCount++;
    Log.i(TAG, "volume-down press " + pressCount);
    if (pressCount < presses.length) return false;
    return now - presses[pressCount % presses.length] <= PRESS_WINDOW_MS;
  }

  /**
   * Rounds to whole pixels: 24 dp at density 2.0 gives 48 px.
   */
  private int dp(float v) {
    return Math.round(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
  }
}
