/* Stand-in for media3's BaseMediaSource: keeps the callers and hands them each new timeline. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import java.util.ArrayList;

public abstract class BaseMediaSource implements MediaSource {
    private final ArrayList<MediaSourceCaller> callers = new ArrayList<>();
    private Timeline timeline;

    @Override public final void prepareSource(MediaSourceCaller caller, TransferListener mediaTransferListener) {
        callers.add(caller);
        // Only the first caller triggers preparation, and later callers are not enabled or
        // disabled, unlike media3, which also records the looper and player id.
        if (callers.size() == 1) {
            prepareSourceInternal(mediaTransferListener);
        } else if (timeline != null) {
            caller.onSourceInfoRefreshed(this, timeline);
        }
    }

    protected abstract void prepareSourceInternal(TransferListener mediaTransferListener);

    protected final void refreshSourceInfo(Timeline timeline) {
        this.timeline = timeline;
        for (MediaSourceCaller caller : new ArrayList<>(callers)) caller.onSourceInfoRefreshed(this, timeline);
    }

    @Override public final void releaseSource(MediaSourceCaller caller) {
        if (!callers.remove(caller) || !callers.isEmpty()) return;
        timeline = null;
        releaseSourceInternal();
    }

    protected abstract void releaseSourceInternal();
}
