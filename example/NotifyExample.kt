// Starts the module as the host would, calls its functions by name and prints what Android gives
// back. Run: mvn -q test -Dtest=NotifyExample
package com.veldarel.notify

import android.app.Activity
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host's part: the app gets a launch activity and an icon, as its manifest would give them,
// and the module that the registration names is created with an app context.
fun startNotify(
  activity: Activity? = null,
  events: (String, Map<String, Any?>) -> Unit = { _, _ -> }
): ModuleDefinitionData {
  // The shadow package manager must list an activity with a MAIN/LAUNCHER filter, because the test
  // file expects each notification's intent to name this launcher and expects nothing to be posted
  // once it is removed.
  val app = RuntimeEnvironment.getApplication()
  val packages = shadowOf(app.packageManager)
  val launcher = ComponentName(app, Activity::class.java)
  packages.addActivityIfNotPresent(launcher)
  packages.addIntentFilterForActivity(
    launcher,
    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
  )
  // This is the app icon that show falls back to when the icon meta-data is absent or zero, as the
  // test show expects with sym_def_app_icon.
  packages.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.icon =
    android.R.drawable.sym_def_app_icon
  // This reads the first class that the module config registers for Android, just as the host
  // does; the path is relative to the working directory, so the run must start from the project
  // root.
  val name = JSONObject(File("expo-module.config.json").readText())
    .getJSONObject("android").getJSONArray("modules").getString(0)
  // The registered class needs a public no-argument constructor.
  val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
  // Set before definition() so that anything reaching the lateinit appContext finds it; sendEvent
  // calls arrive at the events lambda given here.
  module.appContext = AppContext(app, activity, events)
  return module.definition()
}

@RunWith(RobolectricTestRunner::class)
class NotifyExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val manager = app.getSystemService(NotificationManager::class.java)!!
    // The activity is opened with this link extra, so the first takeLink below returns it.
    val opened = Intent().putExtra("veldarel.link", "app://chat/ana")
    val activity = Robolectric.buildActivity(Activity::class.java, opened).setup().get()
    val notify = startNotify(activity) { event, body -> println("event $event $body") }
    // Prints each active notification with the link that its PendingIntent carries, read back
    // through the Robolectric shadow.
    fun active() = manager.activeNotifications.forEach {
      val extras = it.notification.extras
      val link = shadowOf(it.notification.contentIntent).savedIntent.getStringExtra("veldarel.link")
      println("notification ${it.tag} ${it.id} ${it.notification.channelId}: " +
        "${extras.getCharSequence(EXTRA_TITLE)} / ${extras.getCharSequence(EXTRA_TEXT)} -> $link")
    }

    // The test createChannels shows that high gives high importance and quiet gives low
    // importance.
    notify.call("createChannels", listOf(
      mapOf("id" to "chat", "name" to "Chats", "high" to true),
      mapOf("id" to "news", "name" to "News", "quiet" to true)
    ))
    manager.notificationChannels.forEach { println("channel ${it.id}: importance ${it.importance}") }
    // While "ana" is viewed, its show is not posted but ben's is, as the test setViewing expects.
    notify.call("setViewing", "ana")
    for (chat in listOf("ana", "ben")) {
      notify.call("show", mapOf("title" to chat, "body" to "Hi", "channel" to "chat",
        "link" to "app://chat/$chat", "tag" to chat))
    }
    // This one has no tag, so its id is the link's hashCode.
    notify.call("show", mapOf("title" to "News", "channel" to "news", "link" to "app://news"))
    active()
    println("clearGroup ben")
    // Removes every notification tagged "ben", whatever its id, and leaves the untagged news.
    notify.call("clearGroup", "ben")
    active()
    // Prints the opening link first and null the second time.
    println("takeLink: ${notify.call("takeLink")}, then ${notify.call("takeLink")}")
    // Sends an "opened" event with the link, which the lambda prints, and removes the extra from
    // this intent.
    notify.newIntent(Intent().putExtra("veldarel.link", "app://chat/ben"))
  }
}
