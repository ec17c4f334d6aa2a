// Stand-in for CameraX's androidx.camera.core.ImageInfo (camera-core). Only the members the app calls.
package androidx.camera.core;

public interface ImageInfo {
    /** Degrees the frame must turn to stand upright; the stand-in camera delivers upright frames (0). */
    int getRotationDegrees();
}
