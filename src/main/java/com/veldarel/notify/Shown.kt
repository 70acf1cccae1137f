/*
 * A record whose properties match the keys that show is called with; absent keys keep these
 * defaults.
 */
package com.veldarel.notify

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class Shown : Record {
  @Field
  var title: String = ""

  @Field
  var body: String? = null

  @Field
  var channel: String = ""

  @Field
  var link: String = ""

  @Field
  var tag: String? = null
}
