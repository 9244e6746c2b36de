package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in side of the PTT control messages carried in RTCP APP packets (PT 204) on the interleaved RTSP
 * channel 1: a 12-byte RTCP header, then type (1 byte), mode (1 byte), body length (2 bytes, big-endian,
 * not counting these 4 bytes), then the body of NUL-terminated UTF-8 strings and 4-byte big-endian ints.
 */
final class AppPacket {

    final int type;
    final int mode;
    final byte[] body;
    private final ByteBuffer reader;

    AppPacket(int type, int mode, byte[] body) {
        this.type = type & 0xff;
        this.mode = mode;
        this.body = body;
        this.reader = ByteBuffer.wrap(body);
    }

    /** Reads the APP message of one interleaved RTCP frame, or null when it is no APP packet. */
    static AppPacket parse(byte[] frame) {
        if (frame.length < 16 || (frame[1] & 0xff) != 204) return null;
        int len = ((frame[14] & 0xff) << 8) | (frame[15] & 0xff);
        len = Math.max(0, Math.min(len, frame.length - 16));
        byte[] body = new byte[len];
        System.arraycopy(frame, 16, body, 0, len);
        return new AppPacket(frame[12], frame[13], body);
    }

    /** The interleaved frame ('$', channel 1, length) of an APP packet with this type, mode and body. */
    static byte[] frame(int type, int mode, byte[] body) {
        int rtcpLen = 16 + body.length;
        ByteBuffer b = ByteBuffer.allocate(4 + rtcpLen);
        b.put((byte) '$').put((byte) 1).putShort((short) rtcpLen);
        b.put((byte) 0x80).put((byte) 204).putShort((short) 2).putInt(0).putInt(0);
        b.put((byte) type).put((byte) mode).putShort((short) body.length).put(body);
        return b.array();
    }

    String str() {
        int start = reader.position();
        int end = start;
        while (end < body.length && body[end] != 0) end++;
        String s = new String(body, start, end - start, StandardCharsets.UTF_8);
        reader.position(Math.min(body.length, end + 1));
        return s;
    }

    int i32() {
        return reader.remaining() >= 4 ? reader.getInt() : 0;
    }

    /** Body builder: strings NUL-terminated, ints big-endian. */
    static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body str(String s) {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.write(0);
            return this;
        }

        Body i32(int v) {
            out.write(v >>> 24);
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
