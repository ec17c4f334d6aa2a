// Stand-in for CameraX's androidx.camera.core.CameraSelector (camera-core); the camera device here is
// the stand-in StandInCamera. Only the members the app calls.
package androidx.camera.core;

/** Which camera a use case is bound to: the one facing the user or the one facing away. */
public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }
}
