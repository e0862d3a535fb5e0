/*
 * Runs a subclass's audio loop on one daemon thread: start creates it, the thread calls setup,
 * then calls writeChunk repeatedly until stop clears the flag, then calls teardown. The thread
 * field is non-null exactly between start and stop.
 */
package com.xyz.signal;

abstract class Playback {
  public void start() {
    if (thread == null) {
      thread = new PlaybackThread();
      thread.setDaemon(true);
      thread.start();
    }
  }

  public void stop() {
    if (thread != null) {
      thread.running = false;
      try {
        // stop waits here until teardown has run, so a later start gets a fresh thread.
        thread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      thread = null;
    }
  }

  public boolean isRunning() {
    return thread != null;
  }

  abstract void setup();

  abstract void teardown();

  abstract void writeChunk();

  PlaybackThread thread;

  class PlaybackThread extends Thread {
    volatile boolean running = true;

    @Override
    public void run() {
      setup();
      while (running) {
        try {
          writeChunk();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      teardown();
    }
  }
}
