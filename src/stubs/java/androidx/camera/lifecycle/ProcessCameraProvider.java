// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (camera-lifecycle): binds use
// cases to a lifecycle on the stand-in camera device (androidx.camera.core.StandInCamera), which has one
// camera, facing the user. Only the members the app calls.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {}

    @NonNull
    public static ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public boolean hasCamera(@NonNull CameraSelector selector) {
        return selector.getLensFacing() == CameraSelector.LENS_FACING_FRONT;
    }

    /**
     * Frames flow to the use cases while the lifecycle is at least STARTED; they are unbound when it is
     * destroyed.
     *
     * @throws IllegalArgumentException when no camera matches the selector
     */
    public void bindToLifecycle(
            @NonNull LifecycleOwner lifecycleOwner,
            @NonNull CameraSelector cameraSelector,
            @NonNull UseCase... useCases) {
        if (!hasCamera(cameraSelector)) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        StandInCamera.bind(lifecycleOwner, useCases);
    }

    public void unbind(@NonNull UseCase... useCases) {
        StandInCamera.unbind(useCases);
    }
}
