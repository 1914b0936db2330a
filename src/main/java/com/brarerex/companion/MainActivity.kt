/*
 * Builds a single-screen control panel in code and wires its buttons to pairing, Health Connect
 * permission requests, a one-off sync and scheduling of hourly background work. The status
 * TextView is shared state: the permission callback, the buttons and runAction all write to it.
 * Suspending steps go through runAction, so any thrown exception's message becomes the status
 * text. The buttons are numbered to be used in order: pair, grant permissions, then sync now or
 * schedule background sync.
 */
package com.brarerex.companion

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.HealthConnectFeatures
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  /**
   * Assigned at the end of the text setup in onCreate; the permission callback and buttons only
   * run after a user tap, so it is set before they read it.
   */
  lateinit var status: TextView
  /**
   * Registered as a property initializer so the launcher exists before the activity starts. Only
   * granted permissions that are also in Bridge.readPermissions are counted, so any other granted
   * permission, such as the background one, does not raise the number.
   */
  val permissionLauncher = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
    status.text = "${granted.intersect(Bridge.readPermissions).size} data permissions granted. Tap Sync now."
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 32) }
    val scroll = ScrollView(this).apply { addView(layout) }
    setContentView(scroll)
    layout.addText("Brarerex • Galaxy Watch companion").textSize = 24f
    layout.addText("Watch6 / Watch6 Classic and newer compatible models → Samsung Health → Health Connect. Enable sharing in Samsung Health first.\n\nReads only the types you allow: steps, heart rate, sleep sessions, weight and SpO₂. Uploads a rolling 7-day snapshot to YOUR Brarerex server. Data from all authorised source apps remains labelled separately. No advertising, location, menstrual data or treatment decisions.\n\nHeart rate is a record average. Sleep session duration is not time asleep. Unavailable measurements are not inferred.")
    // Prefills the field with the base saved by an earlier pairing.
    val base = EditText(this).apply { hint = "https://your-brarerex-server"; setText(Store(this@MainActivity).base()); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
    layout.addView(base)
    val code = EditText(this).apply { hint = "One-use pairing code from My account"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
    layout.addView(code)
    status = layout.addText("Developer pilot. Physical-watch validation required before use.")

    layout.addButton("1. Pair with my Brarerex account") { runAction {
      // Validation, the network call and getString all run inside runAction. If any of them
      // throws, for example when the reply has no "token" key, nothing is saved and the code field
      // keeps its text.
      val origin = Bridge.validBase(base.text.toString()); val reply = Bridge.post(origin, "exchange", code.text.toString().trim(), JSONObject())
      Store(this@MainActivity).save(origin, reply.getString("token")); code.setText(""); status.text = "Paired. Grant health permissions next."
    } }

    layout.addButton("2. Choose health permissions") {
      // The permission contract needs Health Connect, so the launch only happens when the SDK
      // reports it is available.
      if (HealthConnectClient.getSdkStatus(this) != HealthConnectClient.SDK_AVAILABLE) status.text = "Install or update Health Connect through Google Play / Android settings."
      else permissionLauncher.launch(Bridge.readPermissions)
    }
    layout.addButton("3. Sync now") { runAction { val n = Bridge.sync(this@MainActivity); status.text = "Uploaded $n records. Check source and time in Brarerex." } }
    layout.addButton("Allow hourly background sync") {
      runAction {
          val client = HealthConnectClient.getOrCreate(this@MainActivity)
          // A failed check throws IllegalStateException with this message, which runAction shows
          // as the status.
          check(client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE) { "Background reads unavailable on this phone. Use Sync now." }
          val granted = client.permissionController.getGrantedPermissions()
          if (Bridge.backgroundPermission !in granted) {
            // Asks again for the read permissions together with the background one. Nothing is
            // scheduled on this tap; the user must tap again once it is granted.
            permissionLauncher.launch(Bridge.readPermissions + Bridge.backgroundPermission)
            status.text = "Grant background permission, then tap Allow hourly background sync again."
          } else {
          val req = PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
          // Uses the same unique name as the stop and forget buttons. UPDATE replaces an existing
          // schedule with that name instead of adding a second one.
          WorkManager.getInstance(this@MainActivity).enqueueUniquePeriodicWork("brarerex-sync", ExistingPeriodicWorkPolicy.UPDATE, req)
          status.text = "Hourly sync requested. Android and watch/cloud syncing can delay updates."
          }
      }
    }
    layout.addButton("Stop background sync") { WorkManager.getInstance(this).cancelUniqueWork("brarerex-sync"); status.text = "Background schedule stopped." }
    // Cancels the schedule before clearing the stored credentials.
    layout.addButton("Forget this phone") { WorkManager.getInstance(this).cancelUniqueWork("brarerex-sync"); Store(this).clear(); status.text = "Phone credentials erased. Use Disconnect in Brarerex to revoke server access/delete imports; remove permissions in Health Connect." }
    layout.addText("Only enter an origin controlled by you. HTTPS is required. Developer USB testing: adb reverse tcp:8090 tcp:8090, then http://localhost:8090 in a debug build. The computer localhost is otherwise unreachable from this phone.\n\nPermissions can be revoked in Health Connect. Brarerex's web account can disconnect/delete imports; backups are managed separately. No clinical alerts or emergency monitoring are provided.")
  }

  /**
   * Returns the TextView so callers can restyle it or keep it, as is done for status.
   */
  private fun LinearLayout.addText(value: String) = TextView(this@MainActivity).apply { text = value; setPadding(0,12,0,12) }.also { addView(it) }
  private fun LinearLayout.addButton(title: String, action: () -> Unit) = addView(Button(this@MainActivity).apply { text = title; setOnClickListener { action() } })

  // Shows progress, runs the action and reports any failure message in the status line.
  private fun runAction(action: suspend () -> Unit) {
    // lifecycleScope ties the coroutine to this activity's lifecycle, so the action stops when the
    // activity is destroyed.
    lifecycleScope.launch {
      try {
        status.text = "Working…"
        action()
      } catch (e: Exception) {
        status.text = e.message ?: "Could not finish; no success recorded"
      }
    }
  }
}
