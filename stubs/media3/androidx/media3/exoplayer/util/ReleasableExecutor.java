/* Stand-in for media3's ReleasableExecutor: an executor that can be released. */
package androidx.media3.exoplayer.util;

import java.util.concurrent.Executor;

public interface ReleasableExecutor extends Executor {
    void release();
}
