/* Stand-in for media3's Allocator: the buffer pool handed to periods (buffers are not modelled). */
package androidx.media3.exoplayer.upstream;

public interface Allocator {}
