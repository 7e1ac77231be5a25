package com.sellelor.lib;

import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone the light show runs on under Robolectric, which sends no battery state, has a
 * microphone that answers at once and media files of no length: here the microphone hears a tone
 * at the pace of a real one, each media file lasts 6 s, and the battery is at 80 %.
 */
public final class ShowPhone {
    private ShowPhone() {
    }

    public static void prepare(final int toneAmplitude, final int toneHertz) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = (short) (toneAmplitude * Math.sin(2 * Math.PI * toneHertz * n / 44100.0));
                }
                try {
                    Thread.sleep(Math.max(1, size * 1000L / 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /** The battery's state, as the system keeps it (a sticky broadcast). */
    public static void battery(int percent, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }
}
