// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (not served by the registry here, and
// its native model cannot run under Robolectric). The client it gives finds faces with a rule of its
// own: the frame is cut into a grid of cells, a cell whose mean colour falls in the usual skin range of
// YCbCr is skin, and each connected patch of skin cells that is face-shaped (about as tall as wide or
// taller, mostly filled, not most of the frame) and at least the minimum face size wide is one face.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.media.Image;
import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class FaceDetection {
    private FaceDetection() {}

    @NonNull
    public static FaceDetector getClient(@NonNull FaceDetectorOptions options) {
        return new SkinPatchDetector(options.getMinFaceSize());
    }

    private static final class SkinPatchDetector implements FaceDetector {
        /** Cells across the frame. */
        private static final int GRID_COLUMNS = 40;
        private static final int SAMPLES = 4;
        private static final int MIN_CELLS = 4;
        private static final double MIN_FILL = 0.45;
        private static final double MIN_ASPECT = 0.7;
        private static final double MAX_ASPECT = 2.2;
        private static final double MAX_FRAME_SHARE = 0.6;

        private final float minFaceSize;
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        SkinPatchDetector(float minFaceSize) {
            this.minFaceSize = minFaceSize;
        }

        @NonNull
        @Override
        public Task<List<Face>> process(@NonNull InputImage image) {
            try {
                return Tasks.call(executor, () -> detect(image));
            } catch (RejectedExecutionException e) {
                return Tasks.forException(new IllegalStateException("The detector is closed", e));
            }
        }

        @Override
        public void close() {
            executor.shutdown();
        }

        private List<Face> detect(InputImage input) {
            Image image = input.getMediaImage();
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            int cell = Math.max(2, width / GRID_COLUMNS);
            int columns = width / cell;
            int rows = height / cell;
            boolean[] skin = new boolean[columns * rows];
            ByteBuffer luma = planes[0].getBuffer();
            ByteBuffer blue = planes[1].getBuffer();
            ByteBuffer red = planes[2].getBuffer();
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    int y = 0, cb = 0, cr = 0;
                    for (int sy = 0; sy < SAMPLES; sy++) {
                        int py = row * cell + cell * (2 * sy + 1) / (2 * SAMPLES);
                        for (int sx = 0; sx < SAMPLES; sx++) {
                            int px = column * cell + cell * (2 * sx + 1) / (2 * SAMPLES);
                            y += read(luma, planes[0], px, py);
                            cb += read(blue, planes[1], px / 2, py / 2);
                            cr += read(red, planes[2], px / 2, py / 2);
                        }
                    }
                    int n = SAMPLES * SAMPLES;
                    skin[row * columns + column] = isSkin(y / n, cb / n, cr / n);
                }
            }
            boolean sideways = input.getRotationDegrees() % 180 != 0;
            List<Face> faces = new ArrayList<>();
            boolean[] seen = new boolean[skin.length];
            int[] queue = new int[skin.length];
            for (int start = 0; start < skin.length; start++) {
                if (!skin[start] || seen[start]) continue;
                // One 4-connected patch of skin cells, found breadth first.
                int head = 0, tail = 0, count = 0;
                int left = columns, right = -1, top = rows, bottom = -1;
                queue[tail++] = start;
                seen[start] = true;
                while (head < tail) {
                    int at = queue[head++];
                    int c = at % columns, r = at / columns;
                    count++;
                    left = Math.min(left, c);
                    right = Math.max(right, c);
                    top = Math.min(top, r);
                    bottom = Math.max(bottom, r);
                    int[] next = {
                        c > 0 ? at - 1 : -1, c < columns - 1 ? at + 1 : -1,
                        r > 0 ? at - columns : -1, r < rows - 1 ? at + columns : -1,
                    };
                    for (int n : next) {
                        if (n >= 0 && skin[n] && !seen[n]) {
                            seen[n] = true;
                            queue[tail++] = n;
                        }
                    }
                }
                int patchWidth = right - left + 1;
                int patchHeight = bottom - top + 1;
                double fill = count / (double) (patchWidth * patchHeight);
                // Upright, a face is about as tall as it is wide, or taller (with the neck).
                double aspect = sideways ? patchWidth / (double) patchHeight : patchHeight / (double) patchWidth;
                double widthShare = sideways ? patchHeight / (double) rows : patchWidth / (double) columns;
                if (count >= MIN_CELLS
                        && fill >= MIN_FILL
                        && aspect >= MIN_ASPECT && aspect <= MAX_ASPECT
                        && widthShare >= minFaceSize
                        && count <= MAX_FRAME_SHARE * columns * rows) {
                    faces.add(new Face(new Rect(left * cell, top * cell, (right + 1) * cell, (bottom + 1) * cell)));
                }
            }
            return faces;
        }

        private static int read(ByteBuffer buffer, Image.Plane plane, int x, int y) {
            int index = y * plane.getRowStride() + x * plane.getPixelStride();
            return index < buffer.limit() ? buffer.get(index) & 0xff : 0;
        }

        /** The common skin range in YCbCr, leaving out very dark and blown-out cells. */
        private static boolean isSkin(int y, int cb, int cr) {
            return y >= 50 && y <= 240 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
        }
    }
}
