/*
 * React Native calls createNativeModules with the bridge context and gets a new
 * DownloadNotificationModule and RecordingBackgroundModule built on it. createViewManagers returns
 * an empty list, so the package adds no native views.
 */
package com.selvizo.byai

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands the app's native modules to React Native. */
class ByaiPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(DownloadNotificationModule(reactContext), RecordingBackgroundModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
