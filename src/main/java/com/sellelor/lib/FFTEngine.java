/*
 * Java side of a native engine. It loads the native library, owns the FFT plan and a tone
 * generator, and exposes native calls for audio, rendering, recording, update checks and show
 * control. One instance per process is made through getInstance. Construction initialises the
 * native side, and finalize tears it down. The audio thread delivers samples through copyData.
 * initShowController wraps the SC natives in a ShowController object. doJTransformFFT is a
 * pure-Java path that turns a 2048-sample frame into decibel bins.
 */
package com.sellelor.lib;

import android.content.Context;
import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;

public class FFTEngine {

    private long jniPtr;
    private FloatFFT_1D fft;
    /**
     * Reused by every doJTransformFFT call, which returns this same array, so each call overwrites
     * the previous result.
     */
    private float[] floatin = new float[AudioProcessor.FFT_SIZE];
    private static FFTEngine instance;

    private WaveGenerator toneGenerator;

    public static FFTEngine getInstance(Context context) {
        // Keeps persistent data under the app's files directory plus "/wcl".
        return getInstance(context.getFilesDir() + "/wcl", context);
    }

    /**
     * Only the first call's path and context take effect; later calls get the existing instance
     * whatever they pass.
     */
    synchronized public static FFTEngine getInstance(String persistentWclPath, Context androidContext) {
        if (instance == null) {
            instance = new FFTEngine(persistentWclPath, androidContext);
        }
        return instance;
    }

    private FFTEngine(String persistentWclPath, Context context) {
        // The library has to be loaded before initNative, the first native call.
        System.loadLibrary("sellelor");
        initNative(new UpdateCheckBridgeImpl(context), persistentWclPath);
        fft = new FloatFFT_1D(AudioProcessor.FFT_SIZE);
        Log.i("FFTEngine", "Created FFTEngine - " + this);
        toneGenerator = new WaveGenerator(this);
    }

    @Override
    protected void finalize() throws Throwable {
        finalizeNative();
        super.finalize();
    }

    //
    // ShowController
    //

    public ShowController initShowController(ShowControllerBridge jniBridge) {
        SCinitShowController(jniBridge);
        ShowController sc = new ShowController() {
            @Override
            public void updateEverything() {
                SCupdateEverything();
            }

            @Override
            public void handleAccelerometer(float x, float y, float z) {
                SChandleAccelerometer(x, y, z);
            }

            @Override
            public void pauseAudio(boolean pause) {
                SCpauseAudio(pause);
                if (pause)
                    toneGenerator.stop();
                else
                    toneGenerator.start();
            }

            @Override
            public void pause(boolean pause) {
                SCpause(pause);
            }

            @Override
            public void addJsSong(int songNumber, String jsPath, String checkpoint) {
                SCaddJsSong(songNumber, jsPath, checkpoint);
            }

            @Override
            public void playScore(int songNumber, double seconds) {
                SCplayScore(songNumber, seconds);
            }

            @Override
            public void reset() {
                SCreset();
            }

            @Override
            public void processCommand(String command) {
                SCprocessCommand(command);
            }

            @Override
            public String getFolderForCurrentSongOrPreview() {
                return SCgetFolderForCurrentSongOrPreview();
            }

            @Override
            public boolean isPlayingScore() {
                return SCisPlayingScore();
            }

            @Override
            public void processHintPixel(int hintPixel) {
                SCprocessHintPixel(hintPixel);
            }
        };
        return sc;
    }

    //
    // FFtEngine
    //
    public long getDateForFrameMillis(int frame) {
        long now = System.currentTimeMillis();
        long frameMillis = getMillisSinceFrame(frame);
        return now - frameMillis;
    }

    /**
     * The input needs at least 2048 samples. A shorter array makes arraycopy throw, which is
     * caught and logged, and the buffer is then returned as it was after the previous call.
     */
    public float[] doJTransformFFT(float[] input, int sampleRate) {
        try {
            int lengthSamples = AudioProcessor.FFT_SIZE;
            System.arraycopy(input, 0, floatin, 0, lengthSamples);

            // total power is mean squared : {1/spectrum_size*sum((i*i)}
            // following is kind of a hack since were using N/2 bins at spectrum_size that excites all N input in some way
            // for a more accurate volume comparisson we need to multiply by sqrt(2) or we can have 1 bins that excites all N input perfectly
            float factor = 2 * lengthSamples;
            float f = 1.f / factor;
            // realForward works in place. In JTransforms' layout, slots 2k and 2k+1 then hold the
            // real and imaginary parts of bin k.
            fft.realForward(floatin);

            for (int i = 0; i < 1024; i++) {
                float re = f * floatin[2 * i];
                float im = f * floatin[2 * i + 1];
                final float power = Math.abs(re * re + im * im);
                // Overwriting floatin[i] in place is safe because later steps read only slots 2j
                // and 2j+1 with j > i, which lie past i. Only the first 1024 slots are replaced
                // with decibels; the upper half keeps raw transform output.
                floatin[i] = DDUtil.amplitudeToDecibels(power);
            }
        } catch (Throwable e) {
            Log.e("DD_CPP", String.format("ERROR DOING FFT on buffer[%d] (len:%d)", input.length, AudioProcessor.FFT_SIZE), e);
        }
        return floatin;
    }

    public native int[] renderSpectrumImage(int width, int height, int[] output);

    public native boolean getNextOutputBuffer(short[] bufferArray, long timeMillis);

    // audio thread calls
    public native void copyData(float[] samples, int length, long timestamp, double latencySec);

    public native int getLastFiredFrame();

    public native float[] getLastSamples();

    public native float[] getLastFft();

    public native float[] getFftHistory(int frameCount);

    // JNI lifecycle calls
    public native void reset();

    private native void initNative(UpdateCheckBridgeImpl updateCheckBridge, String persistentWclPath);

    public native void stopAudio();

    public native void startAudio();

    private native void finalizeNative();

    public native void startRecording(String string);

    public native void stopRecording();

    public native String getScoreFolder();

    public native float[] renderLissajousCurve(float feedWidth, float feedHeight, float heightOffset, float amplitude);

    private native long getMillisSinceFrame(int frame);

    public native boolean isCheckingForUpdates();

    public native void checkForUpdates();

    public native void spectrumViewWillAppear();

    public native void spectrumViewWillDisappear();

    // ShowController calls
    private native void SCaddJsSong(int songNumber, String jsPath, String checkpoint);

    private native void SCinitShowController(ShowControllerBridge jniBridge);

    private native void SCplayScore(int songNumber, double seconds);

    private native void SCpause(boolean pause);

    private native void SCpauseAudio(boolean pause);

    private native void SCreset();

    private native void SCupdateEverything();

    private native void SChandleAccelerometer(float x, float y, float z);

    private native void SCprocessCommand(String command);

    private native String SCgetFolderForCurrentSongOrPreview();

    private native boolean SCisPlayingScore();

    private native void SCprocessHintPixel(int hintPixel);
}
