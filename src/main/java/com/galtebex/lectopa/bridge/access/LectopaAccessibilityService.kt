package com.galtebex.lectopa.bridge.access

import android.accessibilityservice.AccessibilityService
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Types scans into the focused editable field of any app through the accessibility framework.
 * It only works while the user has turned the service on.
 */
class LectopaAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Published so the static injectFromApp can reach the connected service; it stays null
        // until the user enables the service.
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) { /* unused */ }

    override fun onInterrupt() { /* unused */ }

    override fun onDestroy() {
        // Clears the reference only if it still points at this instance, so a newer connected
        // instance is not dropped.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile private var instance: LectopaAccessibilityService? = null

        /**
         * Appends [code] to the editable field that has input focus, then presses the keyboard's
         * Enter action when [appendEnter] (API 30+). False while the service is not connected or
         * no editable field has focus.
         */
        fun injectFromApp(code: String, appendEnter: Boolean): Boolean {
            val svc = instance ?: return false
            val node = svc.rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
            if (!node.isEditable) return false
            val args = Bundle().apply {
                // SET_TEXT replaces the whole text, so the current text is read and the code
                // appended; a null text counts as empty. Example: "A1" plus "222" gives "A1222".
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, (node.text ?: "").toString() + code)
            }
            node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
            // ACTION_IME_ENTER exists only from API 30; below it no Enter is sent, yet the call
            // still returns true.
            if (appendEnter && Build.VERSION.SDK_INT >= 30) {
                node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
            }
            return true
        }
    }
}
