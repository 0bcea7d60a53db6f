/*
 * Android's media and disk part for the start command and the tests, played from the real files:
 * MediaPlayer's length (through ShadowMediaPlayer's media info provider, set by the harness),
 * MediaMetadataRetriever's metadata and frames, and StatFs's figures. Debian's ffprobe and ffmpeg
 * read the file or content the app hands over. The shadows are registered for every run in
 * robolectric.properties.
 */
package com.syviria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.StatFs;
import android.system.StructStatVfs;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class AndroidMedia {
    private AndroidMedia() {}

    /** MediaPlayer learns each source's length from the file; one it can't read is refused. */
    static void players() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field key = DataSource.class.getDeclaredField("dataSource");
                key.setAccessible(true);
                String address = (String) key.get(source);
                File file = address.contains("://")
                        ? local(RuntimeEnvironment.getApplication(), Uri.parse(address)) : new File(address);
                String ms = probe(file).get(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return ms == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(ms), 0);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        });
    }

    /** The file behind a path or a file: or content: URI; content is copied out first. */
    static File local(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme())) return new File(uri.getPath());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalArgumentException("no content at " + uri);
            File copy = File.createTempFile("content", "." + uri.getLastPathSegment());
            copy.deleteOnExit();
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Duration (ms) and the first video stream's width and height, by retriever key. */
    static Map<Integer, String> probe(File file) {
        Map<Integer, String> out = new HashMap<>();
        String text = new String(run("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=width,height", "-of", "default=nw=1", file.getPath()));
        for (String line : text.split("\n")) {
            String[] kv = line.split("=", 2);
            if (kv.length < 2 || kv[1].equals("N/A")) continue;
            switch (kv[0]) {
                case "duration" -> out.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000)));
                case "width" -> out.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv[1]);
                case "height" -> out.putIfAbsent(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv[1]);
                default -> { }
            }
        }
        return out;
    }

    /** The frame at [us], scaled when a size is given; null past the end or without video. */
    static Bitmap frame(File file, long us, int width, int height) {
        List<String> args = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-ss", String.valueOf(us / 1e6),
                "-i", file.getPath(), "-frames:v", "1"));
        if (width > 0) args.addAll(List.of("-vf", "scale=" + width + ":" + height));
        args.addAll(List.of("-f", "image2pipe", "-c:v", "png", "-"));
        byte[] png = run(args.toArray(new String[0]));
        return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static byte[] run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.getInputStream().transferTo(out);
            p.waitFor();
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** MediaMetadataRetriever reading the file it is given. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private File file;
        private Map<Integer, String> metadata;

        @Implementation
        protected void setDataSource(String path) {
            open(new File(path));
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            open(local(context, uri));
        }

        private void open(File source) {
            if (!source.isFile()) throw new IllegalArgumentException(source + " does not exist");
            file = source;
            metadata = probe(source);
        }

        @Implementation
        protected String extractMetadata(int key) {
            return metadata.get(key);
        }

        @Implementation
        protected Bitmap getFrameAtTime(long us, int option) {
            return frame(file, us, 0, 0);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long us, int option, int width, int height) {
            return frame(file, us, width, height);
        }
    }

    /** StatFs with the real disk's figures for the folder asked. */
    @Implements(StatFs.class)
    public static class Disk {
        @Implementation
        protected static StructStatVfs doStat(String path) {
            File dir = new File(path);
            long block = 4096;
            return new StructStatVfs(block, block, dir.getTotalSpace() / block, dir.getFreeSpace() / block,
                    dir.getUsableSpace() / block, 0, 0, 0, 0, 0, 255);
        }
    }
}
