/*
 * Runs the app under Robolectric and drives it through its UI. The constructor builds and sets up
 * MainActivity, and every action (click, type, press, hold) ends with idle. idle advances the main
 * looper by one frame and measures each window's Compose root. Screen reads collect semantics
 * trees from every shown window, found through WindowManagerGlobal, with a dialog's nodes first.
 * waitUntil polls those reads until a condition holds, or else fails the test showing the current
 * texts and focus. The companion gives each server its own temp copy of stubs/data, and close
 * tears down the content and drains the looper before it closes the server.
 */
package com.evnomex.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Runs the app as MainActivity starts it, against the stand-in server on 127.0.0.1, and drives it
 * as a person would: reads the text on the screen, clicks, types and presses remote keys.
 */
class AppDriver(val server: StandInServer) : AutoCloseable {
    /**
     * A getter, so it reads the current application on every access.
     */
    val app: EvnomexApplication get() = RuntimeEnvironment.getApplication() as EvnomexApplication
    val graph get() = app.graph
    /**
     * Built once per driver; setup takes the activity through create, start and resume.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun idle() {
        // Advances main-looper time by 16 ms, about one 60 Hz frame, running whatever is due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Nothing draws here, and Compose measures a changed tree (and composes lazy items) when drawing.
        windows().forEach { root(it)?.measureAndLayoutForTest() }
    }

    /**
     * A depth-first search that returns the first ViewRootForTest, the Compose view that owns a
     * semantics tree; a window with none yields null.
     */
    private fun root(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    /** The windows on screen, the activity's and those of open dialogs, last opened last. */
    private fun windows(): List<View> {
        // Reflection reads the private mViews list from the WindowManagerGlobal singleton, and the
        // isShown filter drops hidden windows.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().filter { it.isShown }
    }

    /** The semantics nodes of every window, an open dialog's first. */
    fun nodes(): List<SemanticsNode> = windows().reversed().flatMap { window ->
        root(window)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()
    }

    /** The texts of the node that holds the key focus. */
    fun focused(): List<String> = nodes().filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
        .flatMap { node -> node.texts() + node.children.flatMap { it.texts() } }

    /**
     * Gathers plain text, editable text and content descriptions, so icon-only buttons can be
     * found by their description.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Every text of every node, the dialog's first; used in failure messages.
     */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * Substring match: has("admin") is also true when the screen shows "admin1234".
     */
    fun has(text: String): Boolean = texts().any { text in it }

    /** Idles the app (and lets its network calls finish) until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // A wall-clock deadline. Each pass idles one frame, checks, then sleeps 15 ms in real time
        // so that network calls on other threads can advance.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(15)
        }
        // The failure shows what was on screen and where focus was at the deadline.
        fail("$what did not happen; the screen shows ${texts()}, focus on ${focused()}")
    }

    fun waitFor(text: String) = waitUntil("\"$text\" on screen") { has(text) }

    /** The node that shows [text] and offers [action], an exact match first. */
    private fun <T> node(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): T {
        // First waits for the text to appear at all, then keeps the nodes that both show it and
        // offer the action. A node whose text equals it wins over one that only contains it, so
        // click("로그인") prefers a button labelled exactly that over a title that contains it.
        waitUntil("\"$text\" to act on") { nodes().any { node -> node.texts().any { text in it } } }
        val candidates = nodes().filter { node -> node.texts().any { text in it } && node.config.getOrNull(action) != null }
        val node = candidates.firstOrNull { it.texts().any { t -> t == text } } ?: candidates.firstOrNull()
            ?: error("\"$text\" offers no ${action.name}; the screen shows ${texts()}")
        // Returns the node's AccessibilityAction; callers invoke its lambda, which the !! requires
        // to be set.
        return node.config[action]
    }

    fun click(text: String) {
        // Calls the semantics click action directly rather than dispatching a touch.
        node(text, SemanticsActions.OnClick).action!!.invoke()
        idle()
    }

    /** Types into the text field that shows [label] (its label or its current text). */
    fun type(label: String, value: String) {
        // Sets the field's whole text through SetText, replacing what was there.
        node(label, SemanticsActions.SetText).action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Sends [event] to the window on top (an open dialog's, else the activity's): where a remote's key goes. */
    private fun send(event: KeyEvent) = windows().last().dispatchKeyEvent(event)

    fun press(keyCode: Int) {
        // Down then up with no timing information, then one frame of idle.
        send(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        send(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        idle()
    }

    /** Presses [keyCode] and waits for the focus to land on the node that shows [texts]. */
    fun focus(keyCode: Int, vararg texts: String) {
        press(keyCode)
        // List equality, so the focused node's texts must match exactly and in order.
        waitUntil("focus on ${texts.toList()}") { focused() == texts.toList() }
    }

    /** Holds [keyCode] down for [repeats] auto-repeats, [intervalMs] apart, then releases it. */
    fun hold(keyCode: Int, repeats: Int, intervalMs: Long = 50) {
        // Every event shares this down time, as auto-repeats do.
        val down = android.os.SystemClock.uptimeMillis()
        // repeat runs from 0 through repeats, so repeats = 3 sends four down events, then one up.
        for (repeat in 0..repeats) {
            val now = android.os.SystemClock.uptimeMillis()
            send(KeyEvent(down, now, KeyEvent.ACTION_DOWN, keyCode, repeat))
            // Only the looper clock moves between repeats; no frame layout runs until the final
            // idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(intervalMs))
        }
        send(KeyEvent(down, android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0))
        idle()
    }

    fun signIn(username: String = "admin", password: String = "admin1234") {
        // The connect step comes first; the username and password fields are filled only after
        // clicking the connect button.
        type("서버 주소", server.baseUrl)
        click("서버 연결")
        type("사용자 이름", username)
        type("비밀번호", password)
        click("로그인")
    }

    /** What the screen shows (drawn pixels need Robolectric's native graphics). */
    fun bitmap(): Bitmap {
        val view = activity.window.decorView
        // A bitmap the size of the decor view, with the view drawn into it.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    fun screenshot(file: File) {
        val bitmap = bitmap()
        file.parentFile?.mkdirs()
        // The stream is closed by use even if compress fails; PNG ignores the quality value.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A call to the stand-in as the signed-in user, outside the app; POSTs [body] when given. */
    fun api(path: String, body: String? = null): String {
        // Each call gets a fresh admin token from the server, so the app's stored token is neither
        // used nor changed.
        val request = Request.Builder().url("${server.baseUrl}/api/$path").header("Authorization", "Bearer ${server.issueToken("admin")}")
            .apply { body?.let { post(it.toRequestBody("application/json".toMediaType())) } }.build()
        // The response is closed by use, and a missing body throws.
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    override fun close() {
        // Robolectric drops queued messages between tests: dispose the content and let Compose's main dispatcher
        // drain, or a dispatch it left queued is never run and the next test's effects never start.
        activity.setContentView(View(activity))
        shadowOf(Looper.getMainLooper()).idle()
        // The server is closed last, after the app has stopped issuing work against it.
        server.close()
    }

    companion object {
        /** A stand-in server over a copy of stubs/data, so that tests don't share state; [editCatalog] changes its catalogue first. */
        fun startServer(editCatalog: ((JSONObject) -> Unit)? = null): StandInServer {
            // A new temp directory for each server, so edits and logins in one test never reach
            // another.
            val data = Files.createTempDirectory("stand-in").toFile()
            File("stubs/data").copyRecursively(data)
            // catalog.json is parsed, edited in place by the callback and written back before the
            // server starts reading it.
            editCatalog?.let { edit -> File(data, "catalog.json").let { it.writeText(JSONObject(it.readText()).also(edit).toString()) } }
            return StandInServer.start(data)
        }

        /**
         * Builds a server and a driver over it in one step.
         */
        fun start(editCatalog: ((JSONObject) -> Unit)? = null): AppDriver = AppDriver(startServer(editCatalog))
    }
}
