/*
 * Parses a little-endian RIFF chunk list: it checks the RIFF and WAVE tags, walks chunks, rejects
 * anything but 16-bit PCM in the fmt chunk, and stops at the data chunk, whose size it records.
 */
package app.engine;

import android.media.AudioFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The format of a RIFF/WAVE file with 16-bit PCM samples. read leaves the stream at the first
 * sample byte of the data chunk.
 */
public class WavHeader {
    /**
     * True only for exactly two channels; any other count is treated as mono.
     */
    public boolean stereo;
    public int sampleRate;
    public int dataSize;

    public static WavHeader read(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        if (!"RIFF".equals(readTag(in))) {
            throw new IOException("not a RIFF file");
        }
        // The RIFF size is read and ignored; the walk ends at the data chunk instead.
        readInt(in);
        if (!"WAVE".equals(readTag(in))) {
            throw new IOException("not a WAVE file");
        }
        WavHeader header = new WavHeader();
        while (true) {
            String tag = readTag(in);
            // Chunk sizes exclude the tag and size fields.
            int size = readInt(in);
            if ("fmt ".equals(tag)) {
                // Format tag 1 is uncompressed PCM in the WAVE format; byte rate and block align
                // are read past unused.
                int format = readShort(in);
                int channels = readShort(in);
                header.sampleRate = readInt(in);
                readInt(in);
                readShort(in);
                int bits = readShort(in);
                if (format != 1 || bits != 16) {
                    throw new IOException("not 16-bit PCM");
                }
                header.stereo = channels == 2;
                // The basic fmt body is 16 bytes; a larger chunk carries extension bytes, skipped
                // here.
                in.skipBytes(size - 16);
            } else if ("data".equals(tag)) {
                header.dataSize = size;
                return header;
            } else {
                // RIFF pads odd-sized chunks to an even length, so a 7-byte chunk skips 8 bytes.
                in.skipBytes(size + (size & 1));
            }
        }
    }

    public int channelConfig() {
        return stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    }

    private static String readTag(DataInputStream in) throws IOException {
        byte[] tag = new byte[4];
        in.readFully(tag);
        // A stream ending before the data chunk makes readFully throw EOFException, so the loop
        // cannot run forever.
        return new String(tag, "US-ASCII");
    }

    private static int readInt(DataInputStream in) throws IOException {
        // DataInputStream reads big-endian; reversing gives the little-endian value RIFF stores.
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShort(DataInputStream in) throws IOException {
        // The mask makes the value unsigned, 0 to 65535.
        return Short.reverseBytes(in.readShort()) & 0xffff;
    }
}
