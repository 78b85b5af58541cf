package com.selvizo.byai.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug

import java.io.File

/**
 * 安全管理器：检查应用是否运行在安全的环境中
 */
object SecurityManager {

  private val SU_FOLDERS = listOf(
    "/system/bin", "/system/xbin", "/sbin", "/system/sbin", "/vendor/bin", "/su/bin"
  )

  /**
   * Throws SecurityException when a debugger is attached to a non-debuggable build, or when the
   * device is rooted (a build signed with test keys, or a su binary in a system folder).
   */
  fun initialize(context: Context) {
    val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (Debug.isDebuggerConnected() && !debuggable) {
      throw SecurityException("Debugger attached")
    }
    if (Build.TAGS?.contains("test-keys") == true) {
      throw SecurityException("Rooted device: test-keys build")
    }
    if (SU_FOLDERS.any { File(it, "su").exists() }) {
      throw SecurityException("Rooted device: su binary found")
    }
  }
}
