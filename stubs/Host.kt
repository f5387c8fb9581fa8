// Stand-in for Android's part in starting the program: Robolectric is the host, and this file does
// what the system would do — start the application, open the injection test screen, create the
// keyboard and bind it to the focused field with its panel shown under it, and start the
// foreground service that the keyboard asked for. `main` runs it from the README's start command.
package com.galtebex.lectopa.bridge.stubs

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import com.galtebex.lectopa.bridge.ime.LectopaIMEService
import com.galtebex.lectopa.bridge.net.Pairing
import com.galtebex.lectopa.bridge.net.WsForegroundService
import com.galtebex.lectopa.bridge.net.WsServerHolder
import com.galtebex.lectopa.bridge.storage.Prefs
import com.galtebex.lectopa.bridge.ui.InjectTestActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The keyboard bound to the injection test screen's field, as Android joins them. */
class Host(mode: String) {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: InjectTestActivity
    val field: EditText
    val ime: LectopaIMEService
    val panel: View
    /** The foreground service that the keyboard asked for, null in standalone mode. */
    val service: WsForegroundService?

    init {
        Prefs.mode = mode
        activity = Robolectric.buildActivity(InjectTestActivity::class.java).setup().windowFocusChanged(true).get()
        field = activity.window.decorView.findFocus() as EditText
        ime = Robolectric.buildService(LectopaIMEService::class.java).create().get()
        service = startRequestedService()
        val info = EditorInfo()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        // Here the panel is added to the field's own layout, while Android shows a keyboard's
        // input view in a separate window.
        panel = ime.onCreateInputView()
        (field.parent as ViewGroup).addView(panel)
        ime.onStartInputView(info, false)
        idle()
    }

    /** Starts, as Android would, the foreground service that the app asked for; null if none. */
    private fun startRequestedService(): WsForegroundService? {
        // Services other than WsForegroundService are taken off the queue and never created,
        // whereas Android would start each one.
        var intent: Intent? = shadowOf(app).nextStartedService
        while (intent != null && intent.component?.className != WsForegroundService::class.java.name) {
            intent = shadowOf(app).nextStartedService
        }
        intent ?: return null
        return Robolectric.buildService(WsForegroundService::class.java, intent).create().startCommand(0, 1).get()
    }

    fun text(id: Int): String = panel.findViewById<TextView>(id).text.toString()

    fun idle() = ShadowLooper.idleMainLooper()

    /** A phone stand-in that keeps this host's main thread turning while it waits. */
    fun phone(): Phone = Phone(whileWaiting = { idle() }).connect()

    /** The payload that the pairing screen would show, then pairing and handshake with it. */
    fun pairedPhone(name: String): Phone =
        phone().pairWith(Pairing.generatePayload(Pairing.primaryLocalIp(app) ?: "0.0.0.0"), name)

    fun stop() {
        WsServerHolder.stop()
        idle()
    }
}

/** The run behind `main`: remote mode, a paired phone sending the codes given on the command line. */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    @Test
    fun run() {
        val codes = System.getProperty("lectopa.codes").orEmpty().split(' ').filter { it.isNotEmpty() }
        val host = Host(Prefs.MODE_REMOTE)
        val phone = host.pairedPhone("Phone stand-in")
        codes.forEachIndexed { i, code ->
            val ack = phone.scan(code, seq = i + 1L)
            println("ack: seq=${ack.seq} injected=${ack.injected} latency_ms=${ack.latency_ms}")
        }
        host.idle()
        println("panel: ${host.text(com.galtebex.lectopa.bridge.R.id.imeSubStatusLine)} | " +
            host.text(com.galtebex.lectopa.bridge.R.id.imeScansToday))
        println("field: " + host.field.text.toString().replace("\t", "\\t").replace("\n", "\\n"))
        phone.close()
        host.stop()
    }
}

fun main(args: Array<String>) {
    System.setProperty("lectopa.codes", args.joinToString(" "))
    val result = JUnitCore.runClasses(StartProgram::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
