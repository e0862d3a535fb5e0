// The waveform generator behind SignalGenerator.generateSignalNative.
#include <jni.h>
#include <cmath>
#include <cstdlib>

// PolyBLEP: the correction near a jump of +2 at phase 0, with t the phase in [0, 1) and dt the
// phase step per sample. Outside one step of the jump it is 0.
static float polyBlep(float t, float dt) {
  if (t < dt) {
    t /= dt;
    return t + t - t * t - 1.F;
  }
  if (t > 1.F - dt) {
    t = (t - 1.F) / dt;
    return t * t + t + t + 1.F;
  }
  return 0.F;
}

// Fills the buffer and returns the phase after its last sample. The phase is in cycles, starts at
// startPhase and advances by frequency / rate per sample; the frequency glides from startFrequency
// to endFrequency and the volume from startVolume to endVolume across the buffer. Modes: 1 sine,
// 2 square (high for the first 1/shape of the cycle), 3 triangle, 4 sawtooth, 5 noise. aa
// band-limits the square's and sawtooth's jumps.
extern "C" JNIEXPORT jfloat JNICALL
Java_com_xyz_signal_SignalGenerator_generateSignalNative(JNIEnv *env, jclass, jshortArray buffer,
                                                         jfloat rate, jint mode,
                                                         jfloat startPhase, jfloat startFrequency,
                                                         jfloat endFrequency, jfloat startVolume,
                                                         jfloat endVolume, jboolean aa, jint shape) {
  jsize n = env->GetArrayLength(buffer);
  jshort *out = env->GetShortArrayElements(buffer, nullptr);
  double phase = startPhase;
  float duty = 1.F / shape;
  for (jsize i = 0; i < n; i++) {
    float k = (float) i / n;
    float dt = (startFrequency + (endFrequency - startFrequency) * k) / rate;
    float volume = startVolume + (endVolume - startVolume) * k;
    float t = (float) (phase - std::floor(phase));
    float v;
    switch (mode) {
      case 1:
        v = std::sin(2.F * (float) M_PI * t);
        break;
      case 2:
        v = t < duty ? 1.F : -1.F;
        if (aa) {
          float u = t - duty;
          v += polyBlep(t, dt) - polyBlep(u - std::floor(u), dt);
        }
        break;
      case 3:
        v = 1.F - 4.F * std::fabs(t - 0.5F);
        break;
      case 4:
        v = 2.F * t - 1.F;
        if (aa) {
          v -= polyBlep(t, dt);
        }
        break;
      default:
        v = 2.F * std::rand() / RAND_MAX - 1.F;
        break;
    }
    out[i] = (jshort) std::lround(v * volume * 16256.F);
    phase += dt;
  }
  env->ReleaseShortArrayElements(buffer, out, 0);
  return (jfloat) phase;
}
