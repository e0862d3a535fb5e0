/*
 * Streams generated mono 16-bit audio at 44100 Hz to an AudioTrack on the Playback thread. setup
 * sizes and starts the track, syncs the generator and registers a listener. The listener stops
 * playback when background play is off and MainActivity is not resumed. writeChunk then renders
 * and writes one buffer per loop, and teardown undoes setup.
 */
package com.xyz.signal;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.util.Log;

class SignalTrack extends Playback {
  private SharedPreferences prefs;
  private SharedPreferences.OnSharedPreferenceChangeListener listener;
  private int sampleRate = 44100;
  private Context context;


  public SignalTrack(Context context) {
    this.context = context;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  private int bufferSize;
  private volatile AudioTrack audioTrack;
  private short[] buffer;
  private volatile SignalGenerator generator;


  @Override
  void setup() {
    int factor = 0;
    bufferSize = 0;
    // factor starts at 0, so the first pass gives 0. The loop takes multiples of the minimum size
    // until the result reaches 10000 bytes; a minimum of 3528 gives 3528, 7056, then 10584.
    while (bufferSize < 10000) {
      bufferSize = factor * AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
      factor++;
    }
    Log.i("SignalTrack", "bufferSize: " + bufferSize);
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    bufferSize = bufferSize / 4; // size of single sample buffer.
    // A short is two bytes, so bufferSize/2 shorts fill a quarter of the track buffer. For
    // example, 10584 becomes 2646, which gives 1323 shorts.
    buffer = new short[bufferSize / 2];

    if (generator != null) {
      generator.snapshot();
    }

    audioTrack.play();
    listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean allowBackground = sharedPreferences.getBoolean("allow_background", true);
        if (!allowBackground && !MainActivity.resumed) {
          stop();
        }
      }
    };
    prefs.registerOnSharedPreferenceChangeListener(listener);
  }

  public void setGenerator(SignalGenerator generator) {
    this.generator = generator;
  }

  @Override
  void teardown() {
    prefs.unregisterOnSharedPreferenceChangeListener(listener);
    audioTrack.stop();
    audioTrack.release();
    audioTrack = null;
  }

  @Override
  void writeChunk() {
    if (generator != null) {
      generator.renderTimed(buffer, sampleRate, false);
    }
    // This runs even without a generator, so the last rendered samples (or zeros) are written
    // again. A stream-mode write blocks until the data fits, which paces the loop.
    audioTrack.write(buffer, 0, buffer.length);
  }
}
