// Stand-in for the Expo runtime (expo-modules-core): the base of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /**
   * Calling this before appContext is set throws UninitializedPropertyAccessException, and the
   * event reaches only the lambda, not JavaScript as in Expo.
   */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.events(name, body)
}
