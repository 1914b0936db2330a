/*
 * Drives MainActivity under Robolectric as a user would: it fills the two text fields, taps
 * buttons by their label, waits for the status line to leave "Working…", then checks the status
 * text, the pairing kept in Store, the records ServerStub received and WorkManager's unique work
 * "brarerex-sync". Health Connect is reached through HealthConnectStub.of(app), whose grants,
 * feature statuses and records each test sets directly. JUnit builds a new AppTest per test, so
 * each test gets its own ServerStub on a free port, its own `now` and a freshly opened activity.
 */
package com.brarerex.companion

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission.Companion.getReadPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Instant
import java.time.ZoneOffset.UTC
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.HOURS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Port 0 lets the JDK server pick a free port; stop() shuts it down after each test.
   */
  private val server = ServerStub(0)
  /**
   * HealthConnectStub keys its Host on the application context, so the test and the app's client
   * share one store of records and grants.
   */
  private val hc get() = HealthConnectStub.of(app)
  private lateinit var activity: MainActivity
  /**
   * A getter, so after `activity = open()` it reads the new activity's status view.
   */
  private val status get() = activity.status.text.toString()
  /**
   * Every record time is measured back from this one instant, so the seven-day window is
   * clear-cut: stepsRecord(days = 8) falls outside it and stepsRecord() inside.
   */
  private val now = Instant.now()

  @Before fun start() {
    // Runs the app's androidx.startup initializers, as the phone does at process start, before
    // MainActivity is created.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brarerex.companion.androidx-startup")
    activity = open()
  }

  // Each test is a new process on the phone: androidx.startup and WorkManager start afresh.
  @After fun stop() {
    server.stop()
    // Clearing these singletons makes the next test initialize androidx.startup and WorkManager
    // again for its own application instead of reusing this one's.
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    for (name in listOf("sDefaultInstance", "sDelegatedInstance")) ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, name, null)
  }

  private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * Depth-first and leaves only, so the list follows layout order; fields()[0] is the origin and
   * fields()[1] the pairing code, as the asserts below rely on.
   */
  private fun views(view: View = activity.window.decorView): List<View> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)

  private fun fields() = views().filterIsInstance<EditText>()

  /**
   * Idles the main looper on each round so results posted back to the main thread are delivered;
   * after 20 s it returns without failing, leaving the caller's next assert to fail.
   */
  private fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
  }

  // Taps a button and waits until its work is done.
  private fun tap(title: String): String {
    // single() throws unless exactly one button carries this title.
    views().filterIsInstance<Button>().single { it.text == title }.performClick()
    waitFor { status != "Working…" }
    return status
  }

  /**
   * The spaces around the code check that padding does not stop pairing, since pairsOnce… expects
   * this call to succeed.
   */
  private fun pair(code: String = server.issueCode(), base: String = "http://localhost:${server.port}"): String {
    fields()[0].setText(base)
    fields()[1].setText(" $code ")
    return tap("1. Pair with my Brarerex account")
  }

  /**
   * 500 steps from two hours to one hour before `now`, moved `days` further back.
   */
  private fun stepsRecord(days: Long = 0) =
    StepsRecord(now.minus(days, DAYS).minusSeconds(7200), UTC, now.minus(days, DAYS).minusSeconds(3600), UTC, 500, Metadata.manualEntry())

  /**
   * get() blocks until WorkManager's future completes.
   */
  private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("brarerex-sync").get()

  /**
   * Grants every read permission plus the background one so the tap reaches scheduling rather than
   * a permission message.
   */
  private fun schedule() {
    hc.permissions.grantPermissions(Bridge.readPermissions + Bridge.backgroundPermission)
    assertEquals("Hourly sync requested. Android and watch/cloud syncing can delay updates.", tap("Allow hourly background sync"))
  }

  /**
   * Reports the active network as having validated internet and tells the registered callbacks,
   * which lets the CONNECTED-constrained work run.
   */
  private fun reportNetwork() {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
  }

  @Test fun opensWithTwoFieldsSixButtonsAndTheStoredOrigin() {
    // Saved before opening, so the first field shows the stored origin; the token is never shown,
    // so the second stays empty.
    Store(app).save("https://brarerex.example", "secret")
    activity = open()
    assertEquals(6, views().filterIsInstance<Button>().size)
    assertEquals(listOf("https://brarerex.example", ""), fields().map { it.text.toString() })
  }

  @Test fun choosesHealthPermissions() {
    hc.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
    assertEquals("Install or update Health Connect through Google Play / Android settings.", tap("2. Choose health permissions"))
    hc.sdkStatus = HealthConnectClient.SDK_AVAILABLE
    tap("2. Choose health permissions")
    val steps = getReadPermission(StepsRecord::class)
    // The result is only {steps} although the background permission was allowed too, so this
    // button's request did not include it.
    assertEquals(setOf(steps), HealthConnectStub.answerPermissionScreen(activity, steps, Bridge.backgroundPermission))
    assertEquals("1 data permissions granted. Tap Sync now.", status)
  }

  @Test fun pairsOnceWithAOneUseCodeAndSendsNothingForABadOrigin() {
    val code = server.issueCode()
    // The bad origin is refused before any request, so ServerStub still holds the code and the
    // next call can use it.
    assertEquals("HTTPS required; debug builds also support USB localhost", pair(code, "http://brarerex.example"))
    assertEquals("Paired. Grant health permissions next.", pair(code))
    assertEquals("http://localhost:${server.port}", Store(app).base())
    assertTrue(Store(app).token().isNotEmpty())
    assertEquals("", fields()[1].text.toString())
    // ServerStub removed the code on its first exchange, so reusing it gets a 401.
    assertEquals("Pairing expired or disconnected; pair again", pair(code))
  }

  @Test fun validBaseKeepsOnlyAnHttpsOriginOrDebugLocalhost() {
    assertEquals("https://brarerex.example", Bridge.validBase(" https://brarerex.example/ "))
    assertEquals("http://localhost:8090", Bridge.validBase("http://localhost:8090"))
    // Paths, user info, queries and a missing scheme are each rejected.
    for (bad in listOf("https://brarerex.example/x", "https://u@brarerex.example", "https://brarerex.example?q", "brarerex.example"))
      assertThrows(bad, IllegalArgumentException::class.java) { Bridge.validBase(bad) }
  }

  /**
   * Of six records, the one eight days old is outside the window and sleep lacks permission, so 4
   * are sent; the heart-rate value 70.0 is expected from samples 60 and 80.
   */
  @Test fun syncNowUploadsTheGrantedTypesOfTheLastSevenDays() {
    pair()
    val ids = hc.insert(
      stepsRecord(),
      HeartRateRecord(now.minus(2, HOURS), UTC, now.minus(1, HOURS), UTC,
        listOf(HeartRateRecord.Sample(now.minus(2, HOURS), 60), HeartRateRecord.Sample(now.minus(1, HOURS), 80)), Metadata.manualEntry()),
      WeightRecord(now.minus(3, HOURS), UTC, Mass.kilograms(70.5), Metadata.manualEntry()),
      OxygenSaturationRecord(now.minus(3, HOURS), UTC, Percentage(97.0), Metadata.manualEntry()),
      stepsRecord(days = 8),
      SleepSessionRecord(now.minus(9, HOURS), UTC, now.minus(1, HOURS), UTC, Metadata.manualEntry()),
    )
    // FakePermissionController starts with nothing granted.
    assertEquals("Grant at least one health-data permission", tap("3. Sync now"))
    hc.permissions.grantPermissions(Bridge.readPermissions - getReadPermission(SleepSessionRecord::class))
    assertEquals("Uploaded 4 records. Check source and time in Brarerex.", tap("3. Sync now"))
    val sent = server.records()
    // ServerStub keys records by their "id" field, so this expects Health Connect's own record ids
    // to be sent.
    assertEquals(ids.take(4).toSet(), sent.keys)
    assertEquals(listOf("steps 500.0 count", "heart_rate 70.0 bpm", "weight 70.5 kg", "oxygen_saturation 97.0 %"),
      ids.take(4).map { sent[it]!!.run { "${getString("metric")} ${getDouble("value")} ${getString("unit")}" } })
  }

  @Test fun allowsHourlyBackgroundSyncOnceGranted() {
    hc.backgroundStatus = HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
    assertEquals("Background reads unavailable on this phone. Use Sync now.", tap("Allow hourly background sync"))
    hc.backgroundStatus = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    assertEquals("Grant background permission, then tap Allow hourly background sync again.", tap("Allow hourly background sync"))
    assertEquals(Bridge.readPermissions + Bridge.backgroundPermission, HealthConnectStub.answerPermissionScreen(activity, *(Bridge.readPermissions + Bridge.backgroundPermission).toTypedArray()))
    // Five read permissions plus the background one were granted, and the count of 5 leaves the
    // background one out.
    assertEquals("5 data permissions granted. Tap Sync now.", status)
    schedule()
    // Scheduling twice still leaves one unique work entry, otherwise single() would throw.
    schedule()
    val info = work().single()
    assertEquals(WorkInfo.State.ENQUEUED, info.state)
    assertEquals(3_600_000L, info.periodicityInfo!!.repeatIntervalMillis)
    assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
  }

  @Test fun backgroundRunUploadsOnceTheNetworkIsThereAndOnlyWithTheBackgroundPermission() {
    pair()
    hc.insert(stepsRecord())
    schedule()
    // With this revoked, the run that reportNetwork lets start must fail.
    hc.permissions.revokePermission(Bridge.backgroundPermission)
    reportNetwork()
    // The failed run leaves the hourly schedule in place.
    waitFor { work().single().nextScheduleTimeMillis - System.currentTimeMillis() in 1_800_000..3_600_000 }
    assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
    assertEquals(0, server.records().size)
    // Stopping and scheduling again, which also grants the background permission once more, gives
    // a run within the 20 s wait, and it uploads the one steps record.
    tap("Stop background sync")
    schedule()
    waitFor { server.records().isNotEmpty() }
    assertEquals(1, server.records().size)
  }

  @Test fun stopsBackgroundSync() {
    schedule()
    assertEquals("Background schedule stopped.", tap("Stop background sync"))
    assertEquals(WorkInfo.State.CANCELLED, work().single().state)
  }

  @Test fun forgetsThisPhone() {
    pair()
    hc.insert(stepsRecord())
    schedule()
    // Forgetting cancels the schedule and clears the stored pairing, so after reopening, the
    // origin is empty and Sync now sends nothing.
    tap("Forget this phone")
    assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    activity = open()
    assertEquals("", fields()[0].text.toString())
    tap("3. Sync now")
    assertEquals(0, server.records().size)
  }
}
