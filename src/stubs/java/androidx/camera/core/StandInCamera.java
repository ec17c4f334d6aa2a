// Stand-in for the phone's camera device behind CameraX (camera-camera2 and the hardware), which does
// not exist under Robolectric. The device has one camera, facing the user. It "sees" the image the
// host gives it through showImage(File) (a black frame until then, or after showImage(null)) and,
// every FRAME_INTERVAL_MS of the main looper's clock, hands that picture to each bound Preview and
// ImageAnalysis whose lifecycle is at least STARTED: scaled to the use case's size and converted to
// YUV_420_888 like a real sensor frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static, shared by every caller and guarded by lock. Use cases are keys of bound,
 * compared by identity since UseCase defines no equals, and frames come from tick, which reposts
 * itself on the main looper while anything is bound.
 */
public final class StandInCamera {
    /** Time between two frames (10 frames a second). */
    public static final long FRAME_INTERVAL_MS = 100;

    /**
     * Guards source, pictures, bound and ticking, because showImage and unbind may come from other
     * threads than the main one that runs tick.
     */
    private static final Object lock = new Object();
    /** What the camera sees; null is a covered lens (black). */
    private static Bitmap source;
    /**
     * Converted pictures per requested size, so each size is scaled and turned into YUV once per
     * source image; use cases asking for the same size share one Picture.
     */
    private static final Map<Size, Picture> pictures = new HashMap<>();
    /**
     * Insertion order makes tick deliver in binding order; binding a use case again only replaces
     * its lifecycle and keeps its place.
     */
    private static final Map<UseCase, Lifecycle> bound = new LinkedHashMap<>();
    /**
     * True while a tick is posted, so at most one tick is pending at a time.
     */
    private static boolean ticking;

    private StandInCamera() {}

    /**
     * The host's hook: from now on the camera sees this image file (PNG or JPEG); null covers the lens.
     *
     * @throws IOException if the file cannot be read
     * @throws IllegalArgumentException if it is not an image
     */
    public static void showImage(@Nullable File image) throws IOException {
        // Reading and decoding happen before the lock is taken, so an IOException or a bad image
        // leaves the current source and cache unchanged.
        Bitmap decoded = null;
        if (image != null) {
            // Decoded from bytes: BitmapFactory.decodeFile needs java.io opened to reflection.
            byte[] bytes = Files.readAllBytes(image.toPath());
            decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null for bytes it cannot decode.
            if (decoded == null) throw new IllegalArgumentException("Not a readable image: " + image);
        }
        synchronized (lock) {
            source = decoded;
            // Emptying the cache makes the next tick rebuild every size from the new source;
            // Pictures already handed out keep their old pixels.
            pictures.clear();
        }
    }

