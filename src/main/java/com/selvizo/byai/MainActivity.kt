/*
 * Hosts the React Native root component "byai". onCreate installs the splash screen before
 * super.onCreate and ignores any failure. Both the first launch intent and later intents go to
 * handleIntentData. Later intents arrive through onNewIntent when notification taps reuse this
 * activity through SINGLE_TOP and CLEAR_TOP.
 */
package com.selvizo.byai

import android.content.Intent
import android.os.Bundle

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
    companion object {
        private const val TAG = "MainActivity"
    }

    override fun getMainComponentName(): String = "byai"

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return DefaultReactActivityDelegate(this,
            getMainComponentName())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            installSplashScreen()
        } catch (e: Exception) {
            // 失败时忽略，继续启动
        }
        super.onCreate(savedInstanceState)
        handleIntentData(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent replaces the stored launch intent, so later getIntent calls return this newest
        // intent rather than the one from creation.
        setIntent(intent)
        if (intent != null) {
            handleIntentData(intent)
        }
    }

    private fun handleIntentData(intent: Intent?) {
        if (intent == null) return

        val action = intent.action
        val data = intent.data

        data?.let { uri ->
            val uriString = uri.toString()

            if (uriString.contains("beyond/dingtalk") || uriString.contains("dingtalk")) {
                uri.query
            }
        }

        if (Intent.ACTION_VIEW == action && data != null) {
            data.toString()
        }
    }

}
