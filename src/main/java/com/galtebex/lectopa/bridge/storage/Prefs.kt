/*
 * Keeps the app's settings, license data, key strings and pairing info in one private
 * SharedPreferences file, exposed as properties on a singleton. init must run before any property
 * is touched, because sp is lateinit and reading it earlier throws. Each getter reads one key with
 * a fixed default, and each setter writes one key with apply, which updates the in-memory copy at
 * once and saves to disk later. clearLicense and clearPairing drop related keys in one edit.
 */
package com.galtebex.lectopa.bridge.storage

import android.content.Context
import android.content.SharedPreferences

object Prefs {
  private const val FILE = "lectopa_secure"
  private lateinit var sp: SharedPreferences
  fun init(ctx: Context) {
    // Using applicationContext keeps the singleton from holding on to an Activity; calling init
    // again just rebinds to the same file.
    sp = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
  }

  const val MODE_REMOTE = "remote"
  const val MODE_DUAL = "dual"
  const val MODE_STANDALONE = "standalone"

  /**
   * Any string can be stored here; nothing checks it against the three MODE constants, and
   * MODE_REMOTE is returned only when the key is absent.
   */
  var mode: String
    get() = sp.getString("mode", MODE_REMOTE) ?: MODE_REMOTE
    set(v) = sp.edit().putString("mode", v).apply()

  /**
   * Assigning null to this or any String? property removes the key, as putString with null does in
   * SharedPreferences.
   */
  var localeOverride: String?
    get() = sp.getString("locale", null)
    set(v) = sp.edit().putString("locale", v).apply()
  var licenseToken: String?
    get() = sp.getString("license_token", null)
    set(v) = sp.edit().putString("license_token", v).apply()
  var licenseSku: String?
    get() = sp.getString("license_sku", null)
    set(v) = sp.edit().putString("license_sku", v).apply()
  /**
   * Reads 0 until a timestamp has been written.
   */
  var licenseLastVerifyTs: Long
    get() = sp.getLong("license_last_verify", 0L)
    set(v) = sp.edit().putLong("license_last_verify", v).apply()

  var x25519PrivBase64: String?
    get() = sp.getString("x25519_priv", null)
    set(v) = sp.edit().putString("x25519_priv", v).apply()
  var x25519PubBase64: String?
    get() = sp.getString("x25519_pub", null)
    set(v) = sp.edit().putString("x25519_pub", v).apply()
  var pairedPhonePub: String?
    get() = sp.getString("paired_phone_pub", null)
    set(v) = sp.edit().putString("paired_phone_pub", v).apply()
  var pairedPhoneName: String?
    get() = sp.getString("paired_phone_name", null)
    set(v) = sp.edit().putString("paired_phone_name", v).apply()
  /**
   * Reads as an empty string when unset; kept beside scansTodayCount, which defaults to 0.
   */
  var scansTodayKey: String
    get() = sp.getString("scans_today_key", "") ?: ""
    set(v) = sp.edit().putString("scans_today_key", v).apply()
  var scansTodayCount: Int
    get() = sp.getInt("scans_today_count", 0)
    set(v) = sp.edit().putInt("scans_today_count", v).apply()

  /**
   * Defaults differ: Enter is appended unless turned off, Tab only when turned on.
   */
  var appendEnter: Boolean
    get() = sp.getBoolean("append_enter", true)
    set(v) = sp.edit().putBoolean("append_enter", v).apply()
  var appendTab: Boolean
    get() = sp.getBoolean("append_tab", false)
    set(v) = sp.edit().putBoolean("append_tab", v).apply()
  var returnAfterScan: Boolean
    get() = sp.getBoolean("return_after_scan", true)
    set(v) = sp.edit().putBoolean("return_after_scan", v).apply()
  var floatingEnabled: Boolean
    get() = sp.getBoolean("floating_enabled", false)
    set(v) = sp.edit().putBoolean("floating_enabled", v).apply()

  /**
   * Removes only the three license keys in one commit; mode, keys and pairing stay.
   */
  fun clearLicense() {
    sp.edit()
      .remove("license_token")
      .remove("license_sku")
      .remove("license_last_verify")
      .apply()
  }
  /**
   * This device's own key strings are kept, so only the remembered phone is forgotten.
   */
  fun clearPairing() {
    sp.edit()
      .remove("paired_phone_pub")
      .remove("paired_phone_name")
      .apply()
  }
}
