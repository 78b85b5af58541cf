/*
 * Robolectric tests for SecurityManager.initialize and its use in MainApplication.onCreate. The
 * default emulated device passes and the process stays alive. A build tagged test-keys makes
 * initialize throw SecurityException, and onCreate ends the process.
 */
package com.selvizo.byai.security

import android.os.Process

import com.selvizo.byai.MainApplication

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SecurityManagerTest {

  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun normalEnvironmentPassesAndAppStarts() {
    SecurityManager.initialize(app)
    assertFalse(ShadowProcess.wasKilled(Process.myPid()))
  }

  @Test
  fun testKeysBuildThrowsAndOnCreateEndsTheProcess() {
    // The check looks for the substring, so a tag list that also contains release-keys still trips
    // it.
    ShadowBuild.setTags("release-keys,test-keys")
    assertThrows(SecurityException::class.java) { SecurityManager.initialize(app) }

    app.onCreate()
    // onCreate does not let the exception out. ShadowProcess records the kill of the app's own pid
    // instead.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
  }
}
