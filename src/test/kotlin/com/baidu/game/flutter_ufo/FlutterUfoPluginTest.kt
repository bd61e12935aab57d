/*
 * Checks FlutterUfoPlugin by sending it method calls as JSON through a FlutterUfoExample and
 * comparing the joined lines that come back. The replies read as "success: X", "not implemented",
 * "no handler", "no reply" or "exception: ...", followed by one "screen:" line per started
 * activity with its extras sorted by key. Each test gets its own example, messenger and attached
 * plugin.
 */
package com.baidu.game.flutter_ufo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The SDK is one per process: each test sets what it checks.
@RunWith(RobolectricTestRunner::class)
class FlutterUfoPluginTest {
    private val engine = FlutterUfoExample()

    /**
     * Each pair becomes a string argument. With no pairs, args is an empty object. Output lines
     * are joined with newlines so that a reply and its screen line compare as one string.
     */
    private fun call(method: String, vararg args: Pair<String, String>) =
        engine.play(JSONObject(mapOf("method" to method, "args" to JSONObject(args.toMap()))).toString()).joinToString("\n")

    @Test
    fun unknownMethodIsNotImplementedAndDetachLeavesNoHandler() {
        assertEquals("not implemented", call("close"))
        // After detaching, send finds no handler for the channel.
        engine.play("""{"detach": true}""")
        assertEquals("no handler", call("close"))
    }

    @Test
    fun identityReachesTheScreenAndMissingArgumentsGetNoReply() {
        // The plugin replies with the string "success", which prints as "success: success".
        assertEquals("success: success", call("setAccount", "userName" to "a", "uid" to "1"))
        assertEquals("success: success", call("setBaiduCuid", "cuid" to "c"))
        assertEquals("success: success", call("setFeedbackChannel", "channel" to "h"))
        // A missing argument is expected to leave the call unanswered, so awaitReply waits its
        // full second. userName stays "a".
        assertEquals("no reply", call("setAccount", "userName" to "b"))
        assertEquals("no reply", call("setBaiduCuid"))
        assertEquals("no reply", call("setFeedbackChannel"))
        assertTrue(call("openFeedbackIM").contains(Regex("channel=h, cuid=c, .*uid=1, userName=a")))
    }

    @Test
    fun initFeedbackSdkSetsCompleteNonEmptyValuesAndThrowsOnMalformedText() {
        call("setAccount", "userName" to "a", "uid" to "1")
        call("setBaiduCuid", "cuid" to "c")
        // Empty cuid and uid are expected to keep "c" and "1". userName "b" is also dropped
        // because its uid is empty, while channel, pkgname and version are replaced.
        val empty = """{"cuid": "", "userName": "b", "uid": "", "channel": "h2", "pkgname": "p", "version": "2"}"""
        assertEquals("success: success", call("initFeedbackSdk", "configurations" to empty))
        assertTrue(call("openFeedbackIM").endsWith("channel=h2, cuid=c, pkgname=p, uid=1, userName=a, version=2"))
        // The first string is not JSON. The second lacks the other keys. Both should throw a
        // JSONException, which play catches.
        for (malformed in listOf("{cuid", """{"cuid": "c"}""")) {
            assertTrue(call("initFeedbackSdk", "configurations" to malformed).startsWith("exception: org.json.JSONException"))
        }
    }

    @Test
    fun eachOpenMethodStartsItsScreen() {
        // Submit and Report share category 2. The success reply comes before the screen line.
        for ((name, category) in listOf("IM" to 1, "Submit" to 2, "History" to 3, "ImageEditor" to 6, "Report" to 2)) {
            assertTrue(call("openFeedback$name").startsWith("success: success\nscreen: category=$category, "))
        }
        // The home screen gets category 0 and, among its extras, a url key that sorts last.
        assertTrue(call("openFeedbackHome", "url" to "u").contains(Regex("success\nscreen: category=0, .*url=u")))
    }

    @Test
    fun requestHasNewFeedbackRepliesWithTheFlag() {
        engine.play("""{"noticeFlag": true}""")
        assertEquals("success: true", call("requestHasNewFeedback"))
    }

    @Test
    fun postFeedbackCallbackRepliesOnceWithTheSubmittedMessage() {
        // Setting the callback gives no immediate reply.
        assertEquals("no reply", call("setPostFeedbackCallback"))
        // Across two submits only one line appears, so only the first message is answered.
        assertEquals(listOf("success: hi"), engine.play("""{"submit": "hi"}""") + engine.play("""{"submit": "hi"}"""))
    }
}
