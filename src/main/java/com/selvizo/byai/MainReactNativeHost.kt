package com.selvizo.byai

import android.app.Application

import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

/**
 * The app's React Native host. MainApplication reads its packages and Hermes flag to build the
 * ReactHost, so both are public here.
 */
class MainReactNativeHost(application: Application) : DefaultReactNativeHost(application) {

  public override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), ByaiPackage())

  override fun getJSMainModuleName(): String = "index"

  override fun getUseDeveloperSupport(): Boolean = false

  public override val isHermesEnabled: Boolean? = true
}
