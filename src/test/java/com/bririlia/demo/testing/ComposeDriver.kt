
package com.bririlia.demo.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Drives the app the way a user would, for the tests and the start (no ui-test dependency needed):
 * finds Compose nodes through the semantics tree of every ComposeView of the activity,
 * taps them with real MotionEvents, types through semantics actions, takes screenshots.
 */
class ComposeDriver(private val activity: Activity) {

    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms))
        roots().forEach { it.measureAndLayoutForTest() }
        looper.idle()
    }

    private fun roots(): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun allNodes(merged: Boolean = true): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        roots().forEach {
            walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Visible texts, one node a line: what a user would read on the screen. */
    fun screenText(): String = allNodes().mapNotNull { n ->
        n.texts().takeIf { it.isNotEmpty() }?.joinToString(" | ")?.let { t ->
            val tags = buildList {
                if (n.config.getOrNull(SemanticsActions.OnClick) != null) add("clickable")
                if (n.config.getOrNull(SemanticsActions.SetText) != null) add("editable")
            }
            "  $t" + if (tags.isEmpty()) "" else "  [${tags.joinToString()}]"
        }
    }.joinToString("\n")

    fun find(text: String, substring: Boolean = true): SemanticsNode? {
        idle()
        return allNodes().firstOrNull { n -> n.texts().any { if (substring) text in it else it == text } }
    }

    fun node(text: String): SemanticsNode =
        find(text) ?: throw AssertionError("no node with text \"$text\"; on screen:\n${screenText()}")

    fun assertText(text: String) { node(text) }

    /** A real tap: ACTION_DOWN + ACTION_UP at the middle of the node, through the window's decor view. */
    fun tap(text: String) {
        scrollIntoView(text)
        val b = node(text).boundsInWindow
        val x = (b.left + b.right) / 2
        val y = (b.top + b.bottom) / 2
        val decor = activity.window.decorView
        val t = SystemClock.uptimeMillis()
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(50)
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(300)
    }

    /** Scrolls the nearest scrollable container until the node is inside the window, as a user's swipe would. */
    fun scrollIntoView(text: String) {
        val height = activity.window.decorView.height.toFloat()
        repeat(10) {
            val n = node(text)
            val b = n.boundsInWindow
            val dy = when {
                b.bottom > height -> b.bottom - height + 48f
                b.top < 0f -> b.top - 48f
                else -> return
            }
            val scroller = generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: return
            scroller.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
            idle(100)
        }
    }

    /** Focus the field found by [label] (its label, placeholder or current text) and type [text] into it. */
    fun type(label: String, text: String) {
        val n = node(label)
        val field = generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: throw AssertionError("\"$label\" is not an editable field")
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        idle()
        val insert = field.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action
        if (insert != null) insert(AnnotatedString(text))
        else {
            val old = field.config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(old + text))
        }
        idle(300)
    }

    /**
     * Screenshot of the whole window as a PNG (needs @GraphicsMode(NATIVE)).
     * Default: software View.draw. With -Drobolectric.pixelCopyRenderMode=hardware, PixelCopy is used:
     * Robolectric then renders RenderNodes (elevation shadows, graphicsLayer) with its hardware renderer.
     */
    fun screenshot(file: File): File {
        idle()
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        if (System.getProperty("robolectric.pixelCopyRenderMode") == "hardware") {
            var result = -1
            android.view.PixelCopy.request(activity.window, bmp, { result = it }, android.os.Handler(Looper.getMainLooper()))
            idle()
            check(result == android.view.PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        } else {
            root.draw(Canvas(bmp))
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
