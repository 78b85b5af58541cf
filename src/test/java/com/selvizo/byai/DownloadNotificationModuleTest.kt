/*
 * Robolectric tests for showDownloadSuccessNotification. Each case posts a notification, checks
 * its title and text, and returns the intent its tap would send. That intent is MainActivity when
 * the path is null, the file is missing or no viewer exists. With one viewer it goes straight to
 * that viewer, and with two it is a chooser. The module sits on a ContextWrapper that records
 * grantUriPermission calls.
 */
package com.selvizo.byai

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

import com.facebook.react.bridge.ReactApplicationContext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadNotificationModuleTest {

  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val grantedTo = mutableListOf<String>()
  // The module's application context; it records the packages given access to a URI up front.
  private val context = object : ContextWrapper(app) {
    // Returning the wrapper keeps calls made through getApplicationContext() on this object, so
    // any grant lands in grantedTo and not on the plain application.
    override fun getApplicationContext(): Context = this
    override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
      grantedTo += toPackage
    }
  }
  private val module = DownloadNotificationModule(ReactApplicationContext(context))
  private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

  @Before
  fun grantNotifications() {
    // Runs before each test. The third test later denies the permission again.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  /**
   * Registers a fake activity whose VIEW filter accepts content URIs of any type, so the file's
   * URI resolves to it.
   */
  private fun installViewer(packageName: String) {
    val component = ComponentName(packageName, "$packageName.ViewerActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(component)
    shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("content")
      addDataType("*/*")
    })
  }

  private fun notifyAndGetTarget(fileName: String, filePath: String?): Intent {
    // Clearing first lets single() see only the new notification. Without it, the second call in
    // one test would find two notifications and fail.
    notificationManager.cancelAll()
    module.showDownloadSuccessNotification(fileName, filePath)
    val notification = shadowOf(notificationManager).allNotifications.single()
    assertEquals("下载完成", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(fileName, notification.extras.getString(Notification.EXTRA_TEXT))
    // The shadow keeps the intent the PendingIntent was built from.
    return shadowOf(notification.contentIntent).savedIntent
  }

  @Test
  fun downloadedFileOpensInItsViewer() {
    val file = File(app.filesDir, "report.pdf").apply { writeText("%PDF") }

    // No viewer is installed yet, so the tap falls back to MainActivity.
    val mainScreen = notifyAndGetTarget(file.name, file.path)
    assertEquals(MainActivity::class.java.name, mainScreen.component!!.className)

    installViewer("com.example.viewer")
    val direct = notifyAndGetTarget(file.name, file.path)
    assertEquals("com.example.viewer", direct.component!!.packageName)
    // The test expects the file in filesDir to be exposed under authority
    // com.selvizo.byai.fileprovider with path files/report.pdf.
    assertEquals("content://com.selvizo.byai.fileprovider/files/report.pdf", direct.data.toString())
    assertTrue(direct.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    installViewer("com.example.other")
    val chooser = notifyAndGetTarget(file.name, file.path)
    // With two viewers the module wraps the view intent in a chooser.
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // Only the app the user picks gets access, through the intent's grant flags.
    assertEquals(direct.data, chooser.clipData!!.getItemAt(0).uri)
    assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // No grantUriPermission call reached the context in any of the three posts.
    assertEquals(emptyList<String>(), grantedTo)
  }

  @Test
  fun nullOrMissingPathOpensMainActivity() {
    // Covers both a null path and a path whose file was never created.
    for (path in listOf(null, File(app.filesDir, "gone.pdf").path)) {
      assertEquals(MainActivity::class.java.name, notifyAndGetTarget("gone.pdf", path).component!!.className)
    }
  }

  @Test
  fun nothingIsPostedWithoutPermissionOrWithNotificationsOff() {
    shadowOf(notificationManager).setNotificationsEnabled(false)
    module.showDownloadSuccessNotification("a.txt", null)

    shadowOf(notificationManager).setNotificationsEnabled(true)
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    module.showDownloadSuccessNotification("a.txt", null)

    // Neither post goes through: the first has notifications turned off and the second lacks the
    // permission.
    assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
  }
}
