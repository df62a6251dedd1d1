// Stand-in for the Honor Push SDK's HonorPushDataMsg: the data JSON text and the message type.
package com.hihonor.push.sdk

class HonorPushDataMsg(val data: String?, val type: Int = 0)
