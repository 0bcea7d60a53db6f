/* Stand-in for media3's DrmSessionManagerProvider: a setting media-source factories accept. */
package androidx.media3.exoplayer.drm;

public interface DrmSessionManagerProvider {}
