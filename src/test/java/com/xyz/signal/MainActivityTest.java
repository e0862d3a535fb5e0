/*
 * These Robolectric tests drive MainActivity through its controls and then inspect the shared
 * generator, the track's thread and buffer, and the preview bitmap. Helpers draw the preview and
 * check that it covers every column, play until the generator's phase moves, and read the track's
 * private buffer by reflection. Another helper opens Settings and toggles a checkbox there. Each
 * test clears the static settings before building the activity and stops the track afterwards, so
 * neither settings nor a playback thread carry over into the next test.
 */
package com.xyz.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void start() {
    // The field is static, so a change a previous test made would otherwise persist.
    SignalGenerator.settings = null; // made afresh from this test's application
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void end() {
    // Stops any running playback thread so it cannot run on into the next test.
    activity.track.stop();
  }

  /** Draws the preview, checks that every column holds the wave's colour, and returns its pixels. */
  int[] drawPreview() {
    SignalView view = activity.signalView;
    // The canvas is thrown away; the check below reads the view's own bitmap.
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    for (int x = 0; x < view.bitmap.getWidth(); x++) {
      boolean drawn = false;
      // The inner loop stops at the first pixel that matches.
      for (int y = 0; y < view.bitmap.getHeight() && !drawn; y++) {
        drawn = view.bitmap.getPixel(x, y) == 0xFF0099CC;
      }
      assertTrue("column " + x, drawn);
    }
    Bitmap bitmap = view.bitmap;
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    return pixels;
  }

  /** Presses Play and waits until the generator's phase moves: a chunk has been written. */
  void playUntilAChunkIsWritten() throws InterruptedException {
    // Records the phase before pressing Play. The loop then polls at most 500 times, 10 ms apart
    // (about 5 s), and returns without failing if the phase never moves.
    float phase = activity.signalView.generator.phase;
    activity.play.performClick();
    for (int i = 0; i < 500 && activity.signalView.generator.phase == phase; i++) {
      Thread.sleep(10);
    }
  }

  /** Plays until a chunk is written, then stops; returns that chunk. */
  short[] playChunk() throws Exception {
    playUntilAChunkIsWritten();
    // A second click stops the track, so the buffer holds the last chunk written.
    activity.play.performClick();
    // The field is private, so it is read by reflection.
    Field buffer = SignalTrack.class.getDeclaredField("buffer");
    buffer.setAccessible(true);
    return (short[]) buffer.get(activity.track);
  }

  @Test
  public void startDrawsThePreviewAcrossItsWidthWithoutMovingPlaybacksPhase() {
    // A nonzero phase makes it visible if drawing the preview changes it.
    activity.signalView.generator.phase = 0.3F;
    drawPreview();
    assertEquals(0.3F, activity.signalView.generator.phase, 0);
    // Sets the width to a third of the height; a height of 300 gives a width of 100.
    activity.signalView.layout(0, 0, activity.signalView.getHeight() / 3, activity.signalView.getHeight());
    drawPreview(); // narrower than half its height: still one period
  }

  @Test
  public void playStreamsTheChosenToneAndStopEndsIt() throws Exception {
    activity.frequency.setProgress(441); // 100 samples a cycle
    activity.volume.setProgress(50);
    activity.play.performClick();
    assertEquals("Stop", activity.play.getText().toString());
    Thread thread = activity.track.thread;
    activity.track.start();
    // A second start while the track runs must keep the same thread.
    assertSame(thread, activity.track.thread);
    activity.play.performClick();
    // This is checked right after the click, so stop must have ended the thread before it
    // returned.
    assertFalse(activity.track.isRunning() || thread.isAlive());
    assertEquals("Play", activity.play.getText().toString());

    short[] chunk = playChunk();
    int max = 0;
    // The bound i + 100 < length keeps the comparison one cycle ahead inside the chunk.
    for (int i = 0; i + 100 < chunk.length; i++) {
      max = Math.max(max, chunk[i]);
      // With 100 samples a cycle, a sample repeats 100 samples later and flips its sign 50 samples
      // later, within 2 for rounding.
      assertEquals(chunk[i], chunk[i + 100], 2);
      assertEquals(-chunk[i], chunk[i + 50], 2);
    }
    // 8128 is half of 16256, matching the volume of 50.
    assertEquals(8128, max, 2);
  }

  @Test
  public void choosingAWaveformRedrawsThePreview() {
    int[] sine = drawPreview();
    ((Spinner) activity.findViewById(R.id.waveform)).setSelection(4);
    // Runs the pending main-thread work so the spinner's selection callback fires.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(5, activity.signalView.generator.getMode());
    assertFalse(Arrays.equals(sine, drawPreview()));
  }

  @Test
  public void pausingStopsPlaybackWhenBackgroundPlayIsOff() {
    // commit writes at once, so onPause sees false.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("allow_background", false).commit();
    activity.play.performClick();
    controller.pause();
    assertFalse(activity.track.isRunning());
  }

  /** Opens Settings from the menu, pausing the main screen, and clicks the preference at position. */
  void clickSetting(int position, String key) {
    shadowOf(activity).clickMenuItem(R.id.settings);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    // Pauses the main screen as real navigation would, so the change arrives while MainActivity is
    // paused.
    controller.pause();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    ListView list = settings.getListView();
    // The assertion expects the box unchecked after one click, so each key must start checked.
    list.performItemClick(null, position, list.getItemIdAtPosition(position));
    assertFalse(((CheckBoxPreference) settings.findPreference(key)).isChecked());
  }

  @Test
  public void turningAntiAliasingOffInSettingsLeavesPlaybacksSquareJumpsHard() throws Exception {
    ((Spinner) activity.findViewById(R.id.waveform)).setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    // At 2000 Hz a chunk holds many jumps between the two levels.
    activity.frequency.setProgress(2000);
    // With anti-aliasing on by default, more than 10 samples fall between the two levels.
    assertTrue(countInBetween(playChunk()) > 10);
    clickSetting(0, "anti_alias");
    assertFalse(SignalGenerator.settings.antiAlias);
    // With it off, every sample sits at one of the two levels.
    assertEquals(0, countInBetween(playChunk()));
  }

  /**
   * Counts the samples that are not at ±8128, the peak at half volume.
   */
  int countInBetween(short[] chunk) {
    int count = 0;
    for (short sample : chunk) {
      count += Math.abs(sample) == 8128 ? 0 : 1;
    }
    return count;
  }

  @Test
  public void turningBackgroundPlayOffWhileTheMainScreenIsPausedStopsPlayback() throws Exception {
    // Ensures playback has really begun before the main screen is paused.
    playUntilAChunkIsWritten();
    // onPause already ran while the preference was still on, so the stop must come from the
    // preference change itself.
    clickSetting(1, "allow_background");
    assertFalse(activity.track.isRunning());
  }
}
