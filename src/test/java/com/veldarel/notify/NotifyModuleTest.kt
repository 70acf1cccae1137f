/*
 * Checks each function that the notification module exposes under Robolectric against the state of
 * the shadow NotificationManager. Each test builds a fresh definition through startNotify and
 * calls functions by name with plain maps and lists, as JavaScript would. It then compares active
 * notifications, channels or received events. The helpers tags and active reduce that state to
 * sets, so the order of posting doesn't matter, and icon writes the meta-data that decides the
 * small icon.
 */
package com.veldarel.notify

import android.R.drawable.star_on
import android.R.drawable.sym_def_app_icon
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.NotificationManager.IMPORTANCE_LOW
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val LINK = "veldarel.link"

@RunWith(RobolectricTestRunner::class)
class NotifyModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  private val launcher = ComponentName(app, Activity::class.java)

  private fun ModuleDefinitionData.show(vararg fields: Pair<String, Any?>) =
    call("show", mapOf("title" to "Title", "channel" to "chat", "link" to "app://a") + fields)

  private fun tags() = manager.activeNotifications.map { it.tag }.toSet()

  /**
   * Each notification becomes (tag, id, link in its intent, text, small-icon resource), so several
   * fields are compared in one assertion.
   */
  private fun active() = manager.activeNotifications.map {
    val notification = it.notification
    listOf(it.tag, it.id, shadowOf(notification.contentIntent).savedIntent.getStringExtra(LINK),
      notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(), notification.smallIcon.resId)
  }.toSet()

  /**
   * Replaces the whole meta-data bundle with just this key.
   */
  private fun icon(id: Int) {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
      .metaData = Bundle().apply { putInt("com.google.firebase.messaging.default_notification_icon", id) }
  }

  @Test
  fun load() {
    // The definition must be named Notify, declare only the "opened" event and register exactly
    // five functions.
    val definition = startNotify()
    assertEquals(
      listOf("Notify", listOf("opened"), setOf("createChannels", "clearGroup", "setViewing", "show", "takeLink")),
      listOf(definition.name, definition.events, definition.functions.keys)
    )
  }

  // High wins over quiet; "default" and "notice" are deleted.
  @Test
  fun createChannels() {
    // These two are created first to show that createChannels deletes them, since only the four
    // new ids remain afterwards.
    listOf("default", "notice").forEach { manager.createNotificationChannel(NotificationChannel(it, it, IMPORTANCE_DEFAULT)) }
    startNotify().call("createChannels", listOf(
      mapOf("id" to "chat", "name" to "Chat", "description" to "Messages", "high" to true),
      mapOf("id" to "quiet", "quiet" to true),
      mapOf("id" to "both", "high" to true, "quiet" to true),
      mapOf("id" to "plain")
    ))
    val chat = manager.getNotificationChannel("chat")
    assertEquals(listOf("Chat", "Messages"), listOf(chat.name, chat.description))
    assertEquals(
      setOf("chat" to IMPORTANCE_HIGH, "quiet" to IMPORTANCE_LOW, "both" to IMPORTANCE_HIGH, "plain" to IMPORTANCE_DEFAULT),
      manager.notificationChannels.map { it.id to it.importance }.toSet()
    )
  }

  @Test
  fun clearGroup() {
    // Tag "a" is posted under two ids, and clearGroup must remove both.
    listOf("a" to 1, "a" to 2, "b" to 1).forEach { (tag, id) -> manager.notify(tag, id, Notification()) }
    startNotify().call("clearGroup", "a")
    assertEquals(setOf("b"), tags())
  }

  @Test
  fun setViewing() {
    val definition = startNotify()
    definition.call("setViewing", "a")
    // A null tag is never suppressed, so while "a" is viewed only the notifications tagged "b" and
    // null post.
    listOf("a", "b", null).forEach { definition.show("tag" to it) }
    val whileViewing = tags()
    // Null clears the viewed tag, so "a" posts again.
    definition.call("setViewing", null)
    definition.show("tag" to "a")
    assertEquals(listOf(setOf("b", null), setOf("b", null, "a")), listOf(whileViewing, tags()))
  }

  // Zero meta-data means unset: the app icon is used.
  @Test
  fun show() {
    // With the icon meta-data at zero, the app icon is used.
    icon(0)
    startNotify().show("tag" to "a", "body" to "Hello")
    val notification = manager.activeNotifications.single().notification
    // The id is the tag's hashCode, so "a" gives 97.
    assertEquals(setOf(listOf("a", "a".hashCode(), "app://a", "Hello", sym_def_app_icon)), active())
    assertEquals(listOf("chat", "Title", launcher), listOf(notification.channelId,
      "${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}",
      shadowOf(notification.contentIntent).savedIntent.component))
  }

  // The same tag replaces; the link keys an untagged one; no body, no text; nonzero meta-data is
  // the icon; no launch intent, nothing posted.
  @Test
  fun showRules() {
    icon(star_on)
    val definition = startNotify()
    definition.show("tag" to "a", "link" to "app://1", "body" to "Hi")
    // The same tag and id replace the first notification, and with no body the text becomes null.
    definition.show("tag" to "a", "link" to "app://2")
    definition.show("link" to "app://3")
    shadowOf(app.packageManager).removeActivity(launcher)
    definition.show("link" to "app://4")
    assertEquals(
      setOf(listOf("a", "a".hashCode(), "app://2", null, star_on), listOf(null, "app://3".hashCode(), "app://3", null, star_on)),
      active()
    )
  }

  @Test
  fun takeLink() {
    val opened = Intent().putExtra(LINK, "app://a")
    // The first takeLink gives the link and the second gives null; a definition with no activity
    // also gives null.
    val definition = startNotify(Robolectric.buildActivity(Activity::class.java, opened).setup().get())
    assertEquals(
      listOf("app://a", null, null),
      listOf(definition.call("takeLink"), definition.call("takeLink"), startNotify().call("takeLink"))
    )
  }

  // A new intent without the link sends nothing.
  @Test
  fun opened() {
    val events = mutableListOf<Any>()
    val intent = Intent().putExtra(LINK, "app://a")
    val definition = startNotify { event, body -> events += event to body }
    // An intent without the link must send no event.
    definition.newIntent(Intent())
    definition.newIntent(intent)
    assertEquals(listOf("opened" to mapOf("link" to "app://a")), events)
    // The link extra is removed from the intent once it has been reported.
    assertEquals(null, intent.getStringExtra(LINK))
  }
}
