// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (camera-core): while bound, each frame of
// the stand-in camera (StandInCamera) is handed to the analyzer on its executor. With
// STRATEGY_KEEP_ONLY_LATEST a frame that arrives while the previous one is still open is dropped.
// Only the members the app calls.
package androidx.camera.core;

import android.util.Size;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /** The analysis size when no resolution strategy says otherwise. */
    private static final Size DEFAULT_SIZE = new Size(640, 480);

    private final ResolutionSelector resolutionSelector;
    private Executor executor;
    private Analyzer analyzer;
    /** True while a delivered frame has not been closed yet. */
    private final AtomicBoolean frameOpen = new AtomicBoolean(false);

    private ImageAnalysis(ResolutionSelector resolutionSelector) {
        this.resolutionSelector = resolutionSelector;
    }

    public synchronized void setAnalyzer(@NonNull Executor executor, @NonNull Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        executor = null;
        analyzer = null;
    }

    @Override
    Size targetSize() {
        if (resolutionSelector != null && resolutionSelector.getResolutionStrategy() != null) {
            return resolutionSelector.getResolutionStrategy().getBoundSize();
        }
        return DEFAULT_SIZE;
    }

    @Override
    void onFrame(@NonNull StandInCamera.Picture picture) {
        final Executor target;
        final Analyzer current;
        synchronized (this) {
            target = executor;
            current = analyzer;
        }
        if (target == null || current == null || !frameOpen.compareAndSet(false, true)) return;
        final ImageProxy frame = picture.newFrame(() -> frameOpen.set(false));
        try {
            target.execute(() -> current.analyze(frame));
        } catch (RejectedExecutionException e) {
            frame.close();
        }
    }

    /** Receives each frame; the analyzer must close it to get the next one. */
    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;

        @NonNull
        public Builder setBackpressureStrategy(int strategy) {
            // Only STRATEGY_KEEP_ONLY_LATEST exists here.
            return this;
        }

        @NonNull
        public Builder setResolutionSelector(@Nullable ResolutionSelector selector) {
            resolutionSelector = selector;
            return this;
        }

        @NonNull
        public ImageAnalysis build() {
            return new ImageAnalysis(resolutionSelector);
        }
    }
}
