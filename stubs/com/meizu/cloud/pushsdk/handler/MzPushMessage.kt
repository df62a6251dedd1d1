// Stand-in for the Meizu Push SDK's MzPushMessage: the clicked notification's custom content and content.
package com.meizu.cloud.pushsdk.handler

class MzPushMessage(val selfDefineContentString: String? = null, val content: String? = null)
