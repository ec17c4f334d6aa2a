// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions (not served by the registry
// here). The stand-in detector honours the minimum face size; it finds no landmarks, contours or
// classifications, so only the NONE modes exist. Only the members the app calls.
package com.google.mlkit.vision.face;

import androidx.annotation.NonNull;

public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_NONE = 1;

    private final float minFaceSize;

    private FaceDetectorOptions(float minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    /** Smallest face that counts, as its width over the (upright) image width. */
    public float getMinFaceSize() {
        return minFaceSize;
    }

    public static final class Builder {
        private float minFaceSize = 0.1f;

        @NonNull
        public Builder setPerformanceMode(int mode) {
            return this;
        }

        @NonNull
        public Builder setLandmarkMode(int mode) {
            return this;
        }

        @NonNull
        public Builder setContourMode(int mode) {
            return this;
        }

        @NonNull
        public Builder setClassificationMode(int mode) {
            return this;
        }

        @NonNull
        public Builder setMinFaceSize(float size) {
            minFaceSize = size;
            return this;
        }

        @NonNull
        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(minFaceSize);
        }
    }
}
