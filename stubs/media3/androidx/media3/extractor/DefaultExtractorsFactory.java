/*
 * Stand-in for media3's DefaultExtractorsFactory. Its one extractor reads MP4 headers only: the
 * duration from mvhd and the video size from tkhd, wherever the moov box lies. Nothing is decoded.
 */
package androidx.media3.extractor;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    @Override public Extractor[] createExtractors() {
        // One extractor only, where media3 returns one per container format it supports.
        return new Extractor[] {new HeaderExtractor()};
    }

    private static final class HeaderExtractor implements Extractor {
        private static final int MAX_MOOV = 16 << 20;
        private final byte[] box = new byte[8];
        private int boxLength;
        private long position;
        private long next;
        private ByteArrayOutputStream moov;
        private long durationUs = C.TIME_UNSET;
        private Format format;

        @Override public void consume(byte[] data, int offset, int length) {
            int end = offset + length;
            while (offset < end) {
                if (position < next) {
                    int n = (int) Math.min(end - offset, next - position);
                    if (moov != null) moov.write(data, offset, n);
                    position += n;
                    offset += n;
                    if (position == next && moov != null) {
                        byte[] m = moov.toByteArray();
                        moov = null;
                        readBoxes(m, 0, m.length);
                    }
                    continue;
                }
                box[boxLength++] = data[offset++];
                position++;
                if (boxLength < 8) continue;
                boxLength = 0;
                long size = u32(box, 0);
                // 64-bit or open-ended sizes stop the walk.
                next = size < 8 ? Long.MAX_VALUE : position - 8 + size;
                // media3's MP4 extractor reads the 64-bit size that follows a size of 1 and takes
                // a size of 0 as reaching the end, rather than stopping.
                if (size >= 8 && size < MAX_MOOV && type(box, 4).equals("moov")) moov = new ByteArrayOutputStream();
            }
        }

        private void readBoxes(byte[] m, int from, int to) {
            while (from + 8 <= to) {
                int size = (int) u32(m, from);
                if (size < 8 || from + size > to) return;
                String type = type(m, from + 4);
                int body = from + 8;
                boolean v1 = m[body] == 1;
                if (type.equals("trak")) readBoxes(m, body, from + size);
                if (type.equals("mvhd")) {
                    long scale = u32(m, body + (v1 ? 20 : 12));
                    long duration = v1 ? u32(m, body + 24) << 32 | u32(m, body + 28) : u32(m, body + 16);
                    if (scale > 0) durationUs = duration * 1_000_000L / scale;
                }
                if (type.equals("tkhd")) {
                    int at = body + (v1 ? 88 : 76);
                    int width = (int) (u32(m, at) >> 16);
                    int height = (int) (u32(m, at + 4) >> 16);
                    if (width > 0 && height > 0) format = new Format(width, height, 0);
                }
                from += size;
            }
        }

        private static long u32(byte[] b, int at) {
            return (b[at] & 0xFFL) << 24 | (b[at + 1] & 0xFFL) << 16 | (b[at + 2] & 0xFFL) << 8 | (b[at + 3] & 0xFFL);
        }

        private static String type(byte[] b, int at) {
            return new String(b, at, 4, StandardCharsets.ISO_8859_1);
        }

        @Override public long getDurationUs() {
            return durationUs;
        }

        @Override public Format getVideoFormat() {
            return format;
        }
    }
}
