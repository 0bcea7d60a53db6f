/* Stand-in for Flutter's FlutterRenderer: hands out surface producers backed by real Surfaces. */
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong ids = new AtomicLong();

    @Override
    public SurfaceProducer createSurfaceProducer() {
        return new Producer(ids.incrementAndGet());
    }

    private static final class Producer implements SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture;
        private Surface surface;
        private int width;
        private int height;
        private Callback callback;

        Producer(long id) {
            this.id = id;
            this.texture = new SurfaceTexture((int) id);
            this.surface = new Surface(texture);
        }

        @Override public long id() { return id; }

        @Override public void release() {
            if (surface != null) surface.release();
            surface = null;
            texture.release();
        }

        @Override public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            texture.setDefaultBufferSize(width, height);
        }

        @Override public int getWidth() { return width; }

        @Override public int getHeight() { return height; }

        @Override public Surface getSurface() { return surface; }

        /**
         * The callback is kept but never called, unlike Flutter, which reports surface
         * availability and cleanup through it.
         */
        @Override public void setCallback(Callback callback) { this.callback = callback; }

        @Override public boolean handlesCropAndRotation() { return false; }
    }
}
