/*
 * Inflates the generated bindings of both keyboard panels. It checks the text of mode A's settings
 * button and that mode B's preview and permission overlay share one holder. Binding mode B to mode
 * A's root must fail with a message that names the missing view id.
 */
package com.galtebex.lectopa.bridge.databinding

import android.view.LayoutInflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImeBindingsTest {
    @Test fun bothPanelsBindAndAMissingViewIsNamed() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val a = ImeModeABinding.inflate(inflater)
        assertEquals("Settings", a.imeBtnSettings.text.toString())
        val b = ImeModeBBinding.inflate(inflater)
        assertSame(b.imeBPreviewHolder, b.imeBPreview.parent)
        assertSame(b.imeBPreviewHolder, b.imeBPermOverlay.parent)
        try {
            ImeModeBBinding.bind(a.root)
            throw AssertionError("bound mode B to the mode A panel")
        } catch (e: NullPointerException) {
            assertEquals("Missing required view with ID: com.galtebex.lectopa.bridge:id/imeBBtnGrant", e.message)
        }
    }
}
