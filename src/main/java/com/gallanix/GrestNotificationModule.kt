package com.gallanix

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class GrestNotificationModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "GrestNotifications"

  companion object {
    const val CHANNEL_ID = "gallanix-default"

    /**
     * Channels only exist on API 26+. The early return when the channel is already registered
     * makes repeated calls no-ops.
     */
    fun ensureChannel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return
      val name = context.getString(R.string.default_notification_channel_name)
      val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH).apply {
        description = "Order updates, cart reminders, and Gallanix alerts"
        enableVibration(true)
      }
      notificationManager.createNotificationChannel(channel)
    }
  }

  @ReactMethod
  fun show(title: String?, body: String?, deeplink: String?, promise: Promise) {
    try {
      ensureChannel(reactContext)

      // Without the runtime grant on API 33+, the promise resolves false instead of rejecting, so
      // callers can tell a denial apart from an error.
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          ContextCompat.checkSelfPermission(reactContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
      ) {
        promise.resolve(false)
        return
      }

      // Null or blank text falls back to fixed strings; for example, a title of "  " shows as
      // "Gallanix".
      val safeTitle = title?.takeIf { it.isNotBlank() } ?: "Gallanix"
      val safeBody = body?.takeIf { it.isNotBlank() } ?: "Tap to open"

      val launchIntent = reactContext.packageManager
        .getLaunchIntentForPackage(reactContext.packageName)
        ?: Intent(reactContext, MainActivity::class.java)

      // A null deeplink becomes an empty query value, which extractDeeplink treats as absent
      // because of its isNotBlank check.
      launchIntent.data = Uri.Builder()
        .scheme("gallanix")
        .authority("notification")
        .appendQueryParameter("deeplink", deeplink ?: "")
        .build()
      launchIntent.action = Intent.ACTION_VIEW
      launchIntent.putExtra("deeplink", deeplink)
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

      // The request code comes from the current time truncated to Int, so separate calls normally
      // get separate PendingIntents and FLAG_UPDATE_CURRENT does not rewrite an earlier
      // notification's intent.
      val pendingIntent = PendingIntent.getActivity(
        reactContext,
        System.currentTimeMillis().toInt(),
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      val notification = NotificationCompat.Builder(reactContext, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_grest_notification)
        .setContentTitle(safeTitle)
        .setContentText(safeBody)
        .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()

      val notificationManager = NotificationManagerCompat.from(reactContext)
      // The same time-based id makes each call post a new notification rather than replace the
      // previous one.
      notificationManager.notify(System.currentTimeMillis().toInt(), notification)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("notification_error", error)
    }
  }

  @ReactMethod
  fun consumeInitialDeeplink(promise: Promise) {
    try {
      val activity = currentActivity
      val intent = activity?.intent
      val deeplink = extractDeeplink(intent)

      // Removing the extra and the notification URI makes a second call return null. A URI with
      // any other scheme or authority is left on the intent.
      if (intent != null && deeplink != null) {
        intent.removeExtra("deeplink")
        if (intent.data?.scheme == "gallanix" && intent.data?.authority == "notification") {
          intent.data = null
        }
        activity?.intent = intent
      }

      promise.resolve(deeplink)
    } catch (error: Exception) {
      promise.reject("notification_deeplink_error", error)
    }
  }

  /**
   * The extra wins over the URI, and blank values count as missing. For example, an extra of ""
   * with ?deeplink=/cart yields "/cart".
   */
  private fun extractDeeplink(intent: Intent?): String? {
    val fromExtra = intent?.getStringExtra("deeplink")?.takeIf { it.isNotBlank() }
    if (fromExtra != null) {
      return fromExtra
    }

    return intent?.data?.takeIf {
      it.scheme == "gallanix" && it.authority == "notification"
    }?.getQueryParameter("deeplink")?.takeIf { it.isNotBlank() }
  }
}
