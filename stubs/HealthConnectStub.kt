// Stand-in for Health Connect, the phone's health-data store and its permission screen, which this machine lacks.
// A Robolectric shadow of HealthConnectClient's companion (listed in src/test/resources/robolectric.properties)
// answers for one Health Connect in memory per application; connect-testing's fakes keep its records and grants.
package com.brarerex.companion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class HealthConnectStub {
  class Host {
    var sdkStatus = HealthConnectClient.SDK_AVAILABLE
    var backgroundStatus = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    val permissions = FakePermissionController(grantAll = false)
    private val fake = FakeHealthConnectClient(permissionController = permissions)
    val client: HealthConnectClient = object : HealthConnectClient by fake {
      override val features = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) =
          if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) backgroundStatus else fake.features.getFeatureStatus(feature)
      }
    }

    fun insert(vararg records: Record): List<String> = runBlocking { fake.insertRecords(records.toList()).recordIdsList }
  }

  /**
   * providerPackageName is ignored and the status is whatever the test set on the Host, unlike the
   * real companion, which checks that provider package on the phone.
   */
  @Implementation
  fun getSdkStatus(context: Context, providerPackageName: String) = of(context).sdkStatus

  @Implementation
  fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
    val host = of(context)
    check(host.sdkStatus == HealthConnectClient.SDK_AVAILABLE) { "Service not available" }
    return host.client
  }

  companion object {
    private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private val hosts = HashMap<Context, Host>()

    fun of(context: Context) = synchronized(hosts) { hosts.getOrPut(context.applicationContext) { Host() } }

    // Plays the permission screen: answers the request the activity started, allowing only [allowed].
    fun answerPermissionScreen(activity: Activity, vararg allowed: String): Set<String> {
      val request = shadowOf(activity).nextStartedActivityForResult.intent
      val names = request.getStringArrayExtra(NAMES)!!
      val granted = names.filter { it in allowed }.toSet()
      of(activity).permissions.grantPermissions(granted)
      val results = IntArray(names.size) { if (names[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
      val answer = Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
      shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
      return granted
    }
  }
}
