/*
 * Stand-in for media3's ProgressiveMediaPeriod and the renderers behind it: a loader thread opens
 * the DataSource, reads it to the end and closes it, feeding the bytes to the extractor and
 * discarding them. Preparation, what the extractor finds, the end and any failure are handed back
 * to the thread that called prepare. setSeekMap keeps the seek map found for it.
 */
package androidx.media3.exoplayer.source;

import android.net.Uri;
import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.Extractor;
import app.source.SourceEvent;
import java.io.IOException;

public final class ProgressiveMediaPeriod implements MediaPeriod {
    interface Listener {
        void onDurationKnown(long durationUs);
    }

    private final Uri uri;
    private final DataSource dataSource;
    private final Extractor extractor;
    private final Listener listener;
    private final Handler handler = Util.createHandlerForCurrentLooper();
    private volatile boolean released;
    private Callback callback;
    private IOException error;
    private boolean loaded;
    private Format format;
    private SourceEvent seekMap;

    ProgressiveMediaPeriod(Uri uri, DataSource dataSource, Extractor extractor, Listener listener) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.extractor = extractor;
        this.listener = listener;
    }

    /**
     * positionUs is ignored, so loading always starts at the beginning of the stream, where media3
     * starts at the requested position.
     */
    @Override public void prepare(Callback callback, long positionUs) {
        this.callback = callback;
        new Thread(this::load, "Loader:ProgressiveMediaPeriod").start();
    }

    private void load() {
        IOException failure = null;
        Extractor extractor = this.extractor;
        try {
            dataSource.open(new DataSpec(uri));
            byte[] buffer = new byte[64 * 1024];
            boolean prepared = false;
            while (!released) {
                int read = dataSource.read(buffer, 0, buffer.length);
                if (read == C.RESULT_END_OF_INPUT) break;
                try {
                    if (extractor != null) extractor.consume(buffer, 0, read);
                } catch (RuntimeException malformed) {
                    extractor = null;
                }
                if (!prepared) {
                    prepared = true;
                    report(extractor, true);
                }
            }
            report(extractor, !prepared);
        } catch (IOException e) {
            failure = e;
        } finally {
            try {
                dataSource.close();
            } catch (IOException ignored) {
                // Nothing left to read.
            }
        }
        IOException end = failure;
        handler.post(() -> {
            if (released) return;
            if (end != null) error = end; else loaded = true;
            callback.onContinueLoadingRequested(this);
        });
    }

    private void report(Extractor extractor, boolean prepared) {
        long durationUs = extractor == null ? C.TIME_UNSET : extractor.getDurationUs();
        Format found = extractor == null ? null : extractor.getVideoFormat();
        handler.post(() -> {
            if (released) return;
            format = found;
            if (durationUs != C.TIME_UNSET) listener.onDurationKnown(durationUs);
            if (prepared) callback.onPrepared(this); else callback.onContinueLoadingRequested(this);
        });
    }

    @Override public void maybeThrowPrepareError() throws IOException {
        // Any read failure is thrown at once; there is no load error handling policy or retry as
        // in media3.
        if (error != null) throw error;
    }

    @Override public long getBufferedPositionUs() {
        // Reports 0 until the whole stream is read, where media3 reports the latest sample time
        // queued so far.
        return loaded ? C.TIME_END_OF_SOURCE : 0;
    }

    @Override public Format getVideoFormat() {
        return format;
    }

    void release() {
        released = true;
    }

    public void setSeekMap(SourceEvent seekMap) {
        this.seekMap = seekMap;
    }
}
