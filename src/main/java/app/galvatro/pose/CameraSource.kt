/*
 * Shows a CameraX preview and feeds an image-analysis stream through the ML Kit pose detector,
 * passing each detected pose to the listener as a normalised frame. start obtains the camera
 * provider asynchronously and binds both use cases to the lifecycle owner. analyze runs on a
 * private single-thread executor and closes each ImageProxy only once detection has finished. stop
 * sets a volatile flag that both the start callback and analyze check, then unbinds the use cases,
 * closes the detector and shuts the executor down. Once stop has run, a later start binds nothing.
 */
package app.galvatro.pose

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.util.concurrent.Executors

/**
 * CameraX preview into [previewView] plus an analysis stream (latest frame only) run through the
 * pose detector. Each detected pose reaches [listener] on the main thread as a [PoseFrame].
 */
class CameraSource(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val front: Boolean,
    private val listener: PoseListener,
) {
    /**
     * One worker thread, so frames are analysed one at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val detector = PoseDetection.getClient(
        PoseDetectorOptions.Builder().setDetectorMode(PoseDetectorOptions.STREAM_MODE).build())
    /**
     * Both are kept so stop can unbind exactly what was bound. They stay null or empty until the
     * start callback runs, and stop then skips the unbind.
     */
    private var provider: ProcessCameraProvider? = null
    private var useCases: Array<UseCase> = emptyArray()
    @Volatile private var stopped = false

    fun start() {
        val future = ProcessCameraProvider.getInstance(context)
        // The callback runs on the main executor, since CameraX binding belongs on the main
        // thread. It may run after stop, which is why the flag is checked first.
        future.addListener({
            if (stopped) return@addListener
            try {
                // get does not block here, because the listener runs only after the future has
                // completed.
                val p = future.get()
                provider = p
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                analysis.setAnalyzer(executor, ::analyze)
                useCases = arrayOf(preview, analysis)
                val lens = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                p.bindToLifecycle(lifecycleOwner, lens, *useCases)
            } catch (e: Exception) {
                // No such camera on this device, or CameraX could not start: the screen keeps running.
                Log.e(TAG, "camera start failed", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    private fun analyze(proxy: ImageProxy) {
        val media = proxy.image
        // An unused proxy must still be closed, or CameraX delivers no further frames.
        if (media == null || stopped) { proxy.close(); return }
        val rotation = proxy.imageInfo.rotationDegrees
        // The timestamp is in nanoseconds; for example, 5_000_000_000 becomes 5000 ms.
        val t = proxy.imageInfo.timestamp / 1_000_000L
        // Landmarks come back in the upright image, so its size swaps on a quarter turn.
        val upright = rotation % 180 != 0
        // For example, a 640×480 buffer at 90° gives w=480 and h=640, matching the upright
        // coordinates that toFrame divides by.
        val w = if (upright) proxy.height else proxy.width
        val h = if (upright) proxy.width else proxy.height
        // Detection is asynchronous. The complete listener fires on both success and failure, so
        // the media image stays open until the detector is done with it and is closed exactly
        // once.
        detector.process(InputImage.fromMediaImage(media, rotation))
            .addOnSuccessListener { pose ->
                if (!stopped) pose.toFrame(t, w, h)?.let { listener.onPose(t, it) }
            }
            .addOnCompleteListener { proxy.close() }
    }

    fun stop() {
        // The flag is set first so that detections still in flight drop their results instead of
        // reaching the listener.
        stopped = true
        if (useCases.isNotEmpty()) provider?.unbind(*useCases)
        detector.close()
        // shutdown lets analysis already queued finish but accepts no new work.
        executor.shutdown()
    }

    private companion object { const val TAG = "GalvaTro" }
}
