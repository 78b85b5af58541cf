/*
 * Posts a "download complete" system notification that JavaScript requests through
 * showDownloadSuccessNotification, and builds the intent that the notification runs when tapped.
 * The call checks the Android 13+ notification permission, ensures the channel exists, and then
 * picks a target. If the file exists, createViewFileIntent turns its path into a shareable URI and
 * resolves viewer apps; otherwise the target is MainActivity. The file name is hashed to derive
 * both the PendingIntent request code and the notification id, so a repeat download of the same
 * name replaces the earlier notification.
 */
package com.selvizo.byai

import android.Manifest
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.util.Locale

/**
 * 下载完成通知模块
 * 用于在文件下载完成后发送系统通知
 */
class DownloadNotificationModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        private const val CHANNEL_ID = "byai_download_channel"
        private const val CHANNEL_NAME = "文件下载"
        /**
         * Added to the file name's absolute hash code to form the id passed to notify().
         */
        private const val NOTIFICATION_ID_BASE = 45218
    }

    override fun getName(): String  {
        return "DownloadNotificationModule"
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // An existing channel is left untouched, so changing the name, importance or
            // description here does not affect devices that already created it. On Android
            // versions below O there are no channels and this method does nothing.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    android.app.NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "文件下载完成通知"
                    setShowBadge(true)
                }
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * 根据文件路径创建打开文件的Intent
     */
    private fun createViewFileIntent(context: Context, filePath: String, fileName: String): Intent {
        val file = File(filePath)
        // The caller already checks existence, but the check is repeated here so this method is
        // correct on its own.
        if (!file.exists()) {
            // 文件不存在，打开应用主界面
            return Intent(context, MainActivity::class.java).apply {
                // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity at the top of its task,
                // which then receives the intent through onNewIntent instead of being created
                // again.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        // 创建文件URI
        val fileUri = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0+ 使用 FileProvider
                val authority = "${context.packageName}.fileprovider"
                FileProvider.getUriForFile(context, authority, file)
            } else {
                // 低版本使用文件URI
                Uri.fromFile(file)
            }
        } catch (e: IllegalArgumentException) {
            // 如果FileProvider配置有问题，回退到打开应用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
            // 低版本使用 file:// 协议
            Uri.fromFile(file)
        } catch (e: Exception) {
            // 所有异常都回退到打开应用，避免使用 file:// 协议在 Android 7.0+ 上崩溃
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
            // 低版本使用 file:// 协议
            Uri.fromFile(file)
        }

        // 根据文件扩展名确定MIME类型
        val mimeType = getMimeType(fileName)

        // 获取包管理器
        val pm = context.packageManager

        // 直接使用 */* 查询所有能处理文件的应用
        val selectorIntent = Intent(Intent.ACTION_VIEW).apply {
            // The wildcard type lets any app that accepts ACTION_VIEW on this URI match the query
            // below, whatever the file's real type.
            setDataAndType(fileUri, "*/*")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The grant flags give the receiving app temporary access to the content URI. Without
            // them, a viewer in another app could not open a FileProvider URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // 为 Android 10+ 添加 ClipData 以确保权限正确传递
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The URI is also placed in ClipData so that the grant flags apply to it when the
                // intent is delivered.
                val clipData = ClipData.newUri(context.contentResolver, fileName, fileUri)
                setClipData(clipData)
            }
        }

        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which is the set
        // that an implicit startActivity can reach.
        val fileApps: List<ResolveInfo> = pm.queryIntentActivities(
            selectorIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )

        // When nothing can view the file, tapping the notification opens the app instead.
        if (fileApps.isEmpty()) {
            // 没有应用可以打开文件，打开应用主界面
            return Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        // 过滤掉系统内置的证书安装器、包安装器等
        val filteredApps = fileApps.filter { resolveInfo ->
            val packageName = resolveInfo.activityInfo.packageName
            // 排除系统内置的证书安装器和包安装器
            !(packageName.startsWith("com.android.") && (
                packageName.contains("certinstaller") ||
                packageName.contains("packageinstaller") ||
                packageName.contains("phone") ||
                packageName.contains("settings")
            )) &&
            // 排除Google Play服务
            packageName != "com.google.android.gms"
        }

        // 如果过滤后还有其他应用，使用过滤后的列表；否则使用原始列表
        val finalFileApps = if (filteredApps.isNotEmpty()) {
            filteredApps
        } else {
            // If filtering removed every app, the unfiltered list is used, so the result is never
            // empty at this point.
            fileApps
        }


        // 如果只有一个应用可以打开，直接打开该应用（不显示选择对话框）
        if (finalFileApps.size == 1) {
            val resolveInfo = finalFileApps[0]
            val packageName = resolveInfo.activityInfo.packageName
            // The copy keeps the data, flags and ClipData of selectorIntent, and setClassName
            // makes it explicit so that exactly this one activity opens without a chooser.
            val directIntent = Intent(selectorIntent).apply {
                setClassName(packageName, resolveInfo.activityInfo.name)
            }
            return directIntent
        }

        // 有多个应用可以打开，显示应用选择对话框
        val chooser = Intent.createChooser(selectorIntent, "选择应用打开文件").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            // 为 Android 10+ 添加 ClipData
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val clipData = ClipData.newUri(context.contentResolver, fileName, fileUri)
                setClipData(clipData)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }

        // 确保selectorIntent也有ClipData
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val clipData = ClipData.newUri(context.contentResolver, fileName, fileUri)
            selectorIntent.clipData = clipData
        }

        return chooser
    }

    /**
     * 根据文件扩展名获取MIME类型
     */
    private fun getMimeType(fileName: String): String {
        // Locale.ROOT keeps lowercasing independent of the device language. The key is the trimmed
        // name's extension, looked up first in the table below, then in MimeTypeMap, and finally
        // defaulting to application/octet-stream, so the result is never null.
        val normalizedName = fileName.trim().substringAfterLast('.').lowercase(Locale.ROOT)

        // Example: "Report.PDF " trims and lowercases to "pdf", which gives application/pdf. A
        // name without a dot, such as "README", gives the whole name "readme" as the key. That key
        // is not in this table, so the result comes from MimeTypeMap or is octet-stream.
        val mimeMap = mapOf(
            // Images
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "gif" to "image/gif",
            "webp" to "image/webp",
            // Documents
            "pdf" to "application/pdf",
            "txt" to "text/plain",
            "csv" to "text/csv",
            "md" to "text/markdown",
            // Archives
            "zip" to "application/zip",
            "rar" to "application/vnd.rar",
            "7z" to "application/x-7z-compressed",
            // Microsoft Office
            "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt" to "application/vnd.ms-powerpoint",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            // Media
            "mp4" to "video/mp4",
            "mp3" to "audio/mpeg"
        )

        return mimeMap[normalizedName]
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalizedName)
            ?: "application/octet-stream"
    }

    /**
     * 发送下载完成通知
     * @param fileName 文件名
     * @param filePath 文件路径（可选，如果文件存在则创建打开文件的Intent）
     */
    @ReactMethod
    fun showDownloadSuccessNotification(fileName: String, filePath: String?) {
        // The application context is used because the notification and its PendingIntent can
        // outlive any Activity.
        val context = reactApplicationContext.applicationContext
        
        // 检查通知权限（Android 13+需要运行时权限）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            
            if (!hasPermission) {
                // On Android 13+ the method returns silently without the runtime permission; no
                // error reaches JavaScript.
                return
            }
        }
        
        // 创建通知渠道
        createNotificationChannel(context)
        
        // 创建打开文件的Intent
        val intent = if (filePath != null && File(filePath).exists()) {
            // 文件存在，创建打开文件的Intent
            createViewFileIntent(context, filePath, fileName)
        } else {
            // 文件不存在或路径为空，打开应用主界面
            Intent(context, MainActivity::class.java).apply {
                // A null path, or a path to a missing file, makes tapping open the app.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        // 为 Android 7.0+ 的 content URI 添加读写及前缀 URI 权限标志
        val uri = intent.data
        // Only an intent whose data holds a content URI gets these flags. The MainActivity
        // fallback has no data, so it skips this step.
        if (uri != null && uri.scheme == "content" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 添加 URI 权限标志，确保跨应用访问
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }
        
        // 创建PendingIntent
        val pendingIntent = PendingIntent.getActivity(
            context,
            Math.abs(fileName.hashCode()),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // 构建通知
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle("下载完成")
            .setContentText(fileName)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()
        
        // 发送通知
        val notificationId = NOTIFICATION_ID_BASE + Math.abs(fileName.hashCode())
        // The earlier permission check covers only Android 13+. This check also catches
        // notifications that the user turned off for the app, in which case nothing is posted.
        val notificationManager = NotificationManagerCompat.from(context)
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(notificationId, notification)
        }
    }
}
