/* Stand-in for Flutter's TextureRegistry and its SurfaceProducer. */
package io.flutter.view;

import android.view.Surface;

/**
 * Unlike Flutter's, this registry creates no surface or image textures.
 */
public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    interface TextureEntry {
        long id();

        void release();
    }

    interface SurfaceProducer extends TextureEntry {
        void setSize(int width, int height);

        int getWidth();

        int getHeight();

        Surface getSurface();

        void setCallback(Callback callback);

        boolean handlesCropAndRotation();

        interface Callback {
            default void onSurfaceAvailable() {}

            default void onSurfaceCleanup() {}
        }
    }
}
