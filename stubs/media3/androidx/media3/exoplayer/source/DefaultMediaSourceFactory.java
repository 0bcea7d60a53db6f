/*
 * Stand-in for media3's DefaultMediaSourceFactory: local files and content uris become
 * progressive sources read through DefaultDataSource.
 */
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final ProgressiveMediaSource.Factory progressive;

    public DefaultMediaSourceFactory(Context context) {
        progressive = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context));
    }

    @Override public MediaSource createMediaSource(MediaItem mediaItem) {
        return progressive.createMediaSource(mediaItem);
    }
}
