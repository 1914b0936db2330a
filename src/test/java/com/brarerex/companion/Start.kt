package com.brarerex.companion

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The start, run alone (not a test): plays the phone's part under Robolectric, starts the server stand-in with a
// fresh pairing code, starts the app's manifest providers as the phone does, opens MainActivity and prints its screen.
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val server = ServerStub()
    println("Server stand-in: http://localhost:${server.port}  pairing code: ${server.issueCode()}")
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brarerex.companion.androidx-startup")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    fun show(view: View) {
      when (view) {
        is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        is EditText -> println("[${view.text.ifEmpty { view.hint }}]")
        is TextView -> println(if (view.isClickable) "( ${view.text} )" else view.text)
      }
    }
    show(activity.window.decorView)
    server.stop()
  }
}
