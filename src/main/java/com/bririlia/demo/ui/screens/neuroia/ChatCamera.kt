package com.bririlia.demo.ui.screens.neuroia

import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bririlia.demo.feature.camera.FrameEncoder
import com.bririlia.demo.feature.camera.PresenceMonitorSession
import com.bririlia.demo.feature.camera.PresenceResult
import com.bririlia.demo.feature.camera.SceneSignature
import com.bririlia.demo.feature.camera.VisionProvider
import com.bririlia.demo.feature.camera.VisualFrameSampler
import java.util.concurrent.Executors

/** Intervalo entre muestras de presencia. */
internal const val PRESENCE_SAMPLE_INTERVAL_MS = 500L

/** Cada cuánto se notifica que una escena sigue sin cambios, para no saturar. */
private const val SAME_SCENE_REPORT_MS = 5_000L

/**
 * Resolución objetivo del análisis. Si la cámara no la ofrece se usa la más
 * cercana por encima y, si no hay, la más cercana por debajo.
 */
private val ANALYSIS_RESOLUTION = ResolutionStrategy(
    Size(640, 480),
    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
)

/**
 * Vincula la cámara al ciclo de vida actual para el análisis de presencia y el
 * muestreo de imagen, y devuelve el [CameraPreviewHost] con el que
 * [CameraPreview] engancha su vista previa.
 *
 * [onSample] recibe cada muestra de presencia, ya encaminada al hilo principal.
 * [onFrame] recibe los bytes JPEG de un cuadro capturado y si es una escena
 * nueva; [onSameScene] avisa, como mucho cada [SAME_SCENE_REPORT_MS], de que la
 * escena no ha cambiado. Con [sampler] nulo no se muestrean imágenes.
 */
