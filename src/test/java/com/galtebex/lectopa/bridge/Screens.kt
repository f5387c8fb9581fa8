/*
 * Test helpers for Robolectric activities built with Compose. root takes the semantics owner of
 * the first ComposeView in the window, nodes flattens its unmerged tree, and texts and click work
 * on that list. capture draws the window to a bitmap that decodeQr can read back. click idles the
 * looper after acting, so recomposition runs before the next read.
 */
package com.galtebex.lectopa.bridge

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** Reads a Compose screen through its semantics tree, as an accessibility service would. */
object Screens {
    /**
     * Advances the paused main looper by ms and runs the work that falls due, such as
     * recomposition.
     */
    fun idle(ms: Long = 100) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun root(activity: Activity): SemanticsNode {
        fun find(v: View): ComposeView? = v as? ComposeView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The first child of the ComposeView is the view that implements RootForTest; the !! and
        // the cast throw when the window holds no Compose content.
        val owner = (find(activity.window.decorView)!!.getChildAt(0) as RootForTest).semanticsOwner
        return owner.unmergedRootSemanticsNode
    }

    /**
     * Each parent comes before its children, so texts are returned in tree order.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    fun texts(activity: Activity): List<String> =
        nodes(root(activity)).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the nearest clickable node around the given text. */
    fun click(activity: Activity, text: String) {
        val all = nodes(root(activity))
        var node: SemanticsNode? = all.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        // Climbs from the node showing the text up to the first ancestor with OnClick, so a label
        // inside a button clicks the button; first throws when no node shows the text.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Draws the window into a PNG under target/screens and returns the picture. */
    fun capture(activity: Activity, name: String): Bitmap {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // The path is relative to the test run's working directory.
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }

    fun decodeQr(bmp: Bitmap): String {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }
}
