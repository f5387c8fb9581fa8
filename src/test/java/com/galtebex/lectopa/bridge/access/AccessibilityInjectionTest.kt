/*
 * Checks which path a paired phone's scan takes: the keyboard types it while the accessibility
 * service is not connected, and the service types it once it is. FocusedNodeShadow lets the node
 * set as root answer findFocus itself, so injectFromApp finds a field within this one process.
 */
package com.galtebex.lectopa.bridge.access

import android.view.accessibility.AccessibilityNodeInfo
import com.galtebex.lectopa.bridge.storage.Prefs
import com.galtebex.lectopa.bridge.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo

/** Answers findFocus in this process, as the framework answers it from the focused app's. */
@Implements(AccessibilityNodeInfo::class)
class FocusedNodeShadow : ShadowAccessibilityNodeInfo() {
    @RealObject private lateinit var node: AccessibilityNodeInfo

    /**
     * Returns this node when it is focused and null otherwise; the focus type is ignored.
     */
    @Implementation
    fun findFocus(focus: Int): AccessibilityNodeInfo? = node.takeIf { it.isFocused }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FocusedNodeShadow::class])
class AccessibilityInjectionTest {
    @Test fun connectedServiceTypesThePhonesScanInsteadOfTheKeyboard() {
        val host = Host(Prefs.MODE_REMOTE)
        val controller = Robolectric.buildService(LectopaAccessibilityService::class.java).create()
        try {
            // The field already holds A1, so the appended text should arrive as A1222.
            val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true; text = "A1" }
            shadowOf(controller.get()).setRootInActiveWindow(field)
            val phone = host.pairedPhone("Pixel")
            // create() only runs onCreate, so the service's instance is still unset, injectFromApp
            // fails, and the keyboard's own field takes the code.
            assertTrue(phone.scan("111", seq = 1).injected) // not connected yet: the keyboard types it
            assertEquals("111\n", host.field.text.toString())

            // onServiceConnected is invoked by reflection to set instance, as the framework does
            // when the user turns the service on.
            android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(controller.get())
            assertTrue(phone.scan("222", seq = 2).injected)
            val actions = shadowOf(field).performedActionsWithArgs
            assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, actions[0].first)
            assertEquals("A1222", actions[0].second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
            assertEquals(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id, actions[1].first)
            // The keyboard's field still holds only the first scan, so the second scan went
            // through the service alone.
            assertEquals("111\n", host.field.text.toString())
        } finally {
            controller.destroy()
            host.stop()
        }
    }
}
