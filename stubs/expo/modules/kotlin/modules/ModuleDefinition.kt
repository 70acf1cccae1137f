// Stand-in for the Expo runtime (expo-modules-core): a module's definition, which the host calls
// by name.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var newIntent: (Intent) -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // Expo checks the argument count and reports an error, but this reads args[0] directly, so a
  // call without arguments throws IndexOutOfBoundsException and extra arguments are ignored.
  inline fun <reified P0, R> Function(name: String, noinline body: (P0) -> R) {
    val type = typeOf<P0>()
    functions[name] = { args -> body(convert(args[0], type) as P0) }
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    newIntent = body
  }

  // The host's call of a function by name, with the plain values that JavaScript passed.
  fun call(function: String, vararg args: Any?) = functions.getValue(function)(args.toList())
}

// Turns a plain value into the declared type: a map into a record, a list item by item.
@PublishedApi
internal fun convert(value: Any?, type: KType): Any? {
  val kind = (type.classifier as KClass<*>).java
  return when {
    value is List<*> -> value.map { convert(it, type.arguments[0].type!!) }
    // Fields are matched by property name, and absent keys keep their defaults.
    value is Map<*, *> && Record::class.java.isAssignableFrom(kind) ->
      kind.getDeclaredConstructor().newInstance().also { record ->
        kind.declaredFields
          .filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }
          .forEach {
            it.isAccessible = true
            // The raw value is stored without conversion to the field's declared type, unlike
            // Expo, which converts each field by its type.
            it.set(record, value[it.name])
          }
      }
    else -> value
  }
}
