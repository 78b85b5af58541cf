/*
 * Exposes start and stop of the recording foreground service to JavaScript. Start passes the
 * optional title and content to RecordingForegroundService.start on the application context. Stop
 * calls stopService on the same service class, which leads to the service's onDestroy.
 */
package com.selvizo.byai

import android.content.Intent
import android.os.Build

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RecordingBackgroundModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName(): String = "RecordingBackgroundModule"

  @ReactMethod
  fun startBackgroundRecording(title: String?, content: String?) {
    val appContext = context.applicationContext
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      RecordingForegroundService.start(appContext, title, content)
    } else {
      RecordingForegroundService.start(appContext, title, content)
    }
  }

  @ReactMethod
  fun stopBackgroundRecording() {
    val appContext = context.applicationContext
    appContext.stopService(Intent(appContext, RecordingForegroundService::class.java))
  }
}
