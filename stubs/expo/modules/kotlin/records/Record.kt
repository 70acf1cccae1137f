// Stand-in for the Expo runtime (expo-modules-core): records that the host fills from plain objects.
package expo.modules.kotlin.records

interface Record

/**
 * Unlike Expo's Field, this takes no key to rename the property.
 */
@Target(AnnotationTarget.FIELD)
annotation class Field
