/*
 * Shows the back-camera preview with a centered square frame and a bottom hint, and scans each
 * frame for a QR code that Pairing.parse accepts. The camera starts at once if permission is
 * already granted; otherwise it starts after the user grants the request, and a denial closes the
 * screen. Frames go from CameraX to the ML Kit scanner on one background thread. The first
 * accepted code pairs through TvLink, returns RESULT_OK and finishes. The done flag is shared
 * between the analysis thread and the result callback, and it stops any further frames from being
 * scanned.
 */
package app.galvatro

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.galvatro.link.Pairing
import app.galvatro.link.TvLink
import app.galvatro.ui.I18n
import app.galvatro.ui.tr
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors

/**
 * Scans the pairing QR code shown by the TV app and pairs with that TV.
 */
class ScanActivity : AppCompatActivity() {

    /**
     * Runs analyze for every camera frame, one frame at a time; onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var preview: PreviewView
    /**
     * Volatile because analyze reads it on the executor thread, while the scan success callback
     * sets it.
     */
    @Volatile private var done = false

    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())

    /**
     * Declared as a field so the launcher is registered while the activity is being constructed,
     * before it starts, as the result API requires.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera()
        else {
            Toast.makeText(this, tr("Camera access is needed to scan the TV code",
                "برای اسکن کد تلویزیون دسترسی به دوربین لازم است"), Toast.LENGTH_LONG).show()
            // Without camera access the screen has nothing to do, so it closes.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        I18n.sync(this)
        // Initialized here so it is ready before any scan can reach TvLink.pair.
        TvLink.init(this)

        preview = PreviewView(this)
        val hint = TextView(this).apply {
            text = tr("Point your phone at the QR code on the TV",
                "گوشی را به سمت کد QR روی تلویزیون بگیرید")
            typeface = I18n.typeface(false); setTextColor(Color.WHITE); textSize = 18f
            gravity = Gravity.CENTER
            setBackgroundColor(0xB3000000.toInt()); setPadding(48, 36, 48, 36)
        }
        val frame = View(this).apply { setBackgroundResource(R.drawable.scan_frame) }
        val content = FrameLayout(this).apply {
            addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The frame is a square 70% of the screen width, for example 756 px on a 1080 px wide
            // display.
            val size = (resources.displayMetrics.widthPixels * 0.7f).toInt()
            addView(frame, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
            addView(hint, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply { bottomMargin = 160 })
        }
        setContentView(content)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) startCamera()
        else permission.launch(Manifest.permission.CAMERA)
    }

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val provider = providerFuture.get()
            val previewUse = Preview.Builder().build().also {
                it.setSurfaceProvider(preview.surfaceProvider)
            }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(executor) { analyze(it) }
            // Clears any earlier bindings, so calling startCamera again does not stack use cases
            // on the provider.
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, previewUse, analysis)
        }, ContextCompat.getMainExecutor(this))
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    private fun analyze(proxy: ImageProxy) {
        val media = proxy.image
        // Every frame must be closed, or CameraX delivers no further frames; once pairing is done,
        // frames are dropped without scanning.
        if (media == null || done) { proxy.close(); return }
        val image = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
        scanner.process(image)
            .addOnSuccessListener { codes ->
                val pairing = codes.firstNotNullOfOrNull { it.rawValue?.let { raw -> Pairing.parse(raw) } }
                // Checked again because the flag may have been set while this frame was being
                // scanned, so pairing runs only once.
                if (pairing != null && !done) {
                    done = true
                    preview.performHapticFeedback(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY)
                    TvLink.pair(pairing)
                    Toast.makeText(this, tr(
                        "Paired with ${pairing.name}", "متصل شد به ${pairing.name}"), Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                    finish()
                }
            }
            .addOnCompleteListener { proxy.close() }
    }

    override fun onDestroy() {
        executor.shutdown()
        // Frees the scanner client and stops the analysis thread when the screen is destroyed.
        scanner.close()
        super.onDestroy()
    }
}
