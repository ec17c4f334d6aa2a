// Stand-in for CameraX's androidx.camera.core.resolutionselector.ResolutionStrategy (camera-core).
// The stand-in camera (StandInCamera) delivers analysis frames at the bound size. Only the members the
// app calls.
package androidx.camera.core.resolutionselector;

import android.util.Size;
import androidx.annotation.NonNull;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;

    private final Size boundSize;
    private final int fallbackRule;

    public ResolutionStrategy(@NonNull Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
        this.fallbackRule = fallbackRule;
    }

    @NonNull
    public Size getBoundSize() {
        return boundSize;
    }

    public int getFallbackRule() {
        return fallbackRule;
    }
}
