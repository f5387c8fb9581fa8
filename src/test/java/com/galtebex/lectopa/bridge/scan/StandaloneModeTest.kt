/*
 * Drives the keyboard's camera modes without a real camera. Frames are built from EAN-13 images
 * behind dynamic proxies and passed straight to the scanner's analyze. Light readings, permissions
 * and toasts go through Robolectric shadows. Each test stops the shared server afterwards, since
 * dual mode starts it.
 */
package com.galtebex.lectopa.bridge.scan

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.camera.core.ImageProxy
import com.galtebex.lectopa.bridge.R
import com.galtebex.lectopa.bridge.ime.LectopaIMEService
import com.galtebex.lectopa.bridge.net.WsServerHolder
import com.galtebex.lectopa.bridge.storage.Prefs
import com.galtebex.lectopa.bridge.stubs.Host
import com.galtebex.lectopa.bridge.ui.PermissionRequestActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StandaloneModeTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = WsServerHolder.stop()

    private fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Implements the interface by answering each call by its method name; unlisted methods get
     * null, so only the getters the scanner reads are given values.
     */
    private fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> answer(m.name) })

    /** A camera frame whose luminance plane shows the barcode. */
    private fun frame(code: String): ImageProxy {
        // ZXing can return a matrix wider than requested, so the code below uses m.width and
        // m.height rather than 320 × 120.
        val m = MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 320, 120)
        // Set modules become 0 and the rest -1, read as 255, giving dark bars on white; the row
        // stride equals the width, so there is no padding.
        val luma = ByteArray(m.width * m.height) { i -> if (m[i % m.width, i / m.width]) 0 else -1 }
        val plane = proxy(ImageProxy.PlaneProxy::class.java) {
            when (it) { "getBuffer" -> ByteBuffer.wrap(luma); "getRowStride" -> m.width; "getPixelStride" -> 1; else -> null }
        }
        return proxy(ImageProxy::class.java) {
            when (it) { "getWidth" -> m.width; "getHeight" -> m.height; "getPlanes" -> arrayOf(plane); else -> null }
        }
    }

    @Test fun decodedFramesAreTypedOnceWithinTheDedupWindow() {
        grantCamera()
        Prefs.appendEnter = false
        Prefs.appendTab = true
        val host = Host(Prefs.MODE_STANDALONE)
        assertNull(host.service)
        assertEquals(View.GONE, host.panel.findViewById<View>(R.id.imeBPermOverlay).visibility)
        // The scanner is a private field of the keyboard service, reached by reflection so frames
        // can be fed to it directly.
        val scanner = LectopaIMEService::class.java.getDeclaredField("barcodeScanner")
            .apply { isAccessible = true }.get(host.ime) as BarcodeScanner

        scanner.analyze(frame("4006381333931"))
        // This identical frame comes within the 1500 ms dedup window, so the code is typed once;
        // resetDedup then lets the third frame through.
        scanner.analyze(frame("4006381333931"))
        host.idle()
        // A Tab follows each code because appendTab was set before the host was built.
        assertEquals("4006381333931\t", host.field.text.toString())
        BarcodeScanner.resetDedup()
        scanner.analyze(frame("4006381333931"))
        host.idle()
        assertEquals("4006381333931\t4006381333931\t", host.field.text.toString())
        assertEquals("Scans today: 2", host.text(R.id.imeBScansToday))
    }

    @Test fun withoutPermissionTheOverlayOpensThePermissionScreen() {
        val host = Host(Prefs.MODE_STANDALONE)
        // Without camera permission the overlay is shown, and its grant button starts
        // PermissionRequestActivity.
        assertEquals(View.VISIBLE, host.panel.findViewById<View>(R.id.imeBPermOverlay).visibility)
        host.panel.findViewById<Button>(R.id.imeBBtnGrant).performClick()
        assertEquals(PermissionRequestActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun lightReadingsDriveTheTorchUntilTheButtonIsTapped() {
        grantCamera()
        val sensors = app.getSystemService(SensorManager::class.java)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensors).addSensor(light)
        val host = Host(Prefs.MODE_STANDALONE)
        val torch = host.panel.findViewById<Button>(R.id.imeBBtnTorch)
        fun lux(value: Float) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(value)).build())

        assertEquals("💡", torch.text)
        // 10 lux is dark enough to turn the torch on, and the button's label changes with it.
        lux(10f)
        assertEquals("🔦", torch.text)
        lux(60f) // within 2 s of the last switch
        assertEquals("🔦", torch.text)
        // After more than 2 s the next reading may switch the torch again; 30 lux changes nothing,
        // while 60 lux turns it off.
        Thread.sleep(2100)
        lux(30f) // dead band
        assertEquals("🔦", torch.text)
        lux(60f)
        assertEquals("💡", torch.text)

        // Hiding the input view unregisters the light listener, and showing it again registers
        // exactly one.
        host.ime.onFinishInputView(true)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        host.ime.onStartInputView(EditorInfo(), false)
        assertEquals(1, shadowOf(sensors).listeners.size)
        Thread.sleep(2100)
        lux(10f)
        assertEquals("🔦", torch.text)
        // Tapping the button takes manual control: it turns the torch off and removes the
        // listener, and a later onStartInputView does not register it again.
        torch.performClick() // while the sensor has the torch on
        assertEquals("💡", torch.text)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        host.ime.onStartInputView(EditorInfo(), false)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test fun dualModeShowsTheCameraPanelAndRunsTheServer() {
        val host = Host(Prefs.MODE_DUAL)
        assertNotNull(host.panel.findViewById(R.id.imeBPreview))
        // Dual mode keeps the camera panel and also starts the server that phones connect to.
        assertNotNull(host.service)
        assertTrue(WsServerHolder.isRunning)
    }

    @Test fun permissionScreenToastsTheAnswerAndCloses() {
        // Each answer to the permission request shows its own toast and finishes the activity.
        for ((result, toast) in listOf(PackageManager.PERMISSION_DENIED to "Camera access denied",
                                       PackageManager.PERMISSION_GRANTED to "Camera access granted")) {
            val activity = Robolectric.buildActivity(PermissionRequestActivity::class.java).setup().get()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
        }
        // When the permission is already granted, the screen finishes at once and shows no toast.
        grantCamera()
        val toasts = ShadowToast.shownToastCount()
        assertTrue(Robolectric.buildActivity(PermissionRequestActivity::class.java).setup().get().isFinishing)
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