    /** Called by ProcessCameraProvider.bindToLifecycle on the main thread. */
    public static void bind(@NonNull LifecycleOwner owner, @NonNull UseCase... useCases) {
        Lifecycle lifecycle = owner.getLifecycle();
        // A destroyed lifecycle sends no further ON_DESTROY, so its use cases would never be
        // removed; they are ignored instead.
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) return;
        boolean known;
        synchronized (lock) {
            // Checked before the puts: an observer is added only when no bound use case uses this
            // lifecycle yet, otherwise the existing one handles its destruction.
            known = bound.containsValue(lifecycle);
            for (UseCase useCase : useCases) bound.put(useCase, lifecycle);
        }
        if (!known) {
            // On ON_DESTROY every use case bound to that lifecycle is dropped, matched by
            // identity.
            lifecycle.addObserver((LifecycleEventObserver) (observed, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    synchronized (lock) {
                        bound.values().removeIf(it -> it == observed.getLifecycle());
                    }
                }
            });
        }
        // Starts the frame loop if it is not already running.
        scheduleTick();
    }

    /** Called by ProcessCameraProvider.unbind. */
    public static void unbind(@NonNull UseCase... useCases) {
        synchronized (lock) {
            // The lifecycle observer stays; once bound is empty the next tick does not reschedule.
            for (UseCase useCase : useCases) bound.remove(useCase);
        }
    }

    /**
     * Lets tick skip a use case that an earlier onFrame in the same tick has unbound.
     */
    static boolean isBound(UseCase useCase) {
        synchronized (lock) {
            return bound.containsKey(useCase);
        }
    }

    private static void scheduleTick() {
        synchronized (lock) {
            // An empty bound stops the loop; the next bind starts it again.
            if (ticking || bound.isEmpty()) return;
            ticking = true;
        }
        new Handler(Looper.getMainLooper()).postDelayed(StandInCamera::tick, FRAME_INTERVAL_MS);
    }

    private static void tick() {
        List<UseCase> running = new ArrayList<>();
        synchronized (lock) {
            // Cleared first so the scheduleTick at the end can post the next tick.
            ticking = false;
            for (Map.Entry<UseCase, Lifecycle> entry : bound.entrySet()) {
                // Use cases whose lifecycle is only CREATED stay bound but get no frames.
                if (entry.getValue().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    running.add(entry.getKey());
                }
            }
        }
        // Frames are delivered outside the lock, so other threads calling showImage or unbind are
        // not blocked by slow callbacks; the snapshot can be stale, hence the isBound check.
        for (UseCase useCase : running) {
            if (isBound(useCase)) useCase.onFrame(pictureFor(useCase.targetSize()));
        }
        scheduleTick();
    }

    private static Picture pictureFor(@Nullable Size size) {
        synchronized (lock) {
            Bitmap seen = source;
            // Example: a Preview (null size) with a 1280×720 image gets 1280×720, with no image
            // 640×480; an ImageAnalysis bound to 320×240 always gets 320×240.
            Size wanted = size != null ? size
                    : seen != null ? new Size(seen.getWidth(), seen.getHeight()) : new Size(640, 480);
            Picture picture = pictures.get(wanted);
            if (picture == null) {
                Bitmap frame;
                if (seen == null) {
                    frame = Bitmap.createBitmap(wanted.getWidth(), wanted.getHeight(), Bitmap.Config.ARGB_8888);
                    frame.eraseColor(Color.BLACK);
                } else {
                    // Stretched to exactly the wanted size, not keeping the image's aspect ratio.
                    frame = Bitmap.createScaledBitmap(seen, wanted.getWidth(), wanted.getHeight(), true);
                }
                picture = new Picture(frame);
                pictures.put(wanted, picture);
            }
            return picture;
        }
    }

    /** One picture of what the camera sees, at one size, with its YUV_420_888 planes (I420 layout). */
    public static final class Picture {
        final Bitmap bitmap;
        final int width;
        final int height;
        final byte[] y;
        final byte[] u;
        final byte[] v;

        Picture(Bitmap bitmap) {
            this.bitmap = bitmap;
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            // Rounded up so odd sizes keep a chroma sample for the last column or row: width 5
            // gives 3 chroma columns, the last covering one pixel column.
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;
            y = new byte[width * height];
            u = new byte[chromaWidth * chromaHeight];
            v = new byte[chromaWidth * chromaHeight];
            for (int i = 0; i < argb.length; i++) {
                int p = argb[i];
                // Full-range BT.601 luma: white gives 255, pure red 255,0,0 gives round(76.245) =
                // 76.
                y[i] = (byte) clamp(0.299 * Color.red(p) + 0.587 * Color.green(p) + 0.114 * Color.blue(p));
            }
            // Each chroma sample is the mean of its 2×2 block.
            for (int cy = 0; cy < chromaHeight; cy++) {
                for (int cx = 0; cx < chromaWidth; cx++) {
                    double cb = 0, cr = 0;
                    int n = 0;
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            int px = cx * 2 + dx, py = cy * 2 + dy;
                            // Samples past the right or bottom edge are skipped; the block's
                            // top-left pixel is always inside, so n is 1 to 4 and never zero.
                            if (px >= width || py >= height) continue;
                            int p = argb[py * width + px];
                            int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                            // Full-range Cb and Cr, 128 for any gray. Pure red gives Cb
                            // round(84.97) = 85 and Cr 255.5, which rounds to 256 and clamps to
                            // 255.
                            cb += 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
                            cr += 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
                            n++;
                        }
                    }
                    u[cy * chromaWidth + cx] = (byte) clamp(cb / n);
                    v[cy * chromaWidth + cx] = (byte) clamp(cr / n);
                }
            }
        }

        /**
         * Math.round rounds halves up before limiting to 0..255; the byte cast stores 128..255 as
         * negative bytes, read back unsigned with & 0xFF.
         */
        private static int clamp(double value) {
            return (int) Math.max(0, Math.min(255, Math.round(value)));
        }

        /** A new frame over this picture; onClose runs once, when the frame is closed. */
        ImageProxy newFrame(Runnable onClose) {
            // Each call gives a separate Frame with its own closed flag and buffers over the
            // shared plane arrays.
            return new Frame(this, onClose);
        }
    }

    private static final class Frame implements ImageProxy {
        private final Picture picture;
        private final Runnable onClose;
        /**
         * Taken when the frame is made and reported by MediaImage.getTimestamp.
         */
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private final PlaneProxy[] planes;
        private MediaImage image;
        private boolean closed;

        Frame(Picture picture, Runnable onClose) {
            this.picture = picture;
            this.onClose = onClose;
            int chromaWidth = (picture.width + 1) / 2;
            // Row stride equals plane width and pixel stride is 1: tightly packed I420, e.g.
            // 640×480 gives Y stride 640 and U, V stride 320.
            planes = new PlaneProxy[] {
                plane(picture.y, picture.width), plane(picture.u, chromaWidth), plane(picture.v, chromaWidth),
            };
        }

        private static PlaneProxy plane(byte[] data, int rowStride) {
            // Read-only over the cached arrays so no consumer can change the shared picture;
            // getBuffer returns this same buffer on every call.
            ByteBuffer buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
            return new PlaneProxy() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @NonNull @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override
        public synchronized void close() {
            // Later calls do nothing, so onClose (for ImageAnalysis, letting the next frame
            // through) runs once even if both the Image and the proxy are closed.
            if (closed) return;
            closed = true;
            onClose.run();
        }

        @Override public int getWidth() { return picture.width; }
        @Override public int getHeight() { return picture.height; }
        @NonNull @Override public PlaneProxy[] getPlanes() { return planes; }
        /**
         * Rotation is always 0 because frames are delivered upright.
         */
        @NonNull @Override public ImageInfo getImageInfo() { return () -> 0; }

        @Nullable
        @Override
        public synchronized Image getImage() {
            // A closed frame gives no Image; otherwise one MediaImage is made lazily and reused.
            if (closed) return null;
            if (image == null) image = new MediaImage(this);
            return image;
        }

        @NonNull
        @Override
        public Bitmap toBitmap() {
            // A copy, so the caller may recycle or keep it without touching the cached bitmap.
            return picture.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** The frame as an android.media.Image, which is what ML Kit reads. */
    private static final class MediaImage extends Image {
        private final Frame frame;
        private final Plane[] planes;

        MediaImage(Frame frame) {
            this.frame = frame;
            mIsImageValid = true;
            ImageProxy.PlaneProxy[] proxies = frame.getPlanes();
            planes = new Plane[proxies.length];
            for (int i = 0; i < proxies.length; i++) {
                ImageProxy.PlaneProxy proxy = proxies[i];
                planes[i] = new Plane() {
                    @Override public int getRowStride() { return proxy.getRowStride(); }
                    @Override public int getPixelStride() { return proxy.getPixelStride(); }
                    // duplicate gives each caller its own position and limit over the same bytes,
                    // so reading one buffer does not move another.
                    @Override public ByteBuffer getBuffer() { return proxy.getBuffer().duplicate(); }
                };
            }
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return frame.getWidth(); }
        @Override public int getHeight() { return frame.getHeight(); }
        @Override public long getTimestamp() { return frame.timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Marks the Image invalid and closes the frame it wraps.
         */
        @Override public void close() {
            mIsImageValid = false;
            frame.close();
        }
    }
}
