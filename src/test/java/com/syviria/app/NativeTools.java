/*
 * Does the installer's part for the tests and the start command: links Debian's python3 (with the
 * yt_dlp module beside it) and ffmpeg into a folder as libpython.so and libffmpeg.so, and makes
 * that folder the app's native library folder.
 */
package com.syviria.app;

import android.content.Context;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class NativeTools {
    private static Path dir;

    private NativeTools() {}

    public static synchronized void install(Context context) {
        try {
            if (dir == null) {
                dir = Files.createTempDirectory("native-libs");
                Files.createSymbolicLink(dir.resolve("libpython.so"), Paths.get("/usr/bin/python3"));
                Files.createSymbolicLink(dir.resolve("libffmpeg.so"), Paths.get("/usr/bin/ffmpeg"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        context.getApplicationInfo().nativeLibraryDir = dir.toString();
    }
}
