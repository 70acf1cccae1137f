// Stand-in for the Expo runtime (expo-modules-core): what the host hands a module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/**
 * A no-op default lambda drops every event, whereas Expo delivers events to JavaScript listeners.
 */
class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity? = null,
  // Receives what a module sends with sendEvent.
  val events: (String, Map<String, Any?>) -> Unit = { _, _ -> }
)
