// Stand-in for OPPO HeyTap MSP's DataMessage: the text fields of a data message.
package com.heytap.msp.push.mode

class DataMessage(
  val title: String? = null,
  val description: String? = null,
  val content: String? = null,
  val dataExtra: String? = null,
)
