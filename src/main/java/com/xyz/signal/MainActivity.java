/*
 * Builds the main screen and hands the SignalView's generator to a new SignalTrack, so the preview
 * and playback read one shared generator. The seek bars write target frequency and volume into
 * that generator on every change, and the spinner sets its mode and redraws the preview. The
 * button starts or stops the track and then relabels itself. The static resumed flag marks the
 * span when this screen is in front, and onPause stops the track only when the "allow_background"
 * preference is off.
 */
package com.xyz.signal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

/**
 * The main screen: the preview, the waveform choice, frequency and volume, and Play/Stop. The view's
 * generator also feeds the track.
 */
public class MainActivity extends Activity {
  /** True from onResume to onPause; SignalTrack reads it. */
  static boolean resumed = false;

  SignalView signalView;
  SignalTrack track;
  Button play;
  SeekBar frequency;
  SeekBar volume;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    signalView = findViewById(R.id.signal);
    // The track is built before the view gets it, and is given the view's generator, so both draw
    // from the same state.
    track = new SignalTrack(this);
    track.setGenerator(signalView.generator);
    signalView.setTrack(track);

    frequency = findViewById(R.id.frequency);
    volume = findViewById(R.id.volume);
    SeekBar.OnSeekBarChangeListener targets = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setTargets();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    };
    frequency.setOnSeekBarChangeListener(targets);
    volume.setOnSeekBarChangeListener(targets);
    // Runs once at start so the generator's targets match the bars' starting positions before any
    // change event fires.
    setTargets();

    Spinner waveform = findViewById(R.id.waveform);
    waveform.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions start at 0 and modes start at 1, so position 0 gives mode 1 and
        // position 4 gives mode 5.
        signalView.generator.setMode(position + 1);
        // Redraws the preview so it shows the new mode.
        signalView.invalidate();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    play = findViewById(R.id.play);
    play.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (track.isRunning()) {
          track.stop();
        } else {
          track.start();
        }
        // Runs after the toggle, so the label shows the new running state.
        showState();
      }
    });
  }

  /** Frequency in Hz and volume from 0 to 1 as the targets. */
  void setTargets() {
    // Progress is used directly as Hz, so progress 441 gives 441 Hz.
    signalView.generator.setTargetFrequency(frequency.getProgress());
    // Dividing by 100 maps progress 50 to a volume of 0.5.
    signalView.generator.setTargetVolume(volume.getProgress() / 100F);
  }

  /** The button names what it will do. */
  void showState() {
    play.setText(track.isRunning() ? R.string.stop : R.string.play);
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // The track may have stopped while this screen was paused, so the label is refreshed on
    // return.
    showState();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The flag is cleared whether or not playback goes on.
    resumed = false;
    // The default is true, so when the preference is absent playback keeps going in the
    // background.
    if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("allow_background", true)) {
      track.stop();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the track no matter what the preference says, so playback does not outlive the
    // activity.
    track.stop();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.settings) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    // Any other item goes to the default handling.
    return super.onOptionsItemSelected(item);
  }
}
