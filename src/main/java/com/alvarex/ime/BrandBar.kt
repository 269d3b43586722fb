/*
 * Draws a brand header that shrinks from 64dp to 44dp as a bound ScrollView scrolls. The
 * constructor adds the mark, wordmark, search button and bottom hairline to the frame, then calls
 * collapseTo(0f) to size them and, unless motion is reduced, springs them in. bind installs a
 * scroll listener that turns scrollY into a 0–1 progress for collapseTo. Search clicks go straight
 * to onSearch.
 */
package com.alvarex.ime

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/** Primary-surface brand header: mark, Chinese wordmark, and the search trigger. */
class BrandBar(
  context: Context,
  private val palette: AlvarexDesign,
  private val onSearch: () -> Unit,
) : FrameLayout(context) {
  private val density = palette.density
  private val expanded = (64f * density).toInt()
  private val collapsed = (44f * density).toInt()
  /**
   * Starts at -1 so the first collapseTo(0f) is not skipped by the equality check in collapseTo.
   */
  private var progress = -1f

  private val mark =
    ImageView(context).apply {
      setImageResource(R.drawable.ic_alvarex_mark)
      // The mark is decorative, so it has no description and is hidden from accessibility
      // services.
      contentDescription = null
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

  private val word =
    ImageView(context).apply {
      setImageResource(R.drawable.brand_wordmark)
      adjustViewBounds = true
      scaleType = ImageView.ScaleType.FIT_START
      contentDescription = "心宿输入法"
    }

  private val search =
    ImageView(context).apply {
      setImageResource(R.drawable.ic_app_search)
      imageTintList = ColorStateList.valueOf(palette.appIcon)
      contentDescription = "搜索设置"
      val padding = (10f * density).toInt()
      setPadding(padding, padding, padding, padding)
      background = palette.ripple(null, 20)
      isClickable = true
      isFocusable = true
      setOnClickListener { onSearch() }
      Motion.press(this, 0.90f)
    }

  private val hairline = View(context).apply {
    setBackgroundColor(palette.appSeparator)
    alpha = 0f
  }

  init {
    setBackgroundColor(palette.appBackground)
    addView(mark, FrameLayout.LayoutParams((32f * density).toInt(), (32f * density).toInt(), Gravity.CENTER_VERTICAL or Gravity.START))
    addView(word, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      (22f * density).toInt(),
      Gravity.CENTER_VERTICAL or Gravity.START,
    ))
    addView(search, FrameLayout.LayoutParams(
      (44f * density).toInt(),
      (44f * density).toInt(),
      Gravity.CENTER_VERTICAL or Gravity.END,
    ).apply { marginEnd = (6f * density).toInt() })
    addView(hairline, FrameLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      palette.hairline(),
      Gravity.BOTTOM,
    ))
    // The header is never laid out shorter than its fully collapsed height.
    minimumHeight = collapsed
    // Mark and wordmark sizes and margins are set only in collapseTo, so this call completes the
    // initial layout.
    collapseTo(0f)

    // Unless motion is reduced, the mark scales up and the wordmark slides in one beat later.
    if (!Motion.reduced(this)) {
      // These are the starting values; the springs below animate them back to their resting values
      // of full alpha, scale 1 and zero offset.
      mark.alpha = 0f
      mark.scaleX = 0.60f
      mark.scaleY = 0.60f
      word.alpha = 0f
      word.translationX = -8f * density
      post {
        Motion.spring(mark, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
        Motion.spring(mark, Motion.Prop.SCALE, 1f, Motion.Tier.BRAND)
        postDelayed({
          Motion.spring(word, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
          Motion.spring(word, Motion.Prop.X, 0f, Motion.Tier.SPATIAL)
        }, 70L)
      }
    }
  }

  private fun collapseTo(p: Float) {
    // Repeated scroll events with the same progress skip the layout pass.
    if (p == progress) return
    progress = p
    // Height is interpolated linearly, e.g. at density 2 (128 to 88 px) progress 0.5 gives 128 -
    // 40 × 0.5 = 108 px.
    val height = (expanded + (collapsed - expanded) * p).toInt()
    (layoutParams ?: LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height)).let {
      // Before the view is attached there are no layout params, so MATCH_PARENT LinearLayout
      // params are created. In both cases the params are assigned back so the new height takes
      // effect.
      it.height = height
      layoutParams = it
    }
    // The mark shrinks from 32dp to 24dp. The wordmark starts at 16 + markSize + 8 dp, so it stays
    // 8dp right of the mark: 56dp when expanded, 48dp when collapsed.
    val markSize = 32f - 8f * p
    (mark.layoutParams as LayoutParams).apply {
      width = (markSize * density).toInt()
      this.height = (markSize * density).toInt()
      marginStart = (16f * density).toInt()
    }
    (word.layoutParams as LayoutParams).apply {
      this.height = ((22f - 6f * p) * density).toInt()
      marginStart = ((16f + markSize + 8f) * density).toInt()
    }
    // The separator fades in with collapse and is fully opaque only at progress 1.
    hairline.alpha = p
    requestLayout()
  }

  /** Collapses the header as the ScrollView scrolls. */
  fun bind(scroll: ScrollView) {
    // Collapse completes over 1.6 times the height difference, e.g. 32 px at density 1, so scrollY
    // 16 gives progress 0.5.
    val distance = (expanded - collapsed) * 1.6f
    scroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
      collapseTo((scrollY / distance).coerceIn(0f, 1f))
    }
  }
}
