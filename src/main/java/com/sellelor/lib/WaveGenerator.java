/*
 * Runs tone playback on its own thread. start creates the thread once, and stop clears the thread
 * field and interrupts the thread. The playback loop keeps going only while the field still names
 * its own thread.
 */
package com.sellelor.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the engine's tone output: while started, a thread takes each buffer from
 * getNextOutputBuffer and writes it to an AudioTrack; start and stop may be repeated.
 */
public class WaveGenerator {
    private static final int SAMPLE_RATE = 44100;
    private final FFTEngine engine;
    /**
     * Volatile because the playback thread reads it to know when to stop.
     */
    private volatile Thread thread;

    public WaveGenerator(FFTEngine engine) {
        this.engine = engine;
    }

    public synchronized void start() {
        // A second start while playing does nothing.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                public void run() {
                    play();
                }
            }, "WCL Tone");
            thread.start();
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            // Clearing the field ends the loop's identity check, and the interrupt wakes a
            // sleeping loop.
            thread = null;
        }
    }

    private void play() {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // Each 16-bit sample takes two bytes, so the minimum size in bytes is halved to give the
        // number of samples.
        short[] buffer = new short[bufferSize / 2];
        // The idle sleep lasts about one buffer's playing time, and at least 10 ms. For example,
        // 4096 samples give 4096000 / 44100, which is 92 ms.
        long bufferMillis = Math.max(10, buffer.length * 1000L / SAMPLE_RATE);
        try {
            track.play();
            // A thread from an earlier start exits after stop, even if it misses its interrupt.
            while (thread == Thread.currentThread()) {
                if (engine.getNextOutputBuffer(buffer, System.currentTimeMillis())) {
                    track.write(buffer, 0, buffer.length);
                } else {
                    // nothing to play yet
                    Thread.sleep(bufferMillis);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            Log.e("WaveGenerator", "Tone output failed", e);
        } finally {
            // The track is released on every exit path.
            track.release();
        }
    }
}
