package com.alvarex.ime

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Per-key touch state lives in the shared Ref holders, so values written while handling one event
 * are still there for later events. Only the index and the key data are fixed for each key.
 */
class KeyboardViewTouchListener(
    private val startX: Ref.FloatRef,
    private val startY: Ref.FloatRef,
    private val endX: Ref.FloatRef,
    private val longPressed: Ref.BooleanRef,
    private val moved: Ref.BooleanRef,
    private val buffer: StringBuilder,
    private val repeatable: Boolean,
    private val label: String,
    private val keyboard: KeyboardView,
    private val keyCap: KeyboardView.KeyCap,
    private val cells: List<KeyboardView.Cell>,
    private val pending: Runnable,
    private val pointerId: Ref.IntRef,
    private val activeIndex: Ref.IntRef,
    private val index: Int,
    private val activeView: Ref.ObjectRef<View?>,
    private val location: IntArray,
    private val bounds: Rect
) : View.OnTouchListener {
    /**
     * Always forwards to makeKeyTouch, whose return value decides whether the touch is consumed.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean = KeyboardView.makeKeyTouch(startX, startY, endX, longPressed, moved, buffer, repeatable, label, keyboard, keyCap, cells, pending, pointerId, activeIndex, index, activeView, location, bounds, view, event)
}
