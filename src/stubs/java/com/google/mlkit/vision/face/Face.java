// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (not served by the registry here): one face
// found by the stand-in detector (FaceDetection), with where it is in the image.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import androidx.annotation.NonNull;

public final class Face {
    private final Rect boundingBox;

    Face(@NonNull Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    @NonNull
    public Rect getBoundingBox() {
        return boundingBox;
    }
}
