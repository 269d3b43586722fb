package com.alvarex.ime

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ExecutorService

/** The test layout, saved as the layout editor saves one: the built-in rows' tokens can't be expanded or drawn (hidden labels). */
val TEST_ROWS = listOf("qwertyuiop".map(Char::toString), "asdfghjkl".map(Char::toString),
    listOf("SHIFT") + "zxcvbnm".map(Char::toString) + "DEL",
    listOf("123", "MENU", "CLIP", "PHRASE", "VOICE", "SPACE", "(", "ENTER"))

fun keyboardPrefs(vararg values: Pair<String, Any>) = RuntimeEnvironment.getApplication()
    .getSharedPreferences("keyboard", 0).edit().apply {
        for ((key, value) in values) when (value) {
            is Boolean -> putBoolean(key, value); is String -> putString(key, value); is Int -> putInt(key, value)
        }
    }.commit()

/**
 * Drives AlvarexInputMethodService as Android's input method manager does: the service is created, gets its
 * window token, starts input on an EditText's InputConnection and is asked to show its input view.
 */
class KeyboardHost(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val edit = EditText(activity).also { it.inputType = inputType; it.imeOptions = imeOptions }
    val service: AlvarexInputMethodService = Robolectric.buildService(AlvarexInputMethodService::class.java).create().get()
    private val ime = service.onCreateInputMethodInterface() as InputMethodService.InputMethodImpl
    val text get() = edit.text.toString()

    init {
        for (keyboard in listOf("qwerty.default", "english"))
            KeyboardLayouts.saveCustom(activity, keyboard, "letters", TEST_ROWS.map { row -> row.map { KeySlot(it, if (it == "SPACE") 3f else 1f) } })
        activity.setContentView(edit)
        edit.requestFocus()
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }
            .invoke(service.window, Binder())
        val info = EditorInfo()
        ime.startInput(edit.onCreateInputConnection(info), info)
        ime.showSoftInputWithToken(0, null, Binder(), null)
        settle()
    }

    /** Waits for the service's worker, then runs what it posted to the main thread. */
    fun settle(ms: Long = 0) = repeat(3) {
        val worker = AlvarexInputMethodService::class.java.getDeclaredField("worker").apply { isAccessible = true }
        (worker.get(service) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Every view of every window (keyboard, popups), last shown first. */
    fun views(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map(g::getRootView) }
        .reversed().flatMap(::tree).filter(View::isShown)

    private fun tree(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()

    /** A key of [TEST_ROWS] by its token, or any shown view by its text. */
    fun key(token: String): View {
        val row = TEST_ROWS.indexOfFirst { token in it }
        val src = if (row < 0) -1 else row * 1000 + TEST_ROWS[row].indexOf(token)
        return views().firstOrNull { it.getTag(R.id.key_src) == src } ?: find(token)
    }

    fun find(text: String): View = views().firstOrNull { it is TextView && it.text.toString() == text }
        ?: error("no view \"$text\" in " + views().filterIsInstance<TextView>().map { it.text })

    fun has(text: String) = views().any { it is TextView && it.text.toString() == text }

    /** Touches [view] through its window: down, the moves by (dx, dy) px in [steps], up. */
    fun touch(view: View, dx: Float = 0f, dy: Float = 0f, steps: Int = 1, holdMs: Long = 0, to: View? = null) {
        val root = view.rootView
        val at = IntArray(2).also(view::getLocationInWindow)
        val x = at[0] + view.width / 2f; val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, px: Float, py: Float) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, px, py, 0)
            root.dispatchTouchEvent(event); event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x, y)
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        val (tx, ty) = to?.let { IntArray(2).also(it::getLocationInWindow).let { p -> p[0] + it.width / 2f - x to p[1] + it.height / 2f - y } } ?: (dx to dy)
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, x + tx * i / steps, y + ty * i / steps)
        send(MotionEvent.ACTION_UP, x + tx, y + ty)
        settle()
    }

    fun tap(token: String) = touch(key(token))

    /** Taps each letter key in turn. */
    fun type(letters: String) = letters.forEach { tap(it.toString()) }

    fun finish() = ime.hideSoftInputWithToken(0, null, Binder(), null)
}
