package com.alvarex.ime

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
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
    val window: View get() = service.window.window!!.decorView

    init {
        for (keyboard in listOf("qwerty.default", "english"))
            KeyboardLayouts.saveCustom(activity, keyboard, "letters", TEST_ROWS.map { row -> row.map { KeySlot(it, if (it == "SPACE") 3f else 1f) } })
        activity.setContentView(edit)
        edit.requestFocus()
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }
            .invoke(service.window, Binder())
        start()
    }

    /** Starts input on the editor (again, as when it regains focus) and shows the keyboard. */
    fun start() {
        val info = EditorInfo()
        // The manager hands the IME's key events to the focused view.
        val connection = object : InputConnectionWrapper(edit.onCreateInputConnection(info), true) {
            override fun sendKeyEvent(event: KeyEvent) = edit.dispatchKeyEvent(event)
        }
        ime.startInput(connection, info)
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

    /** Clicks the shown view with [text] (candidates, menu rows, cards). */
    fun click(text: String) { find(text).performClick(); settle(200) }

    fun has(text: String) = views().any { it is TextView && it.text.toString() == text }

    private fun center(view: View) = IntArray(2).also(view::getLocationInWindow).let { floatArrayOf(it[0] + view.width / 2f, it[1] + view.height / 2f) }

    /** Touches [view] through its window: down, held [holdMs], moved by (dx, dy) px or over the [over] views, up. */
    fun touch(view: View, dx: Float = 0f, dy: Float = 0f, holdMs: Long = 0, over: List<View> = emptyList(), at: FloatArray = center(view)) {
        val root = view.rootView
        val start = at
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, point: FloatArray) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point[0], point[1], 0)
            root.dispatchTouchEvent(event); event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, start)
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        var last = start
        for (target in over.map(::center).ifEmpty { listOf(floatArrayOf(start[0] + dx, start[1] + dy)) }) {
            for (i in 1..4) send(MotionEvent.ACTION_MOVE, floatArrayOf(last[0] + (target[0] - last[0]) * i / 4, last[1] + (target[1] - last[1]) * i / 4))
            last = target
        }
        send(MotionEvent.ACTION_UP, last)
        settle()
    }

    fun tap(token: String) = touch(key(token))

    /** Taps each letter key in turn. */
    fun type(letters: String) = letters.forEach { tap(it.toString()) }

    fun finish() = ime.hideSoftInputWithToken(0, null, Binder(), null)
}
