/*
 * Robolectric tests for RecordingBackgroundModule and RecordingForegroundService. The module only
 * records a start or stop request, so each test takes the recorded start intent, runs the service
 * with it, and reads the foreground notification. Cases cover given and default texts, the ongoing
 * flag and the service not being exported. They also cover a stop that ends the foreground state
 * and removes the notification.
 */
package com.selvizo.byai

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName

import com.facebook.react.bridge.ReactApplicationContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RecordingBackgroundModuleTest {

  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val module = RecordingBackgroundModule(ReactApplicationContext(app))

  /** Runs the service for the next start that the module asked for, as the system would. */
  private fun runStartedService(): ServiceController<RecordingForegroundService> {
    // nextStartedService removes the oldest recorded start, so each call matches one
    // startBackgroundRecording. startCommand(0, 1) passes flags 0 and start id 1.
    val intent = shadowOf(app).nextStartedService
    return Robolectric.buildService(RecordingForegroundService::class.java, intent).create().startCommand(0, 1)
  }

  @Test
  fun startRunsServiceInForegroundWithGivenOrDefaultText() {
    val component = ComponentName(app, RecordingForegroundService::class.java)
    // The service is not exported, so other apps cannot start it.
    assertFalse(app.packageManager.getServiceInfo(component, 0).exported)

    module.startBackgroundRecording("会议录音", "正在录音")
    val given = shadowOf(runStartedService().get()).lastForegroundNotification
    assertEquals("会议录音", given.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("正在录音", given.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(given.flags and Notification.FLAG_ONGOING_EVENT != 0)

    // Null title and text make the service fall back to its default texts.
    module.startBackgroundRecording(null, null)
    val defaults = shadowOf(runStartedService().get()).lastForegroundNotification
    assertEquals("录音纪要进行中", defaults.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("应用切到后台后仍会持续收音", defaults.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun stopStopsServiceAndRemovesItsNotification() {
    module.startBackgroundRecording("会议录音", null)
    val controller = runStartedService()
    val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    // The foreground notification is the only one posted.
    assertEquals(1, shadowOf(notificationManager).allNotifications.size)

    module.stopBackgroundRecording()
    // stopService is only recorded, so destroy() has to run the service's teardown by hand.
    assertEquals(RecordingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    controller.destroy()

    assertTrue(shadowOf(controller.get()).isForegroundStopped)
    // Stopping the foreground state also removed the notification.
    assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
  }
}
