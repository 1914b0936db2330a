package com.brarerex.companion

import android.content.Context

// The paired server origin and its secret, kept in the app's private preferences.
class Store(context: Context) {
  private val prefs = context.getSharedPreferences("brarerex", Context.MODE_PRIVATE)

  fun base(): String = prefs.getString("base", "") ?: ""
  fun token(): String = prefs.getString("token", "") ?: ""
  fun save(base: String, token: String) = prefs.edit().putString("base", base).putString("token", token).apply()
  fun clear() = prefs.edit().clear().apply()
}
