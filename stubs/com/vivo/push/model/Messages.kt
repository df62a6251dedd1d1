// Stand-in for the vivo Push SDK's message models: a pass-through message and a clicked notification.
package com.vivo.push.model

class UnvarnishedMessage(val message: String? = null, val params: Map<String, String>? = null)

class UPSNotificationMessage(
  val params: Map<String, String>? = null,
  val skipContent: String? = null,
  val customValue: String? = null,
  val msgId: Long = 0L,
)
