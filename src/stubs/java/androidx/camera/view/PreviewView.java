// Stand-in for CameraX's androidx.camera.view.PreviewView (camera-view): shows the frames of the bound
// Preview (from the stand-in camera, androidx.camera.core.StandInCamera) in an ImageView.
// Only the members the app calls.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
    private final ImageView image;
    private ImplementationMode implementationMode = ImplementationMode.COMPATIBLE;
    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private final Preview.SurfaceProvider surfaceProvider;
    private Bitmap shown;

    public PreviewView(@NonNull Context context) {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceProvider = frame -> {
            if (frame == shown) return;
            shown = frame;
            image.setImageBitmap(frame);
        };
    }

    @NonNull
    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    @NonNull
    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public void setImplementationMode(@NonNull ImplementationMode mode) {
        implementationMode = mode;
    }

    @NonNull
    public ScaleType getScaleType() {
        return scaleType;
    }

    /** FILL_CENTER: the frame fills the view, cropped, centred, without distortion. */
    public void setScaleType(@NonNull ScaleType type) {
        scaleType = type;
    }

    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FILL_CENTER }
}
