// The start: plays the Flutter engine and the Dart side for FlutterUfoPlugin.
package com.baidu.game.flutter_ufo

import android.os.Looper
import com.baidu.ufosdk.FeedbackManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterUfoExample {
    /**
     * Robolectric's application, passed both to the binding and to FeedbackManager.getInstance, so
     * the plugin and the lines sent from play reach the same manager.
     */
    private val application = RuntimeEnvironment.getApplication()
    private val binding = FlutterPlugin.FlutterPluginBinding(application, BinaryMessenger())
    /**
     * The plugin is attached as the example is built, so its handler, if it sets one on this
     * messenger, is in place before the first play.
     */
    private val plugin = FlutterUfoPlugin().apply { onAttachedToEngine(binding) }
    private val out = mutableListOf<String>()
    /**
     * Replies are recorded as text, such as "success: true" for a Boolean true.
     */
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { out += "success: $result" }

        override fun notImplemented() { out += "not implemented" }
    }

    /**
     * Calls are read one per line from the file named by the system property "calls" (by default
     * example/calls.jsonl). Each call is printed after "> ", with its output lines indented by two
     * spaces.
     */
    @Test
    fun run() = File(System.getProperty("calls", "example/calls.jsonl")).forEachLine { println((listOf("> $it") + play(it)).joinToString("\n  ")) }

    /** Plays a call, {"submit": text}, {"noticeFlag": flag} or {"detach": true}. */
    fun play(text: String): List<String> {
        // Clearing here drops any reply that arrived after an earlier play timed out.
        out.clear()
        val line = JSONObject(text)
        val manager = FeedbackManager.getInstance(application)
        // A line with more than one key takes the first match in this order. Only lines with none
        // of the three keys are sent to the channel.
        when {
            // This gives no output unless a callback was set.
            line.has("submit") -> manager.submitMessage(line.getString("submit"))
            line.has("noticeFlag") -> manager.feedbackNoticeFlag = line.getBoolean("noticeFlag")
            line.has("detach") -> plugin.onDetachedFromEngine(binding)
            else -> try {
                // send is false only when no handler is registered for "flutter_ufo". An exception
                // from decoding or handling surfaces here, synchronously.
                if (binding.binaryMessenger.send("flutter_ufo", text, result)) awaitReply() else out += "no handler"
            } catch (e: Exception) {
                out += "exception: $e"
            }
        }
        // This drains every activity started during this call. Keys are sorted for a stable order,
        // so "category" comes before "channel".
        while (true) {
            val extras = shadowOf(application).nextStartedActivity?.extras ?: break
            out += "screen: " + extras.keySet().sorted().joinToString { "$it=${extras.get(it)}" }
        }
        return out.toList()
    }

    // A reply may come later, through the main looper from another thread.
    private fun awaitReply() {
        val end = System.currentTimeMillis() + 1000
        // Any recorded line, whether a reply or "not implemented", ends the wait.
        while (out.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (out.isEmpty()) out += "no reply"
    }
}
