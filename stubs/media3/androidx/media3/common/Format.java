/* Stand-in for media3's Format: what the player knows of a video track. */
package androidx.media3.common;

public final class Format {
    public final int width;
    public final int height;
    public final int rotationDegrees;

    public Format(int width, int height, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }
}
