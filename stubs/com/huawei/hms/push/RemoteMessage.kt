// Stand-in for Huawei HMS Push's RemoteMessage: the data JSON text and the optional notification part.
package com.huawei.hms.push

class RemoteMessage(val data: String?, val notification: Notification? = null) {
  class Notification(val title: String?, val body: String?)
}
