// Stand-in for the feedback SDK: keeps the settings and builds its screen's Intent. feedbackNoticeFlag
// and submitMessage stand for its server and the user.
package com.baidu.ufosdk

import android.content.Context
import android.content.Intent

interface IFeedbackMethodCallback {
    fun onMessageSubmit(message: String)

    fun onDestory()
}

class FeedbackConfigurations(val settings: Map<String, String>) {
    class Builder(val settings: HashMap<String, String> = HashMap()) {
        fun setBaiduCuid(cuid: String) = apply { settings["cuid"] = cuid }

        fun setAccount(userName: String, uid: String) = apply { settings += mapOf("userName" to userName, "uid" to uid) }

        fun setFeedbackChannel(channel: String) = apply { settings["channel"] = channel }

        fun setAppIdentifier(pkgname: String, version: String) = apply { settings += mapOf("pkgname" to pkgname, "version" to version) }

        fun build() = FeedbackConfigurations(settings)
    }
}

class FeedbackManager private constructor() {
    private val current = FeedbackConfigurations.Builder()
    private var callback: IFeedbackMethodCallback? = null
    var feedbackNoticeFlag = false

    fun setAccount(userName: String, uid: String) = current.setAccount(userName, uid)

    fun setBaiduCuid(cuid: String) = current.setBaiduCuid(cuid)

    fun setFeedbackChannel(channel: String) = current.setFeedbackChannel(channel)

    fun initFeedbackSDK(configurations: FeedbackConfigurations) = current.settings.putAll(configurations.settings)

    fun getFeedbackIntentWithCategory(category: Int, url: String? = null): Intent {
        val intent = Intent("com.baidu.ufosdk.FEEDBACK").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("category", category)
        current.settings.forEach { (key, value) -> intent.putExtra(key, value) }
        return if (url == null) intent else intent.putExtra("url", url)
    }

    fun setFeedbackCallback(callback: IFeedbackMethodCallback) {
        this.callback = callback
    }

    fun submitMessage(text: String) = callback?.onMessageSubmit(text)

    companion object {
        private val instance = FeedbackManager()

        fun getInstance(context: Context?) = instance
    }
}
