package com.alvarex.ime

import android.animation.ValueAnimator
import android.provider.Settings
import android.view.Choreographer
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import kotlin.math.abs

/**
 * Spring-based motion helpers for views: springs, enter/stagger reveals,
 * press feedback, drag following, rubber banding and fling projection.
 */
object Motion {

    /** Reduced motion: animator_duration_scale == 0 or system animations disabled → the layer does NOT move.
     *  Falls back to false if the setting cannot be read. */
    fun reduced(view: View): Boolean =
        runCatching {
            Settings.Global.getFloat(
                view.context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f ||
                !ValueAnimator.areAnimatorsEnabled()
        }.getOrDefault(false)

    // ── spring tiers: response + damping ──
    // response = period of one cycle in seconds, damping 1.0 = without overshoot.
    enum class Tier(val damping: Float, val response: Float) {
        DAILY(1.00f, 0.30f),
        SPATIAL(0.80f, 0.36f),
        BRAND(0.65f, 0.55f),
        KEY(0.70f, 0.16f),
    }

    enum class Prop(val get: (View) -> Float, val set: (View, Float) -> Unit) {
        X({ it.translationX }, { v, f -> v.translationX = f }),
        Y({ it.translationY }, { v, f -> v.translationY = f }),
        /**
         * Reads scaleX only and writes both axes.
         */
        SCALE({ it.scaleX }, { v, f -> v.scaleX = f; v.scaleY = f }),
        SCALE_X({ it.scaleX }, { v, f -> v.scaleX = f }),
        SCALE_Y({ it.scaleY }, { v, f -> v.scaleY = f }),
        /**
         * Overshoot past 0..1 is clamped on write, and the next frame reads the clamped value
         * back.
         */
        ALPHA({ it.alpha }, { v, f -> v.alpha = f.coerceIn(0f, 1f) }),
        ROTATION({ it.rotation }, { v, f -> v.rotation = f }),
        VALUE({ it.translationZ }, { v, f -> v.translationZ = f }), // value storage on a detached view
    }

    /** Damped spring. Frame-rate independent (Choreographer + dt). */
    class Spring(private val view: View, private val prop: Prop) : Choreographer.FrameCallback {
        var target: Float = prop.get(view)
            private set
        var velocity = 0f
        var onUpdate: ((Float) -> Unit)? = null
        private var tier = Tier.SPATIAL
        private var running = false
        private var last = 0L
        private var end: (() -> Unit)? = null

        fun animateTo(value: Float, tier: Tier = this.tier, startVelocity: Float? = null, onEnd: (() -> Unit)? = null) {
            // A pending onEnd is replaced without being called.
            target = value; this.tier = tier; end = onEnd
            if (startVelocity != null) velocity = startVelocity
            // Under reduced motion the value jumps and onEnd runs immediately.
            if (reduced(view)) { snap(value); return }
            // A call while running only retargets, so current velocity carries over. last = 0
            // makes the next frame use the default dt.
            if (!running) { running = true; last = 0L; Choreographer.getInstance().postFrameCallback(this) }
        }

        fun snap(value: Float) {
            cancel(); target = value; velocity = 0f; prop.set(view, value); onUpdate?.invoke(value)
            end?.let { end = null; it() }
        }

        /**
         * Does not run the pending onEnd; snap does that itself.
         */
        fun cancel() { if (running) Choreographer.getInstance().removeFrameCallback(this); running = false }

        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            // The first frame has no previous timestamp, so it assumes 1/60 s. Later gaps are
            // clamped to 1/240–0.05 s, so a stalled frame advances the spring by at most 50 ms.
            val dt = if (last == 0L) 1f / 60f else ((frameTimeNanos - last) / 1e9f).coerceIn(1f / 240f, 0.05f)
            last = frameTimeNanos

            // Angular frequency from the period. For DAILY (0.30 s), w ≈ 20.94 rad/s, k ≈ 438.6
            // and c = 2·1.0·w ≈ 41.9.
            val w = 2.0 * Math.PI / tier.response
            val wf = w.toFloat(); val k = wf * wf; val c = 2f * tier.damping * wf
            var x = prop.get(view) - target
            val sub = minOf(dt, 0.004f)              // sub-steps of at most 4 ms keep explicit Euler stable
            var t = dt
            // A 0.05 s frame runs as twelve 4 ms steps and one 2 ms step.
            while (t > 0f) {
                val d = minOf(t, sub)
                // Velocity is updated first, so the position step below uses the new velocity.
                velocity += (-k * x - c * velocity) * d
                x += velocity * d
                t -= d
            }
            val value = target + x
            // Thresholds scale with the target's size, but never below those for 1. For target 1
            // it settles when |x| < 0.001 and |velocity| < 0.01·w.
            val done = abs(x) < 0.001f * maxOf(1f, abs(target)) &&
                abs(velocity) < 0.01f * maxOf(1f, abs(target)) * wf
            if (done) {
                // Writes the exact target so no residual offset is left on the view.
                running = false; prop.set(view, target); velocity = 0f; onUpdate?.invoke(target)
                // end is cleared before it runs, so an animateTo inside the callback can install a
                // new onEnd.
                end?.let { end = null; it() }
            } else {
                prop.set(view, value); onUpdate?.invoke(value)
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
    }

    // Springs live as a tag on the view, one per property
    fun of(view: View, prop: Prop): Spring {
        @Suppress("UNCHECKED_CAST")
        val map = view.getTag(R.id.motion_springs) as? MutableMap<Prop, Spring>
            ?: mutableMapOf<Prop, Spring>().also { view.setTag(R.id.motion_springs, it) }
        // One Spring per view and property, so repeated spring() calls retarget the same instance
        // and keep its velocity.
        return map.getOrPut(prop) { Spring(view, prop) }
    }

    fun spring(view: View, prop: Prop, target: Float, tier: Tier = Tier.SPATIAL,
               velocity: Float? = null, onEnd: (() -> Unit)? = null) =
        of(view, prop).animateTo(target, tier, velocity, onEnd)

    /** Press feedback: springs the view's scale to [scale] on touch down and back to 1 on release.
     *  Only draws; the touch is forwarded to the listener stored under R.id.motion_press_chain. */
    fun press(view: View, scale: Float = 0.96f) {
        // The chained listener is read once, when press() is called.
        view.setOnTouchListener(PressListener(scale, view.getTag(R.id.motion_press_chain) as? View.OnTouchListener))
    }

    /** Enter: rise + fade, started after [delay] ms. */
    fun enter(view: View, delay: Long = 0, rise: Float = 14f, tier: Tier = Tier.SPATIAL) {
        // Final state is applied at once, ignoring delay.
        if (reduced(view)) { view.alpha = 1f; view.translationY = 0f; return }
        val density = view.resources.displayMetrics.density
        view.alpha = 0f
        view.translationY = rise * density
        view.postDelayed({
            spring(view, Prop.ALPHA, 1f, Tier.DAILY)
            spring(view, Prop.Y, 0f, tier)
        }, delay)
    }

    /** Staggered reveal: each view enters after its index times [step] ms. */
    fun stagger(views: List<View>, step: Long = 28, rise: Float = 14f) {
        // With step 28, the third view starts at 56 ms.
        views.forEachIndexed { i, v -> enter(v, i * step, rise) }
    }

    /** 1:1 interactive follow with an axis lock: dragging starts once the offset along the axis
     *  exceeds slop and is 1.2x the cross-axis offset. onDrag receives the offset along the axis. */
    class DragFollow(
        private val axis: Int,               // 0 = horizontal, otherwise vertical
        private val slop: Float,
        private val onStart: () -> Unit = {},
        private val onDrag: (Float) -> Unit,
        private val onRelease: (offset: Float, velocity: Float) -> Unit,
    ) : View.OnTouchListener {
        private var vt: VelocityTracker? = null
        private var downX = 0f; private var downY = 0f
        var dragging = false
            private set

        // Always consumes, so this view receives the whole gesture.
        override fun onTouch(v: View, e: MotionEvent): Boolean { feed(e); return true }

        /** Gesture decision; returns whether the gesture is (or just was) a drag. */
        fun feed(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Drops a tracker left by a gesture that never got UP or CANCEL.
                    vt?.recycle(); vt = VelocityTracker.obtain(); vt!!.addMovement(e)
                    // Raw screen coordinates stay stable while onDrag moves the view under the
                    // finger.
                    downX = e.rawX; downY = e.rawY; dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    vt?.addMovement(e)
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    val main = if (axis == 0) dx else dy
                    val cross = if (axis == 0) dy else dx
                    // With slop 16 px, main 20 and cross 15 starts a drag, because 20 > 16 and 20
                    // > 18.
                    if (!dragging && abs(main) > slop && abs(main) > abs(cross) * 1.2f) {
                        dragging = true
                        onStart()
                    }
                    // The offset is measured from the down point, so the first onDrag value
                    // already exceeds slop.
                    if (dragging) onDrag(main)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    vt?.addMovement(e)
                    // Units of 1000 give velocity in px per second.
                    vt?.computeCurrentVelocity(1000)
                    val vel = vt?.let { if (axis == 0) it.xVelocity else it.yVelocity } ?: 0f
                    val offset = if (dragging)
                        (if (axis == 0) e.rawX - downX else e.rawY - downY) else 0f
                    if (dragging) onRelease(offset, vel)
                    vt?.recycle(); vt = null
                    val was = dragging
                    dragging = false
                    return was          // whether this gesture was a drag
                }
            }
            return dragging
        }
    }

