/*
 * Feeds the back camera into an on-screen preview and a ZXing decoder. start binds both use cases
 * to the given lifecycle asynchronously, analyze then runs on one background thread for each
 * frame, and a dedup check shared by every instance through the companion decides which results
 * reach onCode. Camera, bind and decode failures are logged, not thrown.
 */
package com.galtebex.lectopa.bridge.scan

import android.content.Context
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads barcodes from the camera: a CameraX preview plus an image analysis whose frames are
 * decoded with ZXing. [onCode] gets the text and ZXing's format name, on the analysis thread.
 */
class BarcodeScanner(
    private val context: Context,
    private val onCode: (code: String, format: String) -> Unit,
) : ImageAnalysis.Analyzer {

    /**
     * One thread runs the camera's analyze calls in order, so the stateful reader is not used by
     * two frames at once.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * TRY_HARDER makes ZXing spend more time on each frame in exchange for finding harder codes.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.TRY_HARDER to true))
    }
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null

    /**
     * getInstance returns a future, and binding happens in its listener on the main thread; start
     * returns before that, and camera stays null until then, so setTorch does nothing in that gap.
     */
    fun start(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        try {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                try {
                    val p = future.get()
                    provider = p
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(previewView.surfaceProvider)
                    // With KEEP_ONLY_LATEST, frames that arrive while decoding is slower than the
                    // camera are dropped, and only the newest one waits, so the scanner does not
                    // fall behind.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(analysisExecutor, this)
                    // Clears any use cases bound earlier, for example by a previous start, before
                    // this preview and analysis pair is bound.
                    p.unbindAll()
                    camera = p.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                } catch (t: Throwable) {
                    Log.w(TAG, "camera bind failed", t)
                }
            }, ContextCompat.getMainExecutor(context))
        } catch (t: Throwable) {
            Log.w(TAG, "camera unavailable", t)
        }
    }

    /** Unbinds the camera and ends the analysis thread; the keyboard makes a new scanner to restart. */
    fun stop() {
        // The unbind is guarded on its own, so a failure there still lets camera be cleared and
        // the thread be shut down.
        try { provider?.unbindAll() } catch (t: Throwable) { Log.w(TAG, "camera unbind failed", t) }
        camera = null
        analysisExecutor.shutdown()
    }

    fun setTorch(on: Boolean) {
        camera?.cameraControl?.enableTorch(on)
    }

    /** Decodes the frame's luminance plane; a code seen within the dedup window is dropped. */
    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val rowStride = plane.rowStride
            val buffer = plane.buffer.duplicate().apply { rewind() }
            // Rows are copied with their padding. For example, width 640, rowStride 704 and height
            // 480 give a 337,920-byte array; the source below reads it as 704 wide and crops to
            // 640. minOf stops a short buffer from overrunning.
            val data = ByteArray(rowStride * image.height)
            buffer.get(data, 0, minOf(buffer.remaining(), data.size))
            val source = PlanarYUVLuminanceSource(data, rowStride, image.height, 0, 0, image.width, image.height, false)
            val result = try {
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            } catch (_: NotFoundException) {
                null
            } finally {
                // reset runs whether the decode succeeded, found nothing or threw, so no state
                // carries over to the next frame.
                reader.reset()
            }
            if (result != null && accept(result.text)) onCode(result.text, result.barcodeFormat.name)
        } catch (t: Throwable) {
            Log.w(TAG, "frame decode failed", t)
        } finally {
            // Each frame is closed in finally, because ImageAnalysis delivers no further frame
            // until the current one is closed.
            image.close()
        }
    }

    companion object {
        private const val TAG = "LectopaScanner"
        private const val DEDUP_WINDOW_MS = 1500L
        /**
         * Companion fields are shared by every scanner, so a scanner created after stop still
         * drops a repeat of the last code.
         */
        private var lastCode: String? = null
        private var lastCodeAt = 0L

        @Synchronized
        private fun accept(code: String): Boolean {
            val now = System.currentTimeMillis()
            // Example: the same code read at 1000 ms and then at 2200 ms. 1200 < 1500, so the
            // second read is dropped and lastCodeAt stays 1000; a third read at 2600 ms gives
            // 1600, so it is accepted.
            if (code == lastCode && now - lastCodeAt < DEDUP_WINDOW_MS) return false
            lastCode = code
            lastCodeAt = now
            return true
        }

        /** Forgets the last code, so the same code is accepted again at once. */
        @Synchronized
        fun resetDedup() {
            lastCode = null
        }
    }
}
