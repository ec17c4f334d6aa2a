// Stand-in for CameraX's androidx.camera.core.UseCase (camera-core): the common type of Preview and
// ImageAnalysis, which the stand-in camera (StandInCamera) feeds with frames while bound.
package androidx.camera.core;

import android.util.Size;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class UseCase {
    UseCase() {}

    /** Called on the main thread by the stand-in camera, once per frame, while bound and started. */
    abstract void onFrame(@NonNull StandInCamera.Picture picture);

    /** The size this use case wants its frames in, or null for the camera's own size. */
    @Nullable
    Size targetSize() {
        return null;
    }
}
