/*
 * Sets up the application process and supplies the React host. onCreate initializes the security
 * manager first and ends the process if that throws; after that it loads SoLoader. The reactHost
 * getter builds one ReactHostImpl from MainReactNativeHost's packages and engine choice, loading
 * the bundled index.android.bundle asset. The registerReceiver override adds an export flag on
 * Android 12 and later.
 */
package com.selvizo.byai

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.common.mapbuffer.ReadableMapBuffer
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.interfaces.exceptionmanager.ReactJsExceptionHandler
import com.facebook.react.runtime.JSCInstance
import com.facebook.react.runtime.JSEngineInstance
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.soloader.SoLoader

/** Holds the ReactHost that the reactHost getter builds on its first call. */
private object ReactHostHolder {
  var reactHost: ReactHost? = null
}

class MainApplication : Application(), ReactApplication {

  /**
   * The deprecated configureAudioSession method below is empty.
   */
  private var audioFocusRequest: android.media.AudioFocusRequest? = null

  override val reactNativeHost: ReactNativeHost =
      MainReactNativeHost(this)

  override val reactHost: ReactHost
    get() {
      val context = this.applicationContext
      val host = reactNativeHost
      // Only a MainReactNativeHost is accepted; any other host makes require throw
      // IllegalArgumentException.
      require(host is MainReactNativeHost) {
        "You can call getDefaultReactHost only with instances of DefaultReactNativeHost"
      }
      val packages = host.packages
      // A null isHermesEnabled defaults to the Hermes engine.
      val isHermesEnabled = host.isHermesEnabled ?: true
      // 首次调用时创建 ReactHost 并缓存
      if (ReactHostHolder.reactHost == null) {
        // The final argument loads the bundle synchronously from the APK assets instead of from a
        // development server.
        val jsBundleLoader = JSBundleLoader.createAssetLoader(context, "assets://" + "index.android.bundle", true)
        val jsEngineInstance: JSEngineInstance = if (isHermesEnabled) HermesInstance() else JSCInstance()
        val delegate = DefaultReactHostDelegate(
            jsMainModulePath = "index",
            jsBundleLoader = jsBundleLoader,
            reactPackages = packages,
            jsEngineInstance = jsEngineInstance,
            turboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder())
        val exceptionHandler = object : ReactJsExceptionHandler {
          override fun reportJsException(errorMap: ReadableMapBuffer?) {}
        }
        val componentFactory = ComponentFactory()
        // The default components are registered on the factory before it is handed to the host.
        DefaultComponentsRegistry.register(componentFactory)
        // Built once and cached in ReactHostHolder. Later calls return the cached host, so packages
        // or engine read on later calls are not applied.
        ReactHostHolder.reactHost = ReactHostImpl(context, delegate, componentFactory, true, exceptionHandler, false)
      }
      // Not null at this point, because the branch above assigns the holder whenever it was empty.
      return ReactHostHolder.reactHost!!
    }

  override fun onCreate() {
    super.onCreate()

    // 初始化安全管理器，失败时直接结束进程
    try {
      // Runs before SoLoader.init, so a failed initialization ends the process before any native
      // library loading or React setup.
      com.selvizo.byai.security.SecurityManager.initialize(this)
    } catch (e: Exception) {
      android.os.Process.killProcess(android.os.Process.myPid())
    }

    SoLoader.init(this, false)
  }

  /**
   * 配置音频会话（已停用，不执行任何操作）
   */
  @Deprecated("不再在应用启动时配置音频会话，避免暂停其他应用的音乐")
  private fun configureAudioSession() {
  }

  /**
   * Calls made on this Application context with only a receiver and filter get an export flag
   * chosen by API level.
   */
  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // This calls the three-argument overload, not this override, so it does not recurse.
      return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return try {
        // On Android 12 the three-argument method is looked up reflectively and invoked with
        // RECEIVER_EXPORTED.
        val method = Context::class.java.getMethod(
          "registerReceiver",
          BroadcastReceiver::class.java,
          IntentFilter::class.java,
          Int::class.javaPrimitiveType
        )
        method.invoke(this, receiver, filter, Context.RECEIVER_EXPORTED) as Intent?
      } catch (ex: Exception) {
        // If the lookup or the invoke throws, registration falls back to the plain two-argument
        // call.
        super.registerReceiver(receiver, filter)
      }
    } else {
      return super.registerReceiver(receiver, filter)
    }
  }
}
