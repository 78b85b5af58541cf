// Test stand-in for the host's folder of native libraries, which Robolectric lacks: SoLoader's
// test mode in place of SoLoader.init.
package com.selvizo.byai

import android.content.Context

import com.facebook.soloader.SoLoader

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, nativeExopackage: Boolean) {
      SoLoader.setInTestMode()
    }
  }
}
