/*
 * Checks the notification module under Robolectric, reaching it through the package and a bridge
 * context and inspecting posted notifications via the shadow NotificationManager. Promise-based
 * calls run synchronously through a helper that returns whatever the promise settled with. Taps
 * are simulated by resuming the context with an activity built from the tap intent.
 */
package com.gallanix

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat.EXTRA_TEXT
import androidx.core.app.NotificationCompat.EXTRA_TITLE
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GrestNotificationModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = BridgeReactContext(app)
  /**
   * single() also checks that the package registers exactly one module.
   */
  private val module = GrestNotificationPackage().createNativeModules(context).single() as GrestNotificationModule
  private val manager = app.getSystemService(NotificationManager::class.java)!!

  private fun call(method: (Promise) -> Unit): Any? {
    var result: Any? = null
    // Resolve and reject both store their first argument, so a rejection becomes the returned
    // value; it stays null if the promise is not settled before the method returns.
    method(PromiseImpl({ result = it[0] }, { result = it[0] }))
    return result
  }

  /**
   * Resuming with the built activity makes the given intent the one that consumeInitialDeeplink
   * reads.
   */
  private fun open(intent: Intent) = context.onHostResume(buildActivity(MainActivity::class.java, intent).get())

  @Test
  fun showPostsANotificationWhoseTapOpensMainActivityWithTheDeeplink() {
    assertEquals("GrestNotifications", module.name)
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    assertEquals(true, call { module.show("Sale", "Shoes", "sale", it) })
    val notification = shadowOf(manager).allNotifications.single()
    assertEquals("gallanix-default", notification.channelId)
    assertEquals(listOf("Sale", "Shoes"), listOf(EXTRA_TITLE, EXTRA_TEXT).map(notification.extras::getString))
    val tap = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component?.className)
    assertEquals("sale", tap.getStringExtra("deeplink"))
    assertEquals("gallanix://notification?deeplink=sale", tap.dataString)
  }

  @Test
  fun showResolvesFalseWithoutPermissionAndDefaultsABlankTitleAndBody() {
    // Permission is not yet granted here, so this call resolves false and posts nothing.
    assertEquals(false, call { module.show("Sale", "Shoes", null, it) })
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    // A blank title and a null body fall back to the defaults asserted below.
    call { module.show(" ", null, null, it) }
    val extras = shadowOf(manager).allNotifications.single().extras
    assertEquals(listOf("Gallanix", "Tap to open"), listOf(EXTRA_TITLE, EXTRA_TEXT).map(extras::getString))
  }

  @Test
  fun consumeInitialDeeplinkReadsTheExtraOnceAndFallsBackToTheUri() {
    val uri = Uri.parse("gallanix://notification?deeplink=cart")
    open(Intent(null, uri).putExtra("deeplink", "sale"))
    assertEquals("sale", call(module::consumeInitialDeeplink))
    // The extra is cleared after the first read, so the second call gets null.
    assertEquals(null, call(module::consumeInitialDeeplink))
    // With no extra, the deeplink query parameter of the intent's data URI is used instead.
    open(Intent(null, uri))
    assertEquals("cart", call(module::consumeInitialDeeplink))
  }

  @Test
  fun ensureChannelCreatesTheChannelNamedInStringsXml() {
    GrestNotificationModule.ensureChannel(app)
    assertEquals("Gallanix notifications", manager.getNotificationChannel(GrestNotificationModule.CHANNEL_ID).name)
  }
}
