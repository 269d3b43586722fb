/*
 * Drives a float toward a target with a damped spring, advanced once per display frame through
 * Choreographer. animateTo sets the target and schedules frames, and each doFrame integrates the
 * physics, reports the value through onUpdate and reschedules itself until the spring settles,
 * then calls onEnd.
 */
package com.alvarex.ime

import android.animation.ValueAnimator
import android.view.Choreographer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max

class Spring(private val response: Float = 0.34f, private val damping: Float = 0.80f, private val onUpdate: (Float) -> Unit) : Choreographer.FrameCallback {
	var value = 0f; private set
	var velocity = 0f; private set
	var target = 0f; private set
	var running = false; private set
	private var last = 0L
	var onEnd: (() -> Unit)? = null
	fun snap(to: Float) { stop(); value = to; target = to; velocity = 0f; onUpdate(to) }
	fun animateTo(to: Float, initialVelocity: Float = velocity) {
		target = to; velocity = initialVelocity
		// With system animations disabled, the value jumps straight to the target and onEnd fires
		// at once.
		if (!ValueAnimator.areAnimatorsEnabled()) snap(to).also { onEnd?.invoke() }
		else if (!running) { running = true; last = 0L; Choreographer.getInstance().postFrameCallback(this) }
	}
	fun stop() { if (running) Choreographer.getInstance().removeFrameCallback(this); running = false }
	override fun doFrame(frameTimeNanos: Long) {
		if (!running) return
		// The first frame assumes 1/60 s, and later gaps are clamped to 0.05 s.
		var dt = if (last == 0L) 1f / 60f else ((frameTimeNanos - last) / 1_000_000_000f).coerceIn(0f, 0.05f); last = frameTimeNanos
		// With response 0.34, stiffness is about 341.5 and damping about 29.6.
		val k = ((2.0 * PI / response).let { it * it }).toFloat()
		val c = (damping * (4.0 * PI) / response).toFloat()
		// Integrate in fixed sub-steps of at most 1/240 s to keep the spring stable on long frames.
		while (dt > 0f) { val step = minOf(dt, 1f / 240f); val force = (-k * (value - target) - c * velocity); velocity += force * step; value += velocity * step; dt -= step }
		// For target 500, the spring settles once it is within 0.5 and its speed is under 5.
		if (abs(value - target) < max(1f, abs(target)) * 0.001f && abs(velocity) < max(1f, abs(target)) * 0.01f) { value = target; velocity = 0f; running = false; onUpdate(target); onEnd?.invoke() } else { onUpdate(value); Choreographer.getInstance().postFrameCallback(this) }
	}
}
