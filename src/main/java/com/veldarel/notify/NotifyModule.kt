/*
 * Posts Android notifications for JavaScript and sends taps back to it as links. createChannels
 * registers the channels that show posts to by id on Android 8 and later. Each notification opens
 * the app's launch activity with its link stored in the LINK extra. takeLink reads that link from
 * the current activity's intent, and OnNewIntent emits it as an "opened" event when the activity
 * gets a new intent. Both remove the extra, so the same intent does not yield the link twice.
 */
package com.veldarel.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val LINK = "veldarel.link"

class NotifyModule : Module() {
  private val context
    get() = appContext.reactContext!!

  private val manager: NotificationManager
    get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * Uses the Firebase default notification icon from the manifest meta-data, treating 0 as unset,
   * and otherwise falls back to the app's own icon.
   */
  @Suppress("DEPRECATION")
  private fun smallIcon(): Int {
    val info = context.packageManager.getApplicationInfo(
      context.packageName,
      PackageManager.GET_META_DATA
    )
    val metaData = info.metaData?.getInt(
      "com.google.firebase.messaging.default_notification_icon",
      0
    )?.takeIf { it != 0 }

    if (metaData != null) {
      return metaData
    }

    return info.icon
  }

  /**
   * Tag of the conversation now on screen; show skips notifications whose tag equals it, and an
   * untagged notification is always shown.
   */
  private var viewing: String? = null

  override fun definition() = ModuleDefinition {
    Name("Notify")

    Events("opened")

    Function("createChannels") { channels: List<Channel> ->
      channels.forEach { channel ->
        val importance = when {
          channel.high -> NotificationManager.IMPORTANCE_HIGH
          channel.quiet -> NotificationManager.IMPORTANCE_LOW
          else -> NotificationManager.IMPORTANCE_DEFAULT
        }
        val instance = NotificationChannel(
          channel.id,
          channel.name,
          importance
        ).apply {
          description = channel.description
        }
        manager.createNotificationChannel(instance)
      }

      // Remove the "default" and "notice" channels
      manager.deleteNotificationChannel("default")
      manager.deleteNotificationChannel("notice")
    }

    Function("clearGroup") { group: String ->
      for (active in manager.activeNotifications) {
        // Only tagged notifications can match; cancel takes the same tag and id pair that show
        // posts with.
        if (active.tag == group) {
          manager.cancel(active.tag, active.id)
        }
      }
    }

    Function("setViewing") { chat: String? ->
      viewing = chat
    }

    Function("show") { data: Shown ->
      if (data.tag == null || data.tag != viewing) {
        val target = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (target != null) {
          target.putExtra(LINK, data.link)
          // The link's hash as request code keeps pending intents for different links apart, and
          // FLAG_UPDATE_CURRENT refreshes the extra when a link repeats.
          val pending = PendingIntent.getActivity(
            context,
            data.link.hashCode(),
            target,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
          )
          // Channel ids exist only from Android 8, so older versions use the constructor without
          // one.
          val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(
              context,
              data.channel
            ) else Notification.Builder(context)

          builder.setSmallIcon(smallIcon())
            .setContentTitle(data.title)
            .setAutoCancel(true)
            .setContentIntent(pending)

          data.body?.let { builder.setContentText(it) }

          // Chat notifications hide their content on a secure lock screen.
          if (data.channel == "chat" || data.channel == "chat_quiet") {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE)
          }

          // The id is the tag's hash when tagged and the link's hash otherwise, so a repeat tag,
          // or an untagged repeat link, replaces the earlier notification.
          manager.notify(
            data.tag,
            (data.tag ?: data.link).hashCode(),
            builder.build()
          )
        }
      }
    }

    // Returns null when there is no activity, no intent or no link; removing the extra makes a
    // second call return null.
    Function<Any?>("takeLink") {
      val activity = appContext.currentActivity
      if (activity != null) {
        val intent = activity.intent
        if (intent != null) {
          val link = intent.getStringExtra(LINK)
          intent.removeExtra(LINK)
          return@Function link
        }
      }
      null
    }

    OnNewIntent {
      val link = it.getStringExtra(LINK)
      if (link != null) {
        it.removeExtra(LINK)
        sendEvent("opened", mapOf("link" to link))
      }
    }
  }
}
