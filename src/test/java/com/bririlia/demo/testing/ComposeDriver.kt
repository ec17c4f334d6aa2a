package com.bririlia.demo.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * Drives the app the way a user would, for the tests and the start (no ui-test dependency needed):
 * finds Compose nodes through the semantics tree of every ComposeView in the app's windows (the
 * activity and any dialog over it), taps them with real MotionEvents, types through semantics
 * actions, scrolls like a swipe, takes screenshots.
 */
class ComposeDriver(private val activity: Activity) {

    fun idle(ms: Long = 0) {
        runFor(ms)
        if (activity.isFinishing) return
        roots().forEach { it.measureAndLayoutForTest() }
        runFor(0)
    }

    /**
     * The looper's idleFor([ms]), task by task, ending once the activity finishes (the app restarts
     * itself): its screen is then the system's to close, with any endless spinner on it, and the
     * session goes on with the activity it started.
     */
    private fun runFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        // A second of the app's time at most: each frame moves the clock on, so a loop that waits for
        // every frame while it shows (a popup's position check) would keep the looper busy for ever.
        fun drain() {
            val stop = SystemClock.uptimeMillis() + 1000
            while (!activity.isFinishing && !looper.isIdle && SystemClock.uptimeMillis() < stop) looper.runOneTask()
        }
        drain()
        while (!activity.isFinishing) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            looper.runOneTask()
            drain()
        }
        val left = end - SystemClock.uptimeMillis()
        if (left > 0 && !activity.isFinishing) ShadowSystemClock.advanceBy(Duration.ofMillis(left))
        drain()
    }

    /**
     * Lets [ms] of the app's time pass in small steps, with at least [realMs] of real time for the work
     * the app does off the main thread (database, network, face detection) to come back.
     */
    fun settle(ms: Long = 0, realMs: Long = 400) {
        val end = System.nanoTime() + realMs * 1_000_000
        var left = ms
        do {
            idle(left.coerceIn(0, 100))
            left -= 100
            Thread.sleep(10)
        } while (left > 0 || System.nanoTime() < end)
        idle()
    }

    /** The root views of every window that is showing: the activity's first, dialogs after it. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = (field.get(instance) as List<View>).toList()
        val decor = activity.window.decorView
        fun belongs(v: View) = v.applicationWindowToken != null && v.applicationWindowToken == decor.applicationWindowToken ||
            generateSequence(v.context) { (it as? android.content.ContextWrapper)?.baseContext }.any { it === activity }
        return listOf(decor) + views.filter { it !== decor && it.isShown && belongs(it) }
    }

    private fun roots(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        windows().forEach(::walk)
        // The topmost window (a dialog) first: that is what a user sees and touches.
        return out.reversed()
    }

    private fun allNodes(merged: Boolean = true): List<Pair<SemanticsNode, ViewRootForTest>> {
        val out = mutableListOf<Pair<SemanticsNode, ViewRootForTest>>()
        roots().forEach { root ->
            fun walk(n: SemanticsNode) {
                out += n to root
                n.children.forEach(::walk)
            }
            walk(if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Where the node is in its window, even when a scroll container clips it away. */
    private val SemanticsNode.area: Rect
        get() = Rect(positionInWindow.x, positionInWindow.y, positionInWindow.x + size.width, positionInWindow.y + size.height)

    /** Visible texts, one node a line (a switch without a text of its own as "(switch)"): what a user would read on the screen. */
    fun screenText(): String = allNodes().mapNotNull { (n, _) ->
        val toggle = n.config.getOrNull(SemanticsProperties.ToggleableState)
        n.texts().ifEmpty { listOf("(switch)").takeIf { toggle != null } }?.joinToString(" | ")?.let { t ->
            val tags = buildList {
                if (n.config.getOrNull(SemanticsActions.OnClick) != null) add("clickable")
                if (n.config.getOrNull(SemanticsActions.SetText) != null) add("editable")
                toggle?.let { add(if (it == ToggleableState.Off) "off" else "on") }
                if (n.config.getOrNull(SemanticsProperties.Selected) == true) add("selected")
            }
            "  $t" + if (tags.isEmpty()) "" else "  [${tags.joinToString()}]"
        }
    }.joinToString("\n")

    private fun findWithRoot(text: String, substring: Boolean = true): Pair<SemanticsNode, ViewRootForTest>? {
        idle()
        return allNodes().firstOrNull { (n, _) -> n.texts().any { if (substring) text in it else it == text } }
    }

    fun find(text: String, substring: Boolean = true): SemanticsNode? = findWithRoot(text, substring)?.first

    /** The node showing [text], waiting up to [waitMs] of real time for it as a user would (a busy machine is slow). */
    fun node(text: String, waitMs: Long = 20_000, exact: Boolean = false): SemanticsNode {
        val end = System.nanoTime() + waitMs * 1_000_000
        while (true) {
            (find(text, !exact) ?: scrollUntilFound(text, !exact))?.let { return it }
            if (System.nanoTime() > end) throw AssertionError("no node with text \"$text\"; on screen:\n${screenText()}")
            settle(100, realMs = 200)
        }
    }

    fun assertText(text: String) { node(text) }

    /** Swipes through the scrollable containers of the screen, down then up, until [text] shows (lazy lists compose it only then). */
    private fun scrollUntilFound(text: String, substring: Boolean = true): SemanticsNode? {
        val height = activity.window.decorView.height.toFloat().coerceAtLeast(200f)
        for ((scroller, _) in allNodes().filter { (n, _) -> n.config.getOrNull(SemanticsActions.ScrollBy) != null }) {
            // Forward first, then back (a chat list stands at its end).
            for (direction in listOf(1f, -1f)) {
                for (swipe in 1..15) {
                    find(text, substring)?.let { return it }
                    val moved = scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, direction * height / 2) ?: false
                    idle(50)
                    if (!moved) break
                }
            }
        }
        return find(text, substring)
    }

    /**
     * A real tap: ACTION_DOWN + ACTION_UP at the middle of the node, through its window's root view: the
     * node whose text is [text] itself when [exact] or when a clickable one shows, else the first that contains it.
     */
    fun tap(text: String, exact: Boolean = false) {
        node(text, exact = exact)
        if (!exact && allNodes().any { (n, _) -> n.config.getOrNull(SemanticsActions.OnClick) != null && text in n.texts() }) {
            return tap(text, exact = true)
        }
        scrollIntoView(text, !exact)
        repeat(5) { if (!uncover(text)) return@repeat }
        press(findWithRoot(text, !exact) ?: throw AssertionError("\"$text\" went away"))
    }

    /** Taps the switch or checkbox named [label], or else the one beside the text [label], as a user would. */
    fun toggle(label: String) {
        node(label)
        // The text that is the label itself, where there is one, not a sentence that mentions it.
        val exact = find(label, substring = false) != null
        scrollIntoView(label, !exact)
        val (text, root) = findWithRoot(label, !exact) ?: throw AssertionError("\"$label\" went away")
        val toggles = allNodes().filter { (n, r) -> r === root && n.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        press(
            toggles.firstOrNull { (n, _) -> n.texts().any { label in it } }
                ?: toggles.minByOrNull { (n, _) -> Math.abs(n.boundsInWindow.center.y - text.boundsInWindow.center.y) }
                ?: throw AssertionError("no switch by \"$label\"; on screen:\n${screenText()}"),
        )
    }

    private fun press(target: Pair<SemanticsNode, ViewRootForTest>) {
        val (n, root) = target
        val b = n.boundsInWindow
        val x = (b.left + b.right) / 2
        val y = (b.top + b.bottom) / 2
        val window = root.view.rootView
        val t = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(50)
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle(300)
    }

    /** Scrolls the nearest scrollable container until the whole node shows in its viewport, as a user's swipe would. */
    fun scrollIntoView(text: String, substring: Boolean = true) {
        repeat(10) {
            val (n, _) = findWithRoot(text, substring) ?: return
            val scroller = generateSequence(n.parent) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: return
            val viewport = scroller.boundsInWindow
            val a = n.area
            val dy = when {
                a.bottom > viewport.bottom -> minOf(a.bottom - viewport.bottom + 24f, a.top - viewport.top)
                a.top < viewport.top -> a.top - viewport.top - 24f
                else -> return
            }
            scroller.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
            idle(100)
        }
    }

    /**
     * When a clickable drawn after the node (a bottom bar over a list) covers its middle, scrolls the
     * node up past it; true when it scrolled.
     */
    private fun uncover(text: String): Boolean {
        val nodes = allNodes()
        val index = nodes.indexOfFirst { (n, _) -> n.texts().any { text in it } }.takeIf { it >= 0 } ?: return false
        val (n, root) = nodes[index]
        val c = n.boundsInWindow.center
        val lineage = generateSequence(n) { it.parent }.map { it.id }.toSet()
        val cover = nodes.drop(index + 1).firstOrNull { (o, r) ->
            r === root && o.id !in lineage && o.config.getOrNull(SemanticsActions.OnClick) != null &&
                o.boundsInWindow.contains(c) && generateSequence(o) { it.parent }.none { it.id == n.id }
        }?.first ?: return false
        val scroller = generateSequence(n.parent) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: return false
        scroller.config[SemanticsActions.ScrollBy].action!!.invoke(0f, c.y - cover.boundsInWindow.top + n.size.height / 2f + 24f)
        idle(100)
        return true
    }

    /** Focus the field found by [label] (its label, placeholder or current text) and type [text] into it ([replace]: in place of what it holds). */
    fun type(label: String, text: String, replace: Boolean = false) {
        node(label)
        val editable = allNodes(merged = false).map { it.first }.filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fun SemanticsNode.allTexts(): List<String> = texts() + children.flatMap { it.allTexts() }
        val field = editable.firstOrNull { f -> f.allTexts().any { label in it } }
            ?: find(label)?.let { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } }
            ?: throw AssertionError("\"$label\" is not an editable field; on screen:\n${screenText()}")
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        idle()
        val insert = field.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
        if (replace) field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        else if (insert != null) insert(AnnotatedString(text))
        else {
            val old = field.config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(old + text))
        }
        settle(300)
    }

    /**
     * Screenshot of the activity's window, with any dialog drawn over it, as a PNG (needs @GraphicsMode(NATIVE)).
     */
    fun screenshot(file: File): File {
        idle()
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        windows().drop(1).forEach { dialog ->
            val at = IntArray(2).also(dialog::getLocationOnScreen)
            canvas.save()
            canvas.translate(
                if (at[0] > 0) at[0].toFloat() else (root.width - dialog.width) / 2f,
                if (at[1] > 0) at[1].toFloat() else (root.height - dialog.height) / 2f,
            )
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
