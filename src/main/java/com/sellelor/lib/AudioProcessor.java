/*
 * Captures microphone audio on its own thread and feeds it, scaled to floats, into the shared
 * FFTEngine. There is one instance per process, and it wraps the engine singleton. startAudio
 * snapshots the current iteration number and passes it to a new high-priority thread that runs
 * runAudio. stopAudio increments the volatile counter so that thread's loop exits, and it also
 * stops the engine's audio side. findAudioRecord must run before runAudio sizes its arrays,
 * because it is what sets bufferSize.
 */
package com.sellelor.lib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioProcessor {
    /**
     * Number of samples in one FFT frame; FFTEngine sizes its transform and its input copy from
     * this.
     */
    public static final int FFT_SIZE = 2048;
    private static AudioProcessor singleton;
    private FFTEngine fftEngine;
    /**
     * Stays -1 until findAudioRecord succeeds. It then holds the size from getMinBufferSize, which
     * runAudio uses as the length of its sample arrays.
     */
    private int bufferSize = -1;

    private AudioProcessor(FFTEngine fftEngine) {
        this.fftEngine = fftEngine;
    }

    /**
     * synchronized so two first calls cannot build two instances; the Context matters only on that
     * first call.
     */
    public synchronized static AudioProcessor getInstance(Context context) {
        if (singleton == null)
            singleton = new AudioProcessor(FFTEngine.getInstance(context));
        return singleton;
    }

    public FFTEngine getFftEngine() {
        return fftEngine;
    }

    /**
     * Tries each rate, encoding and channel combination in turn (here a single 44100 Hz, 16-bit,
     * mono set) and returns the first recorder that reaches STATE_INITIALIZED, storing its buffer
     * size as a side effect. If none succeeds, it passes an error checkpoint and returns null.
     */
    private AudioRecord findAudioRecord() {
        for (int rate : new int[] { 44100 }) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT }) {
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO }) {
                    try {
                        int testBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        if (testBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, testBufferSize);

                            Log.d("FFTActivity", String.format("AUDIO FORMAT: %dHz, %d-bit %s, short[%d]", rate, (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8), (channelConfig == AudioFormat.CHANNEL_IN_MONO ? "mono" : "stereo"), testBufferSize));

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                bufferSize = testBufferSize;
                                return recorder;
                            }
                            Log
                                    .d("FFTActivity", "UHH, " + recorder.getState());
                        }
                    } catch (Exception e) {
                        Log.d("FFTActivity", "ERROR: rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig, e);
                    }
                }
            }
        }
        StaticJniBridge.passCheckpoint("error/noAudioFormat");
        Log.d("FFTActivity", "COULD NOT FIND AUDIO FORMAT!");
        return null;
    }

    private volatile int iteration = 1;

    /**
     * The parameter shadows the field: it is the value captured by startAudio, and the loop runs
     * until stopAudio changes the field. The finally block stops and releases the recorder however
     * the loop ends.
     */
    public void runAudio(int iteration) {
        Log.i("AudioProcessor", "Starting AudioRecord");
        fftEngine.reset();
        AudioRecord recorder = findAudioRecord();

        try {
            recorder.startRecording();

            short[] buffer = new short[bufferSize];
            int soFar = 0;
            long start = System.currentTimeMillis();
            int nchunks = 0;
            final float[] input = new float[bufferSize];
            // The field is volatile, so this thread sees the change made by stopAudio at once.
            while (iteration == this.iteration) {
                // read results will be +/- 32k
                int nread = recorder.read(buffer, 0, buffer.length);
                if (nread > 0) {
                    soFar += nread;
                    nchunks++;
                    for (int i = 0; i < nread; i++) {
                        // Scales 16-bit PCM to about [-1, 1]: 32767 becomes 1.0 and -32768 becomes
                        // about -1.00003.
                        input[i] = buffer[i] / 32767f;
                    }
                    // soFar, the running count of samples since this run began, is passed as the
                    // timestamp, and -1 is passed as the latency.
                    fftEngine.copyData(input, nread, soFar, -1);
                }
            }
        } finally {
            Log.i("AudioProcessor", "Stopping AudioRecord");
            recorder.stop();
            recorder.release();
        }
    }

    public void startAudio() {
        // Captured before the thread starts, so only a later stopAudio, which increments the
        // field, ends this particular thread.
        final int tempIteration = iteration;
        Thread audioThread = new Thread(new Runnable() {
            public void run() {
                try {
                    runAudio(tempIteration);
                } catch (Exception ex) {
                    Log.e("AudioProcessor", "ERROR: ", ex);
                }
            }
        });
        audioThread.setName("Audio Processor");
        audioThread.setPriority(Thread.MAX_PRIORITY);
        audioThread.start();
        Log.d("AudioProcessor", "Started audio thread");

        fftEngine.startAudio();
    }

    public void stopAudio() {
        // increment iteration so the currently running audio thread will stop
        iteration++;
        fftEngine.stopAudio();
    }
}