@Composable
fun rememberChatCamera(
    visionFactory: () -> VisionProvider,
    sampler: VisualFrameSampler?,
    onSample: (PresenceResult) -> Unit,
    onFrame: (ByteArray, Boolean) -> Unit,
    onSameScene: () -> Unit,
    onError: () -> Unit,
): CameraPreviewHost {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The long-lived effect always calls the latest lambdas without having to restart the camera.
    val currentOnSample by rememberUpdatedState(onSample)
    val currentOnFrame by rememberUpdatedState(onFrame)
    val currentOnSameScene by rememberUpdatedState(onSameScene)
    val currentOnError by rememberUpdatedState(onError)
    val host = remember { CameraPreviewHost() }

    // The effect restarts only when lifecycleOwner or sampler changes. A new visionFactory alone
    // does not create a new VisionProvider.
    DisposableEffect(lifecycleOwner, sampler) {
        val vision = visionFactory()
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)

        // Estado de cámara propio de esta entrada del efecto.
        var provider: ProcessCameraProvider? = null
        var selector: CameraSelector? = null
        var analysis: ImageAnalysis? = null
        var preview: Preview? = null
        // Starts far in the past so the first SAME_SCENE is reported at once, yet small enough
        // that instantMs minus it cannot overflow. Long.MIN_VALUE itself would wrap the difference
        // negative and block the first report.
        var lastSceneReport = Long.MIN_VALUE / 4

        val session = PresenceMonitorSession(
            { mainExecutor.execute(it) },
            { sample -> currentOnSample(sample) },
            { currentOnError() },
            {
                // Desvincula análisis y vista previa y detiene el analizador.
                val p = provider
                // Only use cases that were actually created are unbound, and unbind is never
                // called with an empty list. Errors while unbinding are ignored.
                listOfNotNull(analysis, preview).takeIf { it.isNotEmpty() }?.let {
                    runCatching { p?.unbind(*it.toTypedArray()) }
                }
                analysis?.clearAnalyzer()
                preview = null
            },
            {
                vision.close()
                analysisExecutor.shutdown()
            },
        )

        fun unbindPreview() {
            val p = provider
            val pv = preview
            if (pv != null) {
                preview = null
                p?.let { runCatching { it.unbind(pv) } }
            }
        }
        fun bindPreview(view: PreviewView) {
            val p = provider
            val sel = selector
            // Returns early until the provider and selector exist, after dispose, or when a
            // preview is already bound. This prevents binding a second Preview.
            if (p == null || sel == null || session.isDisposed || preview != null) return
            val candidate = Preview.Builder().build()
            candidate.setSurfaceProvider(view.surfaceProvider)
            preview = candidate
            val bound = runCatching { p.bindToLifecycle(lifecycleOwner, sel, candidate) }.isSuccess
            // On a failed bind the slot is cleared, so a later attach can try again.
            if (!bound) preview = null
        }

        host.onAttach = { view -> bindPreview(view) }
        host.onDetach = { unbindPreview() }

        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                // The future can complete after the effect is gone. In that case the provider is
                // not touched.
                if (session.isDisposed) return@addListener
                val ready = try {
                    providerFuture.get()
                } catch (e: Exception) {
                    session.onProviderFailed()
                    return@addListener
                }
                session.onProviderReady {
                    provider = ready
                    // Cámara frontal si existe; si no, la trasera.
                    val chosen = when {
                        ready.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ->
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        ready.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ->
                            CameraSelector.DEFAULT_BACK_CAMERA
                        else -> error("No camera")
                    }
                    selector = chosen

                    val imageAnalysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setResolutionSelector(
                            ResolutionSelector.Builder()
                                .setResolutionStrategy(ANALYSIS_RESOLUTION)
                                .build(),
                        )
                        .build()
                    analysis = imageAnalysis

                    // El muestreo de imagen mira cada cuadro antes que el
                    // analizador de presencia, que lo recibe después.
                    val inner = vision.analyzer(PRESENCE_SAMPLE_INTERVAL_MS) { result ->
                        session.onFrameResult(result)
                    }
                    // Every analyzer call runs on the single analysis thread, in order.
                    // lastSceneReport is only read and written here, so it needs no locking.
                    imageAnalysis.setAnalyzer(analysisExecutor) { frame ->
                        if (sampler != null && !session.isDisposed) {
                            try {
                                // Uses a monotonic clock, so changes to the wall clock cannot skew
                                // the sampler or the report throttle.
                                val instantMs = SystemClock.elapsedRealtime()
                                if (sampler.wantsLook(instantMs)) {
                                    // With the default YUV_420_888 format the first plane is luma
                                    // (Y). A frame without planes is skipped for sampling.
                                    frame.planes.firstOrNull()?.let { plane ->
                                        val signature = SceneSignature.fromLuma(
                                            plane.buffer,
                                            frame.width,
                                            frame.height,
                                            plane.rowStride,
                                            plane.pixelStride,
                                        )
                                        when (val decision = sampler.decide(instantMs, signature)) {
                                            VisualFrameSampler.Decision.CAPTURE,
                                            VisualFrameSampler.Decision.CAPTURE_NEW_SCENE -> {
                                                val freshScene =
                                                    decision == VisualFrameSampler.Decision.CAPTURE_NEW_SCENE
                                                // The JPEG is encoded on this thread before the
                                                // frame goes to the presence analyzer. A null result
                                                // sends nothing.
                                                val bytes = FrameEncoder.jpeg(frame)
                                                if (bytes != null) {
                                                    // Dispose can happen between posting and running, so
                                                    // the callback checks isDisposed again on the main
                                                    // thread.
                                                    mainExecutor.execute {
                                                        if (!session.isDisposed) {
                                                            currentOnFrame(
                                                                bytes,
                                                                freshScene,
                                                            )
                                                        }
                                                    }
                                                }
                                            }

                                            VisualFrameSampler.Decision.SAME_SCENE -> {
                                                // Throttles reports: at most one every
                                                // SAME_SCENE_REPORT_MS. For example, with the last
                                                // report at 10000 ms, nothing is sent until 15000
                                                // ms.
                                                if (
                                                    instantMs - lastSceneReport >= SAME_SCENE_REPORT_MS
                                                ) {
                                                    lastSceneReport = instantMs
                                                    mainExecutor.execute {
                                                        if (!session.isDisposed) {
                                                            currentOnSameScene()
                                                        }
                                                    }
                                                }
                                            }

                                            VisualFrameSampler.Decision.NOT_NOW -> Unit
                                        }
                                    }
                                }
                            } catch (_: RuntimeException) {
                                // Un fallo del muestreo de imagen no debe
                                // detener el análisis de presencia.
                            }
                        }
                        // This runs outside the try, so the presence analyzer gets every frame
                        // even when sampling throws or is skipped.
                        inner.analyze(frame)
                    }
                    ready.bindToLifecycle(lifecycleOwner, chosen, imageAnalysis)

                    // Si la vista ya se adjuntó antes de tener el proveedor,
                    // se vincula ahora su vista previa.
                    host.attached?.let { view -> bindPreview(view) }
                }
            },
            mainExecutor,
        )

        onDispose {
            // Clears the hooks so a view attaching after dispose cannot bind through this effect's
            // stale state.
            host.onAttach = null
            host.onDetach = null
            session.dispose()
        }
    }

    return host
}

/**
 * Vista previa de la cámara. Se adjunta a [host] mientras está en composición
 * y se desengancha al salir.
 */
@Composable
fun CameraPreview(
    host: CameraPreviewHost,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // La vista se crea una sola vez y sobrevive a las recomposiciones.
    val previewView = remember {
        PreviewView(context).apply {
            // COMPATIBLE renders through a TextureView. FILL_CENTER crops the frame to fill the
            // view without distortion.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    AndroidView(
        factory = { previewView },
        modifier = modifier.semantics {
            contentDescription = "Vista previa de la cámara"
        },
    )

    // Attaches on entering composition and detaches on leaving, which binds and unbinds the
    // Preview through the host hooks.
    DisposableEffect(host, previewView) {
        host.attach(previewView)
        onDispose { host.detach() }
    }
}
