/*
 * Stand-in for media3's MediaItem: a media id, a uri (localConfiguration), request metadata and
 * metadata, with Builder and buildUpon.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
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

    public Builder buildUpon() {
        return new Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata).setRequestMetadata(requestMetadata)
                .setUri(localConfiguration == null ? null : localConfiguration.uri);
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public static final class RequestMetadata {
        public final Uri mediaUri;

        private RequestMetadata(Uri mediaUri) { this.mediaUri = mediaUri; }

        public static final class Builder {
            private Uri mediaUri;

            public Builder setMediaUri(Uri mediaUri) { this.mediaUri = mediaUri; return this; }

            public RequestMetadata build() { return new RequestMetadata(mediaUri); }
        }
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();
        private RequestMetadata requestMetadata = new RequestMetadata.Builder().build();

        /**
         * A null id is stored here, where media3's builder throws a NullPointerException at once.
         */
        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setMediaMetadata(MediaMetadata m) { this.mediaMetadata = m; return this; }

        public Builder setRequestMetadata(RequestMetadata r) { this.requestMetadata = r; return this; }

        public MediaItem build() { return new MediaItem(this); }
    }
}
