/* Stand-in for media3's CompositeMediaSource: a source made of child sources it prepares itself. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CompositeMediaSource<T> extends BaseMediaSource {
    private final Map<MediaSource, MediaSourceCaller> children = new LinkedHashMap<>();
    private TransferListener mediaTransferListener;

    @Override protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        this.mediaTransferListener = mediaTransferListener;
    }

    @Override public void maybeThrowSourceInfoRefreshError() throws IOException {
        for (MediaSource child : children.keySet()) child.maybeThrowSourceInfoRefreshError();
    }

    @Override protected void releaseSourceInternal() {
        for (Map.Entry<MediaSource, MediaSourceCaller> child : children.entrySet()) {
            child.getKey().releaseSource(child.getValue());
        }
        children.clear();
    }

    protected abstract void onChildSourceInfoRefreshed(T childSourceId, MediaSource mediaSource, Timeline newTimeline);

    /**
     * Children are keyed by source, and a repeated id is not rejected, unlike media3, which checks
     * that the id is new and also attaches event listeners to the child.
     */
    protected final void prepareChildSource(T id, MediaSource mediaSource) {
        MediaSourceCaller caller = (source, timeline) -> onChildSourceInfoRefreshed(id, source, timeline);
        children.put(mediaSource, caller);
        mediaSource.prepareSource(caller, mediaTransferListener);
    }
}
