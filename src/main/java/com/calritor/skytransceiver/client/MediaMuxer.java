package com.calritor.skytransceiver.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes received 16-bit PCM frames as a WAV file. Frames go to a side file next to the target
 * while they arrive; writeHeader builds the 44-byte RIFF/WAVE header from the keys it is given and
 * copyFrames puts header and frames into the target file.
 */
public class MediaMuxer {
    private File file = null;
    private File frameFile = null;
    private FileOutputStream frameStream = null;
    private int frameLength = 0;
    private boolean frameFailed = false;
    private byte[] header = null;

    public MediaMuxer() {
    }

    /**
     * Opens folder/fileName for a new recording, creating the folders when mkdirs is set.
     * Returns false when the frame file can't be opened.
     */
    public boolean initialize(String folder, String fileName, boolean mkdirs) {
        uninitialize();
        File dir = new File(folder);
        if (mkdirs && !dir.exists()) {
            dir.mkdirs();
        }
        file = new File(dir, fileName);
        frameFile = new File(dir, fileName + ".pcm");
        frameLength = 0;
        frameFailed = false;
        header = null;
        try {
            frameStream = new FileOutputStream(frameFile);
        } catch (IOException e) {
            frameStream = null;
            return false;
        }
        return true;
    }

    /** Appends len bytes of PCM. Does nothing before initialize. */
    public void writeFrame(byte[] data, int len) {
        if (frameStream == null) {
            return;
        }
        try {
            frameStream.write(data, 0, len);
            frameLength += len;
        } catch (IOException e) {
            frameFailed = true;
        }
    }

    /**
     * Builds the 44-byte header. dataSize 0 means the number of frame bytes written so far. Keys:
     * HEADER_KEY_BIT_PER_SAMPLE, HEADER_KEY_SAMPLERATE, HEADER_KEY_CHANNELS, HEADER_KEY_BYTE_RATE.
     */
    public void writeHeader(int dataSize, Map param) {
        int bits = ((Integer) param.get("HEADER_KEY_BIT_PER_SAMPLE")).intValue();
        int sampleRate = ((Integer) param.get("HEADER_KEY_SAMPLERATE")).intValue();
        int channels = ((Integer) param.get("HEADER_KEY_CHANNELS")).intValue();
        int byteRate = ((Integer) param.get("HEADER_KEY_BYTE_RATE")).intValue();
        int size = dataSize > 0 ? dataSize : frameLength;
        byte[] h = new byte[44];
        putText(h, 0, "RIFF");
        putInt(h, 4, 36 + size, 4);
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        putInt(h, 16, 16, 4);
        putInt(h, 20, 1, 2);
        putInt(h, 22, channels, 2);
        putInt(h, 24, sampleRate, 4);
        putInt(h, 28, byteRate, 4);
        putInt(h, 32, channels * bits / 8, 2);
        putInt(h, 34, bits, 2);
        putText(h, 36, "data");
        putInt(h, 40, size, 4);
        header = h;
    }

    /** Writes the header and then the frames into the target file and removes the frame file. */
    public boolean copyFrames() {
        if (file == null || frameFile == null || header == null || frameFailed) {
            return false;
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            if (frameStream != null) {
                frameStream.close();
                frameStream = null;
            }
            in = new FileInputStream(frameFile);
            out = new FileOutputStream(file);
            out.write(header);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
            frameFile.delete();
        }
    }

    /** Closes the frame file, dropping it when copyFrames has not taken it. */
    public void uninitialize() {
        if (frameStream != null) {
            try {
                frameStream.close();
            } catch (IOException e) {
            }
            frameStream = null;
        }
        if (frameFile != null && frameFile.exists()) {
            frameFile.delete();
        }
        file = null;
        frameFile = null;
        header = null;
    }

    private static void putText(byte[] b, int pos, String text) {
        for (int i = 0; i < 4; i++) {
            b[pos + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] b, int pos, int value, int len) {
        for (int i = 0; i < len; i++) {
            b[pos + i] = (byte) (value >> (8 * i));
        }
    }
}
