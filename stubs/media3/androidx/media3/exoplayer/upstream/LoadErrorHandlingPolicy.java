/* Stand-in for media3's LoadErrorHandlingPolicy: a setting media-source factories accept. */
package androidx.media3.exoplayer.upstream;

public interface LoadErrorHandlingPolicy {}
