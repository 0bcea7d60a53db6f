/*
 * Stand-in for media3's MediaItem: a media id, a uri (localConfiguration), request metadata and
 * metadata, with Builder and buildUpon.
 */
package androidx.media3.common;

import android.net.Uri;
import java.util.Objects;

public final class MediaItem {
    public static final String DEFAULT_MEDIA_ID = "";

    public final String mediaId;
    /** Null when the item has no uri. */
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;
    public final RequestMetadata requestMetadata;

    private MediaItem(Builder b) {
        mediaId = b.mediaId;
        localConfiguration = b.uri == null ? null : new LocalConfiguration(b.uri);
        mediaMetadata = b.mediaMetadata;
        requestMetadata = b.requestMetadata;
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public Builder buildUpon() {
        Builder b = new Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata)
                .setRequestMetadata(requestMetadata);
        return b.setUri(localConfiguration == null ? null : localConfiguration.uri);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof MediaItem)) return false;
        MediaItem m = (MediaItem) o;
        return mediaId.equals(m.mediaId) && Objects.equals(localConfiguration, m.localConfiguration)
                && Objects.equals(requestMetadata, m.requestMetadata);
    }

    @Override public int hashCode() {
        return Objects.hash(mediaId, localConfiguration, requestMetadata);
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) { this.uri = uri; }

        @Override public boolean equals(Object o) {
            return o instanceof LocalConfiguration && uri.equals(((LocalConfiguration) o).uri);
        }

        @Override public int hashCode() { return uri.hashCode(); }
    }

    public static final class RequestMetadata {
        public static final RequestMetadata EMPTY = new Builder().build();

        public final Uri mediaUri;

        private RequestMetadata(Builder b) { mediaUri = b.mediaUri; }

        @Override public boolean equals(Object o) {
            return o instanceof RequestMetadata && Objects.equals(mediaUri, ((RequestMetadata) o).mediaUri);
        }

        @Override public int hashCode() { return Objects.hashCode(mediaUri); }

        public static final class Builder {
            private Uri mediaUri;

            public Builder setMediaUri(Uri mediaUri) { this.mediaUri = mediaUri; return this; }

            public RequestMetadata build() { return new RequestMetadata(this); }
        }
    }

    public static final class Builder {
        private String mediaId = DEFAULT_MEDIA_ID;
        private Uri uri;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;
        private RequestMetadata requestMetadata = RequestMetadata.EMPTY;

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setMediaMetadata(MediaMetadata m) { this.mediaMetadata = m; return this; }

        public Builder setRequestMetadata(RequestMetadata r) { this.requestMetadata = r; return this; }

        public MediaItem build() { return new MediaItem(this); }
    }
}
