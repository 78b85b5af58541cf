/*
 * Robolectric tests of the MainApplication built from the manifest. One checks that a receiver
 * registered at runtime gets a broadcast aimed at the app's package. The other checks that the
 * React Native host lists MainReactPackage first and that the remaining packages create exactly
 * the app's two modules, in order.
 */
package com.selvizo.byai

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun registeredReceiverGetsBroadcastSentToIt() {
    val received = mutableListOf<String?>()
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        received.add(intent.action)
      }
    }
    app.registerReceiver(receiver, IntentFilter("com.selvizo.byai.PING"))

    // setPackage limits delivery to this app.
    app.sendBroadcast(Intent("com.selvizo.byai.PING").setPackage(app.packageName))
    // Delivery is queued on the main looper, so received stays empty until it is idled.
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(listOf("com.selvizo.byai.PING"), received)
  }

  @Test
  fun reactNativeHostPackagesCreateTheAppModules() {
    val packages = (app.reactNativeHost as MainReactNativeHost).packages
    assertTrue(packages[0] is MainReactPackage)

    // drop(1) skips MainReactPackage. The names of the remaining packages' modules are expected in
    // the order ByaiPackage lists them.
    val names = packages.drop(1).flatMap { it.createNativeModules(ReactApplicationContext(app)) }.map { it.name }
    assertEquals(listOf("DownloadNotificationModule", "RecordingBackgroundModule"), names)
  }
}
