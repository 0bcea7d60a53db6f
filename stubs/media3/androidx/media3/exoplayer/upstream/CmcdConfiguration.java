/* Stand-in for media3's CmcdConfiguration: only its Factory type is named by the app. */
package androidx.media3.exoplayer.upstream;

public final class CmcdConfiguration {
    private CmcdConfiguration() {}

    public interface Factory {}
}