    fun dragFollow(
        axis: Int, view: View, onStart: () -> Unit = {},
        onDrag: (offset: Float) -> Unit, onRelease: (offset: Float, velocity: Float) -> Unit,
    ): DragFollow = DragFollow(axis, 8f * view.resources.displayMetrics.density, onStart, onDrag, onRelease)

    /** Rubber band: offset=0 at the boundary, then the shift approaches limit asymptotically. */
    fun rubber(offset: Float, limit: Float): Float {
        if (limit <= 0f) return 0f
        val sign = if (offset < 0) -1f else 1f
        val c = 0.55f
        // With offset = limit = 100, the result is (1 − 1/1.55)·100 ≈ 35.5.
        return sign * (1f - 1f / (abs(offset) * c / limit + 1f)) * limit
    }

    /** Spring on a plain value, driven through a detached View.
     *  Each frame's value is passed to onUpdate. */
    fun value(view: View, onUpdate: (Float) -> Unit): Spring =
        Spring(View(view.context), Prop.VALUE).also { it.onUpdate = onUpdate }

    /** Where a value moving at velocity px/s comes to rest with deceleration decel per millisecond. */
    fun projected(offset: Float, velocity: Float, decel: Float = 0.998f): Float =
        offset + velocity / 1000f * decel / (1f - decel)

    private class PressListener(
        val scale: Float,
        val chained: View.OnTouchListener?,
    ) : View.OnTouchListener {
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> spring(v, Prop.SCALE, scale, Tier.DAILY)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> spring(v, Prop.SCALE, 1f, Tier.SPATIAL)
            }
            // The release spring only runs if ACTION_UP or ACTION_CANCEL later reaches this view.
            return chained?.onTouch(v, e) ?: false
        }
    }
}
