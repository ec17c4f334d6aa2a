// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (not served by the registry here).
// The detector comes from FaceDetection.getClient. Only the members the app calls.
package com.google.mlkit.vision.face;

import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.List;

public interface FaceDetector extends Closeable {
    /** Finds the faces in the image off the main thread; the task's listeners run on the main thread. */
    @NonNull
    Task<List<Face>> process(@NonNull InputImage image);

    @Override
    void close();
}
