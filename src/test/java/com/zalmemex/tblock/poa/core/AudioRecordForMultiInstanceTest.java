/*
 * Checks that two AudioRecordForMultiInstance handles opened with the same microphone settings can
 * each read audio. A Robolectric shadow source fills every read with one byte value and raises
 * that value by one per read. Only the first handle is started, yet both reads must land whole at
 * the offset asked for, and releasing both leaves the first handle uninitialized.
 */
package com.zalmemex.tblock.poa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Two users of the one shared recorder each read what the microphone gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordForMultiInstanceTest {

    @After
    public void tearDown() {
        // The shadow source is installed through a static call, so it is cleared after each test
        // to keep it out of later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void everyInstanceReadsTheSharedRecording() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            byte next = 1;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every byte of one read gets the same value, so matching first and last bytes
                // show that a single read filled the region.
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = next;
                }
                next++;
                return sizeInBytes;
            }
        });
        AudioRecordForMultiInstance first = AudioRecordForMultiInstance.getInstance(MediaRecorder.AudioSource.MIC,
                8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, 320);
        first.startRecording();
        AudioRecordForMultiInstance second = AudioRecordForMultiInstance.getInstance(MediaRecorder.AudioSource.MIC,
                8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, 320);

        byte[] a = new byte[400];
        byte[] b = new byte[400];
        assertEquals(320, first.readAudio(a, 80, 320));
        assertEquals(320, second.readAudio(b, 80, 320));
        // each got a whole read of the microphone, at the offset asked for
        for (byte[] read : new byte[][] {a, b}) {
            // Offset 80 plus 320 bytes ends exactly at index 399, and index 79 stays 0 because
            // nothing before the offset is written.
            assertEquals(0, read[79]);
            assertTrue(read[80] != 0 && read[80] == read[399]);
        }

        first.release();
        second.release();
        assertEquals(android.media.AudioRecord.STATE_UNINITIALIZED, first.getState());
    }
}
