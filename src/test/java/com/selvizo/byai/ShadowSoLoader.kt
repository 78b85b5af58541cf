package com.selvizo.byai

import android.content.Context

import com.facebook.soloader.SoLoader

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the host's folder of native libraries, which Robolectric lacks: SoLoader's test
 * mode instead of SoLoader.init.
 */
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
