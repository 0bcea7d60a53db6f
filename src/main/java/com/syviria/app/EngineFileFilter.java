/*
 * File filter whose test is fixed by kind: 0 accepts through SvidEngine.isPlayerCacheName, 1
 * through isTempDir, and any other value through isPython3Dir.
 */
package com.syviria.app;

import java.io.File;
import java.io.FileFilter;

public final class EngineFileFilter implements FileFilter {
    public final int kind;

    public EngineFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {
        return kind != 0 ? kind != 1 ? SvidEngine.isPython3Dir(file) : SvidEngine.isTempDir(file) : SvidEngine.isPlayerCacheName(file);
    }
}
