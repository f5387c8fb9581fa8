package com.galtebex.lectopa.bridge.ime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager

/** Receives the notification's "toggle keyboard" action and shows the system keyboard picker. */
class ToggleImeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Only opens the picker, and the user makes the choice; the intent's contents are never
        // read.
        imm.showInputMethodPicker()
    }
}
