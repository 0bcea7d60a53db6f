/* Stand-in for media3's MediaMetadata: title, artist and artwork of an item. */
package androidx.media3.common;

import android.net.Uri;

/**
 * Holds only title, artist and artwork uri; media3's MediaMetadata carries many more fields, such
 * as album title.
 */
public final class MediaMetadata {
    public final CharSequence title;
    public final CharSequence artist;
    public final Uri artworkUri;

    private MediaMetadata(Builder b) {
        title = b.title;
        artist = b.artist;
        artworkUri = b.artworkUri;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private Uri artworkUri;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }

        public Builder setArtworkUri(Uri artworkUri) { this.artworkUri = artworkUri; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
