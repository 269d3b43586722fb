/*
 * Draws a practice keyboard (letter rows, function keys and a five-emoji strip) and checks whether
 * the user performs the gesture chosen in `gesture` on the expected key. onSizeChanged builds
 * every key rect for the current size. onDraw paints the keys, a pulsing ring on the target key, a
 * hold-progress arc, and an animated finger demo while idle. onTouchEvent and the delayed
 * holdCheck runnable share the touch state (primary, held, shiftDown, emojiOpen, emojiHover) and
 * call complete() when the gesture matches. complete() plays a spring-driven check mark and
 * reports to onDone 750 ms later; assigning `gesture` resets the state for a new round.
 */
package com.alvarex.ime

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

class GesturePracticeView(context: Context, private val palette: AlvarexDesign) : View(context) {
  private data class Key(val id: String, val label: String, val rect: RectF)
  /**
   * One demo frame: finger position, its alpha, and how much of the hold ring (0..1) is drawn.
   */
  private data class Quad(val x: Float, val y: Float, val alpha: Float, val ring: Float)

  private val density = resources.displayMetrics.density
  private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
  private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeWidth = 3f * resources.displayMetrics.density }
  private val finger = Paint(Paint.ANTI_ALIAS_FLAG)
  private val trail = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
  /**
   * Filled only by onSizeChanged, so key() and keyAt() return null before the first layout.
   */
  private val keys = arrayListOf<Key>()
  private val emojis = listOf("😂", "❤️", "👍", "😊", "🙏")
  /**
   * One rect per entry of emojis, in the same order; emojiHover indexes both lists.
   */
  private var emojiRects: List<RectF> = emptyList()
  /**
   * Time origin for the looping demo cycles in onDraw and drawDemo, which both take elapsed time
   * modulo their period.
   */
  private val start = SystemClock.uptimeMillis()

  private var touching = false
  /**
   * Key under the first finger at ACTION_DOWN; null when the touch lands in a gap between keys.
   */
  private var primary: Key? = null
  private var downAt = 0L
  private var downX = 0f
  private var downY = 0f
  private var lastX = 0f
  private var lastY = 0f
  private var held = false
  private var shiftDown = false
  /**
   * Letter touched by a second finger while SHIFT is down; only that letter is drawn uppercase
   * once shift is released... while shiftDown is false.
   */
  private var uppercaseShown: String? = null
  private var emojiOpen = false
  /**
   * -1 means no emoji is hovered.
   */
  private var emojiHover = -1
  /**
   * Set once by complete(); it blocks further completions and most touch handling until reset.
   */
  private var finished = false
  /**
   * Scale of the success mark, driven from 0 to 1 by successSpring.
   */
  private var success = 0f
  private var successSpring: Motion.Spring? = null

  var gesture: TeachGesture = TeachGesture.SPACE_UP
    set(value) {
      field = value
      reset()
      invalidate()
    }
  var onDone: ((TeachGesture) -> Unit)? = null

  // Fires after the key has been held for HOLD_MS.
  private val holdCheck = Runnable {
    // The touch may have ended, moved off, or already completed before this delayed callback runs.
    if (!touching || finished || primary == null) return@Runnable
    held = true
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    // Hold gestures complete only on their own key; a hold on EMOJI opens the strip in any
    // gesture, which EMOJI_SLIDE then relies on.
    when {
      gesture == TeachGesture.LANG_HOLD && primary?.id == "LANG" -> complete()
      gesture == TeachGesture.NUMBER_HOLD && primary?.id == "123" -> complete()
      gesture == TeachGesture.SPACE_LONG && primary?.id == "SPACE" -> complete()
      primary?.id == "EMOJI" -> emojiOpen = true
    }
    invalidate()
  }

  init {
    isClickable = true
    contentDescription = "手势练习键盘"
    isHapticFeedbackEnabled = true
  }

  /**
   * Clears round progress; touching and any pending holdCheck are left as they are.
   */
  private fun reset() {
    primary = null
    held = false
    shiftDown = false
    uppercaseShown = null
    emojiOpen = false
    emojiHover = -1
    finished = false
    success = 0f
    successSpring?.cancel()
  }

  /**
   * Lays out four rows with 4dp padding and 5dp gaps. Example: w = 1000, density 2 gives gap 10,
   * padding 8, keyWidth (1000 - 16 - 90) / 10 = 89.4; the second row is shifted by half a key plus
   * gap, 49.7.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    keys.clear()
    val keyGap = 5f * density
    val padding = 4f * density
    val keyHeight = (h - padding * 2 - keyGap * 3) / 4
    val keyWidth = (w - padding * 2 - keyGap * 9) / 10
    fun addRow(chars: String, top: Float, offset: Float) {
      chars.forEachIndexed { i, c ->
        val left = padding + offset + i * (keyWidth + keyGap)
        keys += Key(c.toString(), c.toString(), RectF(left, top, left + keyWidth, top + keyHeight))
      }
    }
    addRow("qwertyuiop", padding, 0f)
    addRow("asdfghjkl", padding + keyHeight + keyGap, (keyWidth + keyGap) / 2f)
    var top = padding + (keyHeight + keyGap) * 2
    keys += Key("SHIFT", "⇧", RectF(padding, top, padding + keyWidth * 1.4f, top + keyHeight))
    // Centre the seven letters between SHIFT and DEL.
    val letterTotal = keyWidth * 7 + keyGap * 6
    val leftShift = padding + keyWidth * 1.4f + keyGap
    // Half the width left over after the two 1.4-wide side keys, two gaps and the letters. With
    // the numbers above: (1000 - 16 - 250.32 - 20 - 685.8) / 2 = 13.94, so z starts at 8 + 125.16
    // + 10 + 13.94 = 157.1.
    val freeRow = (w - 2 * padding - 1.4f * keyWidth - 1.4f * keyWidth - 2 * keyGap - letterTotal) / 2
    var x = leftShift + freeRow
    "zxcvbnm".forEachIndexed { i, c ->
      keys += Key(c.toString(), c.toString(), RectF(x + i * (keyWidth + keyGap), top, x + i * (keyWidth + keyGap) + keyWidth, top + keyHeight))
    }
    val rightLeft = w - padding - 1.4f * keyWidth
    keys += Key("DEL", "⌫", RectF(rightLeft, top, rightLeft + 1.4f * keyWidth, top + keyHeight))
    top += keyHeight + keyGap
    x = padding
    listOf(Triple("123", "123", 1.25f * keyWidth), Triple("SYM", "符", 1.25f * keyWidth), Triple("EMOJI", "😊", 1.25f * keyWidth)).forEach { (id, label, width) ->
      keys += Key(id, label, RectF(x, top, x + width, top + keyHeight))
      x += width + keyGap
    }
    // ENTER is 1.8 keys wide at the right edge, LANG 1.25 wide to its left, and SPACE stretches
    // over whatever lies between EMOJI and LANG.
    val enterLeft = w - padding - 1.8f * keyWidth
    val rightButtonsLeft = enterLeft - keyGap - 1.25f * keyWidth - keyGap
    keys += Key("SPACE", "", RectF(x, top, rightButtonsLeft, top + keyHeight))
    keys += Key("LANG", "中/英", RectF(rightButtonsLeft + keyGap, top, rightButtonsLeft + keyGap + 1.25f * keyWidth, top + keyHeight))
    keys += Key("ENTER", "换行", RectF(enterLeft, top, w - padding, top + keyHeight))
    // Emoji strip sits above the EMOJI key.
    val emoji = key("EMOJI")!!.rect
    val size = keyHeight * 0.95f
    // Five squares of 0.95 key height in a row starting at the EMOJI key's left edge, their bottom
    // 8dp above the key.
    emojiRects = emojis.indices.map { i -> RectF(emoji.left + i * size, emoji.top - size - 8f * density, emoji.left + (i + 1) * size, emoji.top - 8f * density) }
  }

  private fun key(id: String) = keys.firstOrNull { it.id == id }
  private fun keyAt(x: Float, y: Float) = keys.firstOrNull { it.rect.contains(x, y) }
  /**
   * Id of the key each gesture starts on; SHIFT_HOLD targets SHIFT even though completion needs a
   * second finger on a letter.
   */
  private fun target(): String = when (gesture) {
    TeachGesture.SPACE_UP, TeachGesture.SPACE_HOLD, TeachGesture.SPACE_LONG -> "SPACE"
    TeachGesture.DELETE_UP -> "DEL"
    TeachGesture.SHIFT_HOLD -> "SHIFT"
    TeachGesture.EMOJI_SLIDE -> "EMOJI"
    TeachGesture.LANG_HOLD -> "LANG"
    TeachGesture.NUMBER_HOLD -> "123"
  }

  override fun onDraw(canvas: Canvas) {
    val keyboardBackground = blend(palette.appBackground, if (palette.dark) 0xff000000.toInt() else 0xffcdd1d8.toInt(), .45f)
    keyPaint.color = keyboardBackground
    canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 12f * density, 12f * density, keyPaint)
    val now = SystemClock.uptimeMillis()
    val targetId = target()
    // 1400 ms cycle for the target ring: alpha falls from 170 to 0 while the ring grows 0 to 4dp
    // outward; at 700 ms alpha is 85 and outset 2dp.
    val demoProgress = ((now - start) % 1400) / 1400f
    keys.forEach { key ->
      val active = (key == primary && touching) || (key.id == "SHIFT" && shiftDown)
      // Letter ids are one character, so any longer id marks a function key.
      val function = key.id.length > 1
      keyPaint.color = when {
        active -> blend(palette.appSurface, palette.appAccent, .25f)
        function -> blend(palette.appSurface, keyboardBackground, .45f)
        else -> palette.appSurface
      }
      canvas.drawRoundRect(key.rect, 6f * density, 6f * density, keyPaint)
      if (key.id == targetId && !touching && !finished) {
        // Replaces the top (alpha) byte of the accent colour, keeping its RGB.
        ring.color = ((170 * (1f - demoProgress)).toInt().coerceIn(0, 255) shl 24) or (palette.appAccent and 0x00ffffff)
        ring.strokeWidth = 2f * density
        val outset = 4f * demoProgress * density
        canvas.drawRoundRect(key.rect.left - outset, key.rect.top - outset, key.rect.right + outset, key.rect.bottom + outset, 8f * density, 8f * density, ring)
      }
      textPaint.color = palette.appText
      val iconKey = key.id == "SHIFT" || key.id == "DEL" || key.id == "EMOJI"
      // scaledDensity makes label sizes follow the user's font scale.
      textPaint.textSize = (if (iconKey) 18f else if (function) 12f else 16f) * resources.displayMetrics.scaledDensity
      textPaint.typeface = Typeface.DEFAULT
      val label = when {
        function -> key.label
        // While SHIFT is held every letter is uppercase; otherwise only the letter pressed by a
        // second finger.
        shiftDown || uppercaseShown == key.id -> key.label.uppercase()
        else -> key.label
      }
      val drawLabel = when {
        key.id != "SPACE" -> label
        touching && gesture == TeachGesture.SPACE_HOLD -> "◀  移动光标  ▶"
        else -> ""
      }
      // ascent is negative, so subtracting half of descent + ascent centres the text vertically on
      // the key.
      canvas.drawText(drawLabel, key.rect.centerX(), key.rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }
    primary?.let { key ->
      if (touching && !held && needsHold()) {
        val progress = ((now - downAt) / HOLD_MS.toFloat()).coerceIn(0f, 1f)
        ring.color = palette.appAccent
        ring.strokeWidth = 3f * density
        val radius = min(key.rect.width(), key.rect.height()) * .42f
        canvas.drawArc(key.rect.centerX() - radius, key.rect.centerY() - radius, key.rect.centerX() + radius, key.rect.centerY() + radius, -90f, 360f * progress, false, ring)
      }
    }
    if (emojiOpen) drawEmojiStrip(canvas)
    if (!touching && !finished) drawDemo(canvas, now)
    if (success > 0f) drawSuccess(canvas)
    // Keeps frames coming while a touch shows the arc, the demo loops before completion, or the
    // success spring runs.
    if (touching || !finished || successSpring != null) postInvalidateOnAnimation()
  }

  /**
   * Gestures that show the hold arc; SHIFT_HOLD and SPACE_HOLD are not among them.
   */
  private fun needsHold() = gesture in listOf(TeachGesture.SPACE_LONG, TeachGesture.EMOJI_SLIDE, TeachGesture.LANG_HOLD, TeachGesture.NUMBER_HOLD)

  private fun drawEmojiStrip(canvas: Canvas) {
    if (emojiRects.isEmpty()) return
    val stripRect = RectF(emojiRects.first().left - 6f * density, emojiRects.first().top - 6f * density, emojiRects.last().right + 6f * density, emojiRects.first().bottom + 6f * density)
    keyPaint.color = palette.appSurface
    // keyPaint is shared with the keys, so the shadow is cleared right after the strip background.
    keyPaint.setShadowLayer(8f * density, 0f, 2f * density, 0x33000000)
    canvas.drawRoundRect(stripRect, 12f * density, 12f * density, keyPaint)
    keyPaint.clearShadowLayer()
    emojiRects.forEachIndexed { index, rect ->
      if (index == emojiHover) {
        keyPaint.color = palette.appActive
        canvas.drawRoundRect(rect, 8f * density, 8f * density, keyPaint)
      }
      textPaint.textSize = rect.height() * .52f
      canvas.drawText(emojis[index], rect.centerX(), rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }
  }

  // Animated finger showing how to perform the current gesture.
  private fun drawDemo(canvas: Canvas, now: Long) {
    val targetKey = key(target()) ?: return
    // 2200 ms demo cycle, p in [0, 1).
    val p = ((now - start) % 2200) / 2200f
    val startX = targetKey.rect.centerX()
    val startY = targetKey.rect.centerY()
    val distance = 56f * density
    val quad = when (gesture) {
      TeachGesture.SPACE_UP, TeachGesture.DELETE_UP -> {
        // Rises between p .15 and .65 with easing; at p = .4 the input is .5, ease gives .875,
        // about 49dp of the 56dp distance.
        val up = ease(((p - .15f) / .5f).coerceIn(0f, 1f))
        Quad(startX, startY - up * distance, fade(p), 0f)
      }
      TeachGesture.SPACE_HOLD -> {
        // One full sine swing over p .1 to .9, reaching 35% of the key width on each side.
        val side = sin(((p - .1f) / .8f).coerceIn(0f, 1f) * PI * 2).toFloat() * targetKey.rect.width() * .35f
        Quad(startX + side, startY, fade(p), 0f)
      }
      TeachGesture.SPACE_LONG, TeachGesture.LANG_HOLD, TeachGesture.NUMBER_HOLD -> Quad(startX, startY, fade(p), (p / .6f).coerceIn(0f, 1f))
      TeachGesture.SHIFT_HOLD -> Quad(startX, startY, fade(p), 0f)
      TeachGesture.EMOJI_SLIDE -> {
        // First 35% fills the hold ring in place; then over .35 to .8 the finger eases to the
        // third emoji, or stays on the key if the strip has no rects.
        val hold = (p / .35f).coerceIn(0f, 1f)
        val drag = ((p - .35f) / .45f).coerceIn(0f, 1f)
        val target = emojiRects.getOrNull(2)?.let { Pair(it.centerX(), it.centerY()) } ?: Pair(targetKey.rect.centerX(), targetKey.rect.centerY())
        Quad(startX + (target.first - startX) * ease(drag), startY + (target.second - startY) * ease(drag), fade(p), if (drag == 0f) hold else 0f)
      }
    }
    // Sets emojiOpen only to reuse drawEmojiStrip, then restores it so real touch state is not
    // changed.
    if (gesture == TeachGesture.EMOJI_SLIDE && p > .35f && p < .9f) {
      val before = emojiOpen
      emojiOpen = true
      drawEmojiStrip(canvas)
      emojiOpen = before
    }
    // A trail is drawn only for gestures where the finger moves.
    if (gesture != TeachGesture.LANG_HOLD && gesture != TeachGesture.NUMBER_HOLD && gesture != TeachGesture.SHIFT_HOLD && gesture != TeachGesture.SPACE_LONG) {
      trail.color = ((90 * quad.alpha).toInt() shl 24) or (palette.appAccent and 0x00ffffff)
      trail.strokeWidth = 10f * density
      val path = Path().apply { moveTo(startX, startY); lineTo(quad.x, quad.y) }
      canvas.drawPath(path, trail)
    }
    dot(canvas, quad.x, quad.y, quad.alpha)
    if (quad.ring > 0f) {
      ring.color = ((255 * quad.alpha).toInt() shl 24) or (palette.appAccent and 0x00ffffff)
      ring.strokeWidth = 3f * density
      val radius = 20f * density
      canvas.drawArc(quad.x - radius, quad.y - radius, quad.x + radius, quad.y + radius, -90f, 360f * quad.ring, false, ring)
    }
    // Second finger on "g": dim at .35 alpha before it arrives at p .35, drawn at the key centre
    // while arrive is in (0, .6), and 10dp above otherwise.
    if (gesture == TeachGesture.SHIFT_HOLD) {
      val targetLetter = key("g")
      if (targetLetter != null) {
        val arrive = ((p - .35f) / .3f).coerceIn(0f, 1f)
        val lifted = arrive > 0f && arrive < .6f
        dot(canvas, targetLetter.rect.centerX(), targetLetter.rect.centerY() - if (lifted) 0f else 10f * density, quad.alpha * if (arrive > 0f) 1f else .35f)
      }
    }
  }

  /**
   * Ramps in over the first 10% and out over the last 15%; t = .925 gives .5.
   */
  private fun fade(t: Float): Float = when {
    t < .1f -> t / .1f
    t > .85f -> ((1f - t) / .15f).coerceIn(0f, 1f)
    else -> 1f
  }

  /**
   * Three concentric circles: a faint accent halo, a white ring, an accent core, all scaled by
   * alpha.
   */
  private fun dot(canvas: Canvas, x: Float, y: Float, alpha: Float) {
    finger.color = ((70 * alpha).toInt() shl 24) or (palette.appAccent and 0x00ffffff)
    canvas.drawCircle(x, y, 20f * density, finger)
    finger.color = ((230 * alpha).toInt() shl 24) or 0x00ffffff
    canvas.drawCircle(x, y, 9f * density, finger)
    finger.color = ((200 * alpha).toInt() shl 24) or (palette.appAccent and 0x00ffffff)
    canvas.drawCircle(x, y, 6f * density, finger)
  }

  private fun drawSuccess(canvas: Canvas) {
    val cx = width / 2f
    val cy = height / 2f
    // Size scales with success, while the fill alpha below is capped at full.
    val radius = 30f * density * success
    finger.color = ((success.coerceAtMost(1f) * 235).toInt() shl 24) or (palette.appAccent and 0x00ffffff)
    canvas.drawCircle(cx, cy, radius, finger)
    ring.color = 0xffffffff.toInt()
    ring.strokeWidth = 4f * density
    val path = Path()
    path.moveTo(cx - 12f * density * success, cy)
    path.lineTo(cx - 3f * density * success, cy + 9f * density * success)
    path.lineTo(cx + 13f * density * success, cy - 9f * density * success)
    canvas.drawPath(path, ring)
  }

  /**
   * The finished guard makes each round complete only once; snapping to 0 restarts the mark from
   * nothing.
   */
  private fun complete() {
    if (finished) return
    finished = true
    performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    val spring = Motion.value(this) { value ->
      success = value
      invalidate()
    }
    successSpring = spring
    spring.snap(0f)
    spring.animateTo(1f, Motion.Tier.BRAND) {
      // Clearing successSpring lets onDraw stop requesting frames once the round is finished.
      successSpring = null
    }
    postDelayed({ onDone?.invoke(gesture) }, 750)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // After completion every touch is consumed without changing state, but for the lift, which
    // still ends the touch.
    if (finished && event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL) return true
    // Stops a scrolling parent from taking over drags and swipes.
    parent?.requestDisallowInterceptTouchEvent(true)
    val pointerIndex = event.actionIndex
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touching = true
        downAt = SystemClock.uptimeMillis()
        downX = event.x
        downY = event.y
        lastX = event.x
        lastY = event.y
        primary = keyAt(event.x, event.y)
        held = false
        emojiOpen = false
        emojiHover = -1
        // SHIFT held by the first finger enables uppercase for a second finger.
        if (primary?.id == "SHIFT") shiftDown = true
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        postDelayed(holdCheck, HOLD_MS)
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        val key = keyAt(event.getX(pointerIndex), event.getY(pointerIndex))
        // A second finger on a single-character (letter) key while SHIFT is held.
        if (shiftDown && key != null && key.id.length == 1) {
          uppercaseShown = key.id
          performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
          if (gesture == TeachGesture.SHIFT_HOLD) complete()
        }
      }
      MotionEvent.ACTION_MOVE -> {
        // Follows pointer id 0; when it is not found, coerceAtLeast(0) falls back to index 0.
        val index = event.findPointerIndex(event.getPointerId(0)).coerceAtLeast(0)
        lastX = event.getX(index)
        lastY = event.getY(index)
        val dy = downY - lastY
        val dx = lastX - downX
        when (gesture) {
          // dy is positive when moving up. Needs over 40dp and a mostly vertical path: dy 50dp
          // with dx 20dp passes. SPACE_UP also fails once the hold has fired.
          TeachGesture.SPACE_UP -> if (primary?.id == "SPACE" && !held && dy > 40f * density && abs(dy) > abs(dx)) complete()
          TeachGesture.SPACE_HOLD -> if (primary?.id == "SPACE" && abs(dx) > 36f * density && abs(dx) > abs(dy)) complete()
          TeachGesture.DELETE_UP -> if (primary?.id == "DEL" && dy > 40f * density && abs(dy) > abs(dx)) complete()
          TeachGesture.EMOJI_SLIDE -> if (emojiOpen) {
            // Hovers a cell when inside it, or anywhere in its column up to 24dp below it;
            // otherwise -1.
            emojiHover = emojiRects.indexOfFirst { it.contains(lastX, lastY) || (lastX >= it.left && lastX < it.right && lastY < it.bottom + 24f * density) }
          }
          else -> Unit
        }
        // Moving away cancels a pending hold, except while sliding to an emoji.
        if (primary != null && !held && hypot(dx, dy) > 12f * density && gesture != TeachGesture.EMOJI_SLIDE) {
          removeCallbacks(holdCheck)
        }
      }
      // Lifting the first finger that pressed SHIFT releases shift while a second finger may stay
      // down.
      MotionEvent.ACTION_POINTER_UP -> if (event.getPointerId(pointerIndex) == 0 && primary?.id == "SHIFT") {
        shiftDown = false
        uppercaseShown = null
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        removeCallbacks(holdCheck)
        // Must be checked before emojiHover is cleared below. A cancelled touch is no release.
        if (event.actionMasked == MotionEvent.ACTION_UP && gesture == TeachGesture.EMOJI_SLIDE && emojiOpen && emojiHover >= 0) complete()
        touching = false
        shiftDown = false
        uppercaseShown = null
        // After completion primary and the emoji state are kept so the final frame still shows
        // them.
        if (!finished) {
          emojiOpen = false
          emojiHover = -1
          held = false
          primary = null
        }
      }
    }
    invalidate()
    return true
  }

  override fun onDetachedFromWindow() {
    removeCallbacks(holdCheck)
    successSpring?.cancel()
    super.onDetachedFromWindow()
  }

  /**
   * Cubic ease-out: ease(.5) = .875.
   */
  private fun ease(value: Float) = 1f - (1f - value) * (1f - value) * (1f - value)

  /** ARGB mix of [a] and [b]: 0 gives a, 1 gives b. */
  private fun blend(a: Int, b: Int, t: Float) = ArgbEvaluator().evaluate(t, a, b) as Int

  companion object {
    /**
     * Delay for holdCheck and the full span of the hold arc.
     */
    private const val HOLD_MS = 420L
  }
}
