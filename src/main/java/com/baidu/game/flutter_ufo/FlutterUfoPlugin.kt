/*
 * Bridges a Flutter method channel named flutter_ufo, encoded with the JSON codec, to the feedback
 * SDK's singleton FeedbackManager on Android. Attaching to the engine registers this object as the
 * call handler and stores the application context, which every later call passes to
 * FeedbackManager.getInstance and uses to start activities. Calls that set the account, device id
 * or channel forward their arguments, initFeedbackSdk builds a configuration from a JSON string,
 * and the open calls start an intent supplied by the SDK. Most branches reply with the string
 * success as soon as the SDK call returns.
 */
package com.baidu.game.flutter_ufo

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baidu.ufosdk.FeedbackConfigurations
import com.baidu.ufosdk.FeedbackManager
import com.baidu.ufosdk.IFeedbackMethodCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.Executors
import org.json.JSONObject

class FlutterUfoPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var jsonChannel: MethodChannel
    /**
     * Holds the application context, not an activity context; it stays null until
     * onAttachedToEngine runs.
     */
    private var context: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        jsonChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_ufo", JSONMethodCodec.INSTANCE)
        jsonChannel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Each branch reads its arguments by key from the decoded map, and the elvis returns leave the
     * method before the SDK is touched when a key is absent or null.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "setAccount") {
            val userName = call.argument<String?>("userName") ?: return
            val uid = call.argument<String?>("uid") ?: return
            FeedbackManager.getInstance(context).setAccount(userName, uid)
            result.success("success")
        } else if (call.method == "setBaiduCuid") {
            val cuid = call.argument<String?>("cuid") ?: return
            FeedbackManager.getInstance(context).setBaiduCuid(cuid)
            result.success("success")
        } else if (call.method == "setFeedbackChannel") {
            val channel = call.argument<String?>("channel") ?: return
            FeedbackManager.getInstance(context).setFeedbackChannel(channel)
            result.success("success")
        } else if (call.method == "initFeedbackSdk") {
            val configurationsJson = call.argument<String?>("configurations") ?: return
            // The configurations string must parse as a JSON object holding all six keys cuid,
            // userName, uid, channel, pkgname and version as strings: JSONObject.get throws for a
            // missing key and the cast throws for a non-string value, while an empty string just
            // skips that setter.
            val json = JSONObject(configurationsJson)
            var builder = FeedbackConfigurations.Builder()
            val cuid = json.get("cuid") as String
            if (cuid.isNotEmpty()) {
                builder = builder.setBaiduCuid(cuid)
            }

            val userName = json.get("userName") as String
            val uid = json.get("uid") as String
            // Account and app identifier are set only when both halves are non-empty; for example,
            // userName "a" with uid "" leaves the account unset.
            if (userName.isNotEmpty() && uid.isNotEmpty()) {
                builder = builder.setAccount(userName, uid)
            }

            val channel = json.get("channel") as String
            if (channel.isNotEmpty()) {
                builder = builder.setFeedbackChannel(channel)
            }

            val pkgname = json.get("pkgname") as String
            val version = json.get("version") as String
            if (pkgname.isNotEmpty() && version.isNotEmpty()) {
                builder = builder.setAppIdentifier(pkgname, version)
            }

            // The configuration carries only the fields that passed the non-empty checks above.
            FeedbackManager.getInstance(context).initFeedbackSDK(builder.build())
            result.success("success")

        } else if (call.method == "openFeedbackHome") {
            val url = call.argument<String?>("url") ?: return
            // The integer given to getFeedbackIntentWithCategory picks the SDK screen; only this
            // branch also passes the url argument.
            context?.startActivity(FeedbackManager.getInstance(context).getFeedbackIntentWithCategory(0, url))
            result.success("success")
        } else if (call.method == "openFeedbackHistory") {
            context?.startActivity(FeedbackManager.getInstance(context).getFeedbackIntentWithCategory(3))
            result.success("success")
        } else if (call.method == "openFeedbackIM") {
            context?.startActivity(FeedbackManager.getInstance(context).getFeedbackIntentWithCategory(1))
            result.success("success")
        } else if (call.method == "openFeedbackSubmit") {
            context?.startActivity(FeedbackManager.getInstance(context).getFeedbackIntentWithCategory(2))
            result.success("success")
        } else if (call.method == "openFeedbackImageEditor") {
            context?.startActivity(FeedbackManager.getInstance(context).getFeedbackIntentWithCategory(6))
            result.success("success")
        } else if (call.method == "openFeedbackReport") {
            // Passes category 2, the same value as openFeedbackSubmit, so both method names start
            // the same intent.
            context?.startActivity(FeedbackManager.getInstance(context).getFeedbackIntentWithCategory(2))
            result.success("success")
        } else if (call.method == "requestHasNewFeedback") {
            // Query the flag off the main thread, then reply on the main thread
            val service = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())
            service.execute {
                val feedbackNoticeFlag = FeedbackManager.getInstance(context).feedbackNoticeFlag
                // Flutter expects Result to be answered on the platform thread, so the reply is
                // posted through the main-looper handler rather than sent from the worker.
                handler.post {
                    result.success(feedbackNoticeFlag)
                }
            }
            // shutdown lets the already submitted task finish and then ends the thread; each call
            // to this branch creates its own executor.
            service.shutdown()
        } else if (call.method == "setPostFeedbackCallback") {
            // A Result may be answered only once, so only the first onMessageSubmit on this callback
            // replies. Until a message is submitted, the call stays pending.
            FeedbackManager.getInstance(context).setFeedbackCallback(object : IFeedbackMethodCallback {
                private var pending: Result? = result

                override fun onMessageSubmit(message: String) {
                    // Once pending has been cleared, the ?. turns later submissions into no-ops.
                    pending?.success(message)
                    pending = null
                }

                override fun onDestory() {
                }

            })
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops this object from receiving calls on the channel; context
        // stays set.
        jsonChannel.setMethodCallHandler(null)
    }
}
