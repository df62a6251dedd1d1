// Stand-in for the Meizu Push SDK's status messages: the register status carries the pushId; the rest carry nothing here.
package com.meizu.cloud.pushsdk.platform.message

class RegisterStatus(val pushId: String?)

class UnRegisterStatus

class PushSwitchStatus

class SubTagsStatus

class SubAliasStatus
