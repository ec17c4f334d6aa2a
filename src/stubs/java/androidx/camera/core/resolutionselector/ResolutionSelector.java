// Stand-in for CameraX's androidx.camera.core.resolutionselector.ResolutionSelector (camera-core).
// Only the members the app calls.
package androidx.camera.core.resolutionselector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds one optional ResolutionStrategy; ImageAnalysis uses its bound size as the frame size and
 * falls back to 640×480 when the selector or its strategy is null.
 */
public final class ResolutionSelector {
    private final ResolutionStrategy resolutionStrategy;

    private ResolutionSelector(ResolutionStrategy resolutionStrategy) {
        this.resolutionStrategy = resolutionStrategy;
    }

    @Nullable
    public ResolutionStrategy getResolutionStrategy() {
        return resolutionStrategy;
    }

    public static final class Builder {
        private ResolutionStrategy resolutionStrategy;

        @NonNull
        public Builder setResolutionStrategy(@NonNull ResolutionStrategy strategy) {
            resolutionStrategy = strategy;
            return this;
        }

        @NonNull
        public ResolutionSelector build() {
            // Without setResolutionStrategy the built selector returns null from
            // getResolutionStrategy.
            return new ResolutionSelector(resolutionStrategy);
        }
    }
}
