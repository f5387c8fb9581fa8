/*
 * Builds its screen in code: a vertical LinearLayout holding a title and an EditText, which takes
 * focus at start so incoming text has a target.
 */
package com.galtebex.lectopa.bridge.ui

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Activity with a focusable EditText for trying injection.
 */
class InjectTestActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val root =
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // These values are raw pixels, not dp.
        setPadding(48, 120, 48, 48)
      }
    root.addView(TextView(this).apply { text = "Inject Test (Phase 0)"; textSize = 20f })
    val edit =
      EditText(this).apply {
        hint = "esperando inyeccion..."
        // A fixed contentDescription lets accessibility tools find this field.
        contentDescription = "inject_target"
      }
    root.addView(edit)
    setContentView(root)
    // Focus is requested once the view is set, so input lands here without a tap.
    edit.requestFocus()
  }
}
