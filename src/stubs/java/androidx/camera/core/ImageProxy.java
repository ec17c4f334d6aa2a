// Stand-in for CameraX's androidx.camera.core.ImageProxy (camera-core): one camera frame in
// YUV_420_888, as the stand-in camera (StandInCamera) delivers it. Only the members the app calls.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.Image;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    /** Y, U and V planes, in that order. */
    @NonNull
    PlaneProxy[] getPlanes();

    @NonNull
    ImageInfo getImageInfo();

    /** The frame as an android.media.Image, or null once the proxy is closed. */
    @Nullable
    Image getImage();

    /** A new ARGB_8888 bitmap of the frame; the caller owns it. */
    @NonNull
    Bitmap toBitmap();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        @NonNull
        ByteBuffer getBuffer();
    }
}
