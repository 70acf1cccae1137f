/*
 * Carries one notification channel's settings from JavaScript into createChannels, where high
 * outranks quiet.
 */
package com.veldarel.notify

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class Channel : Record {
  @Field
  var id: String = ""

  @Field
  var name: String = ""

  @Field
  var description: String = ""

  @Field
  var high: Boolean = false

  @Field
  var quiet: Boolean = false
}
