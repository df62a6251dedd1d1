// Stand-in for Xiaomi MiPush's message classes: a push message and a command result.
package com.xiaomi.mipush.sdk

class MiPushMessage(
  val title: String? = null,
  val description: String? = null,
  val content: String? = null,
  val extra: Map<String, String>? = null,
  val messageId: String? = null,
)

class MiPushCommandMessage(val command: String?, val resultCode: Long, val commandArguments: List<String>?)
