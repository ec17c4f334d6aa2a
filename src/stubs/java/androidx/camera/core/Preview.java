// Stand-in for CameraX's androidx.camera.core.Preview (camera-core): while bound, each frame of the
// stand-in camera (StandInCamera) goes to the surface provider, which PreviewView draws.
// Only the members the app calls.
package androidx.camera.core;

import android.graphics.Bitmap;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Preview extends UseCase {
    private volatile SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(@Nullable SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    @Override
    void onFrame(@NonNull StandInCamera.Picture picture) {
        SurfaceProvider target = surfaceProvider;
        if (target != null) target.onFrame(picture.bitmap);
    }

    /** Where the preview's frames go (PreviewView gives one). */
    public interface SurfaceProvider {
        /** Called on the main thread with the current frame; the bitmap stays the camera's. */
        void onFrame(@NonNull Bitmap frame);
    }

    public static final class Builder {
        @NonNull
        public Preview build() {
            return new Preview();
        }
    }
}
