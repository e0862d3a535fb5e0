/*
 * Fills sample buffers through a native routine and keeps the phase, frequency and volume that
 * carry from one playback buffer to the next. Callers set targets. Each non-preview render ramps
 * from the current values to the targets, stores the targets as current and keeps the fractional
 * end phase, so the next buffer starts where this one ended. renderTimed wraps rendering with
 * timing logs, and a static preference-backed setting turns anti-aliasing on or off for playback
 * renders.
 */
package com.xyz.signal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Random;

/**
 * Holds the waveform state shared by the preview view and the playback thread. The mode, shape,
 * frequency and volume fields are volatile because generate() reads them on whichever thread
 * renders.
 */
class SignalGenerator {
  volatile int mode = 1;
  volatile int shape = 2;
  volatile float currentFrequency;
  volatile float targetFrequency;
  volatile float currentVolume;
  volatile float targetVolume;
  /**
   * Held in [0, 1) by generate and written only by non-preview renders.
   */
  float phase = 0F;
  /**
   * Added to the start phase only in previews; SignalView resets it to 0 before each draw.
   */
  float offset = 0F;
  /**
   * The timing fields are not volatile, so they belong to whichever thread calls renderTimed.
   */
  long lastSecond = 0;
  long accumulatedNanos = 0;

  public SignalGenerator(Context context) {
    // The static setting is built by the first generator and shared by every later one; later
    // contexts are not used for it.
    if (settings == null) {
      settings = new AntiAliasSetting(context);
    }
  }

  /**
   * With preview set, this renders a preview: fixed start phase per mode, unit frequency and
   * volume, no anti-aliasing. It leaves phase and the current values untouched, so a preview never
   * shifts playback.
   */
  private void generate(short[] sampleBuffer, float rate, boolean preview) {
    float startPhase = preview ? 0F : phase;
    if (preview && mode == 1) {
      startPhase = 0.25F;
    }
    if (preview && mode == 2) {
      startPhase = 1F;
    }
    if (preview && mode == 3) {
      startPhase = 0.75F;
    }
    if (preview && mode == 4) {
      startPhase = 0.25F;
    }

    startPhase += preview ? offset : 0F;

    float endFrequency = preview ? 1F : targetFrequency;
    float endVolume = preview ? 1F : targetVolume;
    float startFrequency = preview ? 1F : currentFrequency;
    float startVolume = preview ? 1F : currentVolume;
    // The native call fills sampleBuffer and returns the phase after the last sample.
    float endPhase = generateSignalNative(sampleBuffer, rate, mode, startPhase,
                                          startFrequency,
                                          endFrequency,
                                          startVolume,
                                          endVolume,
                                          (settings.antiAlias && !preview),
                                          shape);
    if (!preview) {
      currentFrequency = endFrequency;
      currentVolume = endVolume;
      // Only the fraction is kept, so an end phase of 3.4 is stored as 0.4.
      phase = endPhase - ((float)Math.floor(endPhase));
    }
  }

  static AntiAliasSetting settings;

  static Random random = new Random();

  static {
    // Runs when the class is first initialized, before any call to generateSignalNative.
    System.loadLibrary("native-lib");
  }

  static class AntiAliasSetting {
    public boolean antiAlias = true;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public AntiAliasSetting(Context context) {
      // Kept in a field because SharedPreferences holds registered listeners only weakly. Any key
      // change reloads the flag.
      listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          loadAntiAlias();
        }
      };

      prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
      prefs.registerOnSharedPreferenceChangeListener(listener);
      loadAntiAlias();
    }

    private void loadAntiAlias() {
      // The current value is the default, so a missing key leaves the flag as it was (true at
      // first).
      antiAlias = prefs.getBoolean("anti_alias", antiAlias);
      Log.i("PREF", "anti_alias " + antiAlias);
    }
  }

  native private static float generateSignalNative(short[] sampleBuffer, float rate, int mode,
                                                   float startPhase, float startFrequency, float endFrequency,
                                                   float startVolume, float endVolume, boolean aa, int shape);

  /**
   * Makes the next render start at the targets with no ramp; SignalTrack calls this when playback
   * sets up.
   */
  void snapshot() {
    currentFrequency = targetFrequency;
    currentVolume = targetVolume;
  }

  void setTargetFrequency(float f) {
    targetFrequency = f;
  }

  void setTargetVolume(float f) {
    targetVolume = f;
  }

  void setMode(int v) {
    mode = v;
  }

  /**
   * Generation time is summed and logged once the wall-clock second changes. For example, 20 ms
   * summed logs "2.0%".
   */
  public void renderTimed(short[] sampleBuffer, float rate, boolean preview) {
    long nanos = System.nanoTime();
    generate(sampleBuffer, rate, preview);
    long endNanos = System.nanoTime();
    accumulatedNanos += endNanos - nanos;
    // The check fires when the whole-second count of System.nanoTime changes. Because lastSecond
    // starts at 0, the first call logs whatever time it has measured.
    if (lastSecond != endNanos / 1_000_000_000L) {
      Log.i("TIME", (accumulatedNanos * 1. / 1_000_000_000) * 100 + "%");
      accumulatedNanos = 0L;
      lastSecond = endNanos / 1_000_000_000L;
    }
  }

  int getMode() {
    return mode;
  }

  float getTargetFrequency() {
    return targetFrequency;
  }

  float getTargetVolume() {
    return targetVolume;
  }
}
