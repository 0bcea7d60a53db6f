/*
 * Stand-in for media3's ProgressiveMediaSource: one item read from one uri through a DataSource
 * from its factory. Its timeline has an unknown duration until the period's extractor finds one.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

public final class ProgressiveMediaSource extends BaseMediaSource {
    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private final ExtractorsFactory extractorsFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, new DefaultExtractorsFactory());
        }

        /** A null extractors factory reads the bytes without looking at them. */
        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        @Override public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory, extractorsFactory);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private TransferListener transferListener;
    private long durationUs = C.TIME_UNSET;

    private ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        // Only the transfer listener is kept; media3 also prepares its DRM session manager here.
        transferListener = mediaTransferListener;
        refresh();
    }

    @Override public void maybeThrowSourceInfoRefreshError() {}

    @Override public MediaPeriod createPeriod(MediaPeriod.Id id, Allocator allocator, long startPositionUs) {
        DataSource dataSource = dataSourceFactory.createDataSource();
        if (transferListener != null) dataSource.addTransferListener(transferListener);
        // Only the first extractor is used, where media3 sniffs the stream among all of the
        // factory's extractors.
        Extractor extractor = extractorsFactory == null ? null : extractorsFactory.createExtractors()[0];
        return new ProgressiveMediaPeriod(mediaItem.localConfiguration.uri, dataSource, extractor, this::onDurationKnown);
    }

    @Override public void releasePeriod(MediaPeriod mediaPeriod) {
        ((ProgressiveMediaPeriod) mediaPeriod).release();
    }

    /**
     * Nothing is released here, unlike media3, which releases its DRM session manager.
     */
    @Override protected void releaseSourceInternal() {}

    /**
     * Only the duration updates the timeline here; media3 also passes whether the item is seekable
     * and live.
     */
    private void onDurationKnown(long durationUs) {
        if (this.durationUs == durationUs) return;
        this.durationUs = durationUs;
        refresh();
    }

    private void refresh() {
        refreshSourceInfo(new SinglePeriodTimeline(durationUs, mediaItem));
    }
}
