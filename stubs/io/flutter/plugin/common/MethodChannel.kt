// Stand-in for Flutter's method channels: send hands a message, {"method", "args"}, to the handler set
// on the channel, through its codec, and is false when none is set.
package io.flutter.plugin.common

import org.json.JSONObject

class BinaryMessenger {
    val handlers = HashMap<String, (String, MethodChannel.Result) -> Unit>()

    fun send(channel: String, message: String, result: MethodChannel.Result) = handlers[channel]?.invoke(message, result) != null
}

class JSONMethodCodec {
    fun decodeMethodCall(message: String) = JSONObject(message).let { MethodCall(it.getString("method"), it.opt("args")) }

    companion object {
        val INSTANCE = JSONMethodCodec()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> argument(key: String): T? = (arguments as JSONObject?)?.opt(key)?.takeIf { it != JSONObject.NULL } as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String, private val codec: JSONMethodCodec) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) {
            messenger.handlers.remove(name)
        } else {
            // Handler exceptions reach send's caller here; Flutter's channel catches them and
            // replies with an error.
            messenger.handlers[name] = { message, result -> handler.onMethodCall(codec.decodeMethodCall(message), result) }
        }
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }
}
