/*
 * These tests render buffers straight from a SignalGenerator at 44100 samples a second. Each
 * starts from 441 Hz and full volume with anti-aliasing off. They check each mode's shape and peak
 * range, the glide from current values to targets within one buffer, and that a buffer carries on
 * from the phase where the last one ended. They also check that anti-aliasing changes only the
 * samples beside the square's and sawtooth's jumps.
 */
package com.xyz.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignalGeneratorTest {
  SignalGenerator generator;

  @Before
  public void create() {
    // The field is static; clearing it lets the constructor build fresh settings for this test.
    SignalGenerator.settings = null;
    generator = new SignalGenerator(RuntimeEnvironment.getApplication());
    // Turned off so the shapes are exact unless a test turns it back on.
    SignalGenerator.settings.antiAlias = false;
    generator.setTargetFrequency(441); // 100 samples a cycle
    generator.setTargetVolume(1);
    // A render then begins at 441 Hz and full volume instead of gliding up to them.
    generator.snapshot();
  }

  short[] render(int mode, int samples) {
    generator.setMode(mode);
    short[] buffer = new short[samples];
    // At 44100 samples a second, 441 Hz gives 100 samples a cycle.
    generator.renderTimed(buffer, 44100, false);
    return buffer;
  }

  @Test
  public void eachModeHasItsFormAndRange() {
    // Samples at 0.1, 0.35, 0.6 and 0.85 of a cycle.
    int[][] forms = {
        {9555, 13151, -9555, -13151}, // sine
        {16256, 16256, -16256, -16256}, // square
        {-9754, 6502, 9754, -6502}, // triangle
        {-13005, -4877, 3251, 11379}}; // sawtooth
    for (int mode = 1; mode <= 5; mode++) {
      generator.phase = 0;
      short[] buffer = render(mode, 1000);
      int min = 0;
      int max = 0;
      for (int i = 0; i < buffer.length; i++) {
        min = Math.min(min, buffer[i]);
        max = Math.max(max, buffer[i]);
        // i / 25 % 4 picks the column; i = 60 gives 2, the third column.
        if (mode < 5 && i % 25 == 10) {
          assertEquals(forms[mode - 1][i / 25 % 4], buffer[i], 2);
        }
      }
      // Every mode, noise included, must peak between 15000 and 16256 in size on both sides.
      assertTrue(min >= -16256 && min < -15000 && max <= 16256 && max > 15000);
    }
    short[] noise = render(5, 200); // not tied to the phase
    // The two halves differ, so noise does not repeat at the 100-sample period.
    assertFalse(Arrays.equals(Arrays.copyOf(noise, 100), Arrays.copyOfRange(noise, 100, 200)));
  }

  @Test
  public void aBufferGlidesFromTheCurrentValuesToTheTargets() {
    generator.setTargetFrequency(882);
    generator.setTargetVolume(0.5F);
    short[] buffer = render(2, 1000);
    // Volume falls evenly from 1 to 0.5: 16256 at the start, 16256 × 0.75 = 12192 at the middle,
    // and 16256 × 0.5005 ≈ 8136 at sample 999.
    assertEquals(16256, Math.abs(buffer[0]));
    assertEquals(12192, Math.abs(buffer[500]), 2);
    assertEquals(8136, Math.abs(buffer[999]), 2);
    // 14.995 cycles: the frequency rose evenly from 441 to 882 Hz.
    assertEquals(0.995, generator.phase, 1e-3);
    // After the buffer the current values equal the targets.
    assertEquals(882, generator.currentFrequency, 0);
    assertEquals(0.5F, generator.currentVolume, 0);
  }

  @Test
  public void theNextBufferGoesOnFromThePhaseTheLastEndedAt() {
    short[] whole = render(1, 150);
    // Resetting the phase makes the two 75-sample renders replay the same span as the 150-sample
    // one.
    generator.phase = 0;
    render(1, 75);
    short[] second = render(1, 75);
    for (int i = 0; i < 75; i++) {
      assertEquals(whole[75 + i], second[i], 2);
    }
  }

  @Test
  public void antiAliasingSoftensOnlyTheSquaresAndSawtoothsJumps() {
    generator.setTargetFrequency(2000);
    // Snapshotting makes 2000 Hz the current frequency, so no glide takes place.
    generator.snapshot();
    for (int mode = 1; mode <= 4; mode++) {
      generator.phase = 0;
      short[] hard = render(mode, 200);
      SignalGenerator.settings.antiAlias = true;
      generator.phase = 0;
      short[] soft = render(mode, 200);
      SignalGenerator.settings.antiAlias = false;
      // Modes 1 and 3, sine and triangle, have no jumps, so their output must not change.
      if (mode % 2 == 1) {
        assertArrayEquals(hard, soft);
        continue;
      }
      int changed = 0;
      for (int i = 1; i < 199; i++) {
        if (soft[i] != hard[i]) {
          changed++;
          // Each changed sample lies beside a step larger than 16256, that is, a jump.
          assertTrue(Math.abs(hard[i] - hard[i - 1]) > 16256 || Math.abs(hard[i + 1] - hard[i]) > 16256);
          assertTrue(Math.abs(soft[i]) < 16256);
        }
      }
      // 200 samples at 2000 Hz cover about 9.07 cycles, so at least 8 jumps fall inside the
      // buffer.
      assertTrue(changed >= 8);
    }
  }
}
