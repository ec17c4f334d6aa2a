// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (not served by the registry here):
// a YUV_420_888 camera image and its rotation, read by the stand-in face detector. Only the members the
// app calls.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;
import androidx.annotation.NonNull;

public final class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    /** The image must stay open until detection on it completes. */
    @NonNull
    public static InputImage fromMediaImage(@NonNull Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 images are supported");
        }
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Rotation must be 0, 90, 180 or 270");
        }
        return new InputImage(image, rotationDegrees);
    }

    @NonNull
    public Image getMediaImage() {
        return mediaImage;
    }

    public int getWidth() {
        return mediaImage.getWidth();
    }

    public int getHeight() {
        return mediaImage.getHeight();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
