// Stands in for React Native's JavaScript runtime, which can't run here: it does the host's part.
package com.gallanix

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GrestNotificationsExample {
  /**
   * Prints resolved values and rejections to standard output instead of checking them, since this
   * run only demonstrates the flow.
   */
  private fun promise() = PromiseImpl({ println(it[0]) }, { println("rejected: ${it[0]}") })

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val context = BridgeReactContext(app)
    val module = GrestNotificationPackage().createNativeModules(context).first { it.name == "GrestNotifications" }
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    (module as GrestNotificationModule).show(System.getProperty("title"), System.getProperty("body"), System.getProperty("deeplink"), promise())
    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
    // Launches MainActivity with the intent the notification would fire, as if the user had tapped
    // it.
    context.onHostResume(buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).get())
    // The second call prints null, because the first one consumes the deeplink.
    repeat(2) { module.consumeInitialDeeplink(promise()) }
  }
}
