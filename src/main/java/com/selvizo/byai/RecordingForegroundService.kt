/*
 * Keeps a foreground service alive with an ongoing notification while recording continues in the
 * background. start sends optional title and content extras and uses startForegroundService on
 * Android O and later; that path requires the service to call startForeground shortly after
 * starting. onStartCommand calls startForeground on every start with the fixed id 45217, so a
 * repeated start only replaces the notification's text. onCreate creates the channel before any
 * notification is posted to it.
 */
package com.selvizo.byai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class RecordingForegroundService : Service() {

  companion object {
    private const val CHANNEL_ID = "byai_recording_channel"
    private const val CHANNEL_NAME = "录音纪要"
    /**
     * Differs from the download module's 45218 base, but a download id is 45218 plus a hash, so it
     * does not reserve a separate range.
     */
    private const val NOTIFICATION_ID = 45217

    private const val EXTRA_TITLE = "extra_title"
    private const val EXTRA_CONTENT = "extra_content"

    fun start(context: Context, title: String?, content: String?) {
      val intent = Intent(context, RecordingForegroundService::class.java).apply {
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_CONTENT, content)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or a missing extra falls back to the default text. This also covers a
    // START_STICKY restart, which can deliver a null intent.
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "录音纪要进行中"
    val content = intent?.getStringExtra(EXTRA_CONTENT) ?: "应用切到后台后仍会持续收音"
    val notification = buildNotification(title, content)
    startForeground(NOTIFICATION_ID, notification)
    // START_STICKY asks the system to recreate the service after it kills the process.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    super.onDestroy()
    // Passing true also removes the ongoing notification.
    stopForeground(true)
  }

  private fun buildNotification(title: String?, content: String?): Notification {
    val intent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // Request code 0 with FLAG_UPDATE_CURRENT means every build reuses one PendingIntent that
    // opens MainActivity.
    val pendingIntent = PendingIntent.getActivity(this, 0, intent, flags)

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle(title)
      .setContentText(content)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
  }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = NotificationManagerCompat.from(this)
    // On Android O and later, this LOW channel importance governs how the notification is shown.
    // The PRIORITY_HIGH setting on the builder affects only older versions.
    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }
}
