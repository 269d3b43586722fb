/*
 * Builds the keyboard appearance editor: a row of scheme buttons followed by six collapsible
 * groups whose controls edit a KeyboardTheme through the host. Each control derives a new theme
 * with copy() and sends it to host.preview while the user is still picking or dragging, and to
 * host.commit once the choice is final. The set of expanded group titles lives in openGroups and
 * survives rebuilds, so a rebuild reopens the same group without animation. attach stores a
 * rebuild closure over the container, and refresh and refreshQuietly replay it after resets,
 * scheme changes or outside updates. Opening one group collapses any other, and the floating-bar
 * group also asks the host to focus its preview.
 */
package com.alvarex.ime

import android.app.Activity
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Holds no theme of its own. Each builder reads host.current once to fill its controls, and
 * callbacks read host.current again when they fire, so a control's shown value stays as it was
 * until the next build.
 */
internal class StudioAppearance(
    private val activity: Activity,
    private val palette: AlvarexDesign,
    private val host: StudioHost,
) {
    private val density = palette.density
    /**
     * Rounds half up by adding 0.5 before truncating, e.g. with density 1.5, dp(5) gives 7.5 + 0.5
     * = 8.0, which becomes 8 px.
     */
    private fun dp(value: Int) = (value * density + 0.5f).toInt()

    /**
     * Kept for each group so one header's click handler can collapse the others: it needs their
     * body, chevron spring, header (for the spoken state) and floating flag. spring is null until
     * that body first animates, and afterwards holds the spring returned by the last expand call.
     */
    private class Entry(
        val title: String,
        val body: View,
        val chevron: Spring,
        var spring: Spring?,
        val header: View,
        val floating: Boolean,
    )

    /**
     * Titles of the expanded groups. build never clears it, so expansion carries over rebuilds;
     * the header handler keeps it to at most one title.
     */
    private val openGroups = linkedSetOf<String>()
    /**
     * Cleared at the start of every build and refilled by group, so click handlers only ever reach
     * the views of the current build.
     */
    private val entries = mutableListOf<Entry>()
    /**
     * Stays null until attach, so refresh does nothing before then.
     */
    private var rebuild: (() -> Unit)? = null
    private var root: LinearLayout? = null

    /**
     * A null group leaves the current expansion as it is; otherwise this behaves like openOnly.
     * Both only edit the set, so the change shows at the next build.
     */
    fun open(group: String?) {
        if (group != null) {
            openGroups.clear()
            openGroups.add(group)
        }
    }

    fun openOnly(group: String) {
        openGroups.clear()
        openGroups.add(group)
    }

    /**
     * This class only reads it, and only while building the candidate group, so a change shows up
     * after the next rebuild.
     */
    var candidateAdjusted = false


    /**
     * Clearing both the container and entries first lets the same container be rebuilt without
     * duplicating rows; the call order below is the on-screen order, and a 24 dp spacer ends the
     * list.
     */
    fun build(container: LinearLayout) {
        container.removeAllViews()
        entries.clear()

        // ── 方案分享 ──
        schemes(container)

        // ── 分组（默认全部折叠） ──
        group(container, "背景", "颜色、渐变、透明度与照片背景", false) { background(it) }
        group(container, "按键", "大小、间距、圆角、颜色与阴影", false) { keys(it) }
        group(container, "按键文字", "大小写、显示、颜色、字号与阴影", false) { labels(it) }
        group(container, "候选字", "选中与未选中颜色、字体、字重、字号", false) { candidates(it) }
        group(container, "选中框", "开关、颜色、透明度、大小、圆角与阴影", false) { highlight(it) }
        group(container, "悬浮候选栏", "颜色、透明度、阴影、边距与间距", true) { floating(it) }


        container.addView(View(activity), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)))
    }

    // ── 分组（手风琴：同一时间只展开一组；可选展开时聚焦预览候选栏） ──
    private fun group(container: LinearLayout, title: String, summary: String, floatingPreview: Boolean, fill: (AppSettingsUi) -> Unit) {
        // A group expanded at build time starts with its chevron at 90 degrees and its body
        // visible, so a rebuild restores it without animating.
        val expandedAtBuild = openGroups.contains(title)
        val chevron = ImageView(activity).apply {
            setImageResource(R.drawable.ic_app_chevron)
            imageTintList = ColorStateList.valueOf(palette.appTertiary)
            rotation = if (expandedAtBuild) 90f else 0f
            // The chevron is hidden from accessibility services; the header's contentDescription
            // suffix carries the expanded or collapsed state instead.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = palette.shape(palette.appSurface, 10)
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(activity).apply { text = title; textSize = 16f; setTextColor(palette.appText); typeface = palette.appSemibold() })
                addView(TextView(activity).apply {
                    text = summary; textSize = 12f; setTextColor(palette.appSecondary)
                    setPadding(0, dp(2), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(chevron, LinearLayout.LayoutParams(dp(16), dp(16)))
            isClickable = true
            isFocusable = true
            contentDescription = title + if (expandedAtBuild) "，已展开" else "，已折叠"
        }
        StudioMotion.pressable(header, 0.985f)
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (expandedAtBuild) View.VISIBLE else View.GONE
        }
        // fill runs before the reset link is appended, so the link is always the last row of the
        // group.
        val ui = AppSettingsUi(activity, body, palette)
        fill(ui)
        // 分组底部：恢复该分组默认
        ui.gap()
        body.addView(TextView(activity).apply {
            text = "恢复「$title」默认"; textSize = 12f; setTextColor(palette.appAccent)
            setPadding(dp(16), 0, dp(16), dp(12))
            setOnClickListener {
                // The reset is computed from host.current at click time; the full refresh then
                // makes every control re-read the restored values, and the group stays open
                // because openGroups is untouched.
                host.commit(resetGroup(title, host.current))
                refresh()
            }
        })
        // Snapping to the rotation set at build time makes the first animateTo start from the
        // shown angle.
        val chevronSpring = StudioMotion.spatial { chevron.rotation = it }.also { it.snap(chevron.rotation) }
        val entry = Entry(title, body, chevronSpring, null, header, floatingPreview)
        entries.add(entry)
        header.setOnClickListener {
            // Reads openGroups at click time rather than expandedAtBuild, because expansion
            // changes between clicks without a rebuild.
            val nowExpanded = openGroups.contains(title)
            val willOpen = !nowExpanded
            // 手风琴：展开前收起其他已展开分组
            if (willOpen) entries.filter { it !== entry && openGroups.contains(it.title) }.forEach {
                openGroups.remove(it.title)
                it.header.contentDescription = it.title + "，已折叠"
                it.chevron.animateTo(0f)
                it.spring = StudioMotion.expand(it.body, false, it.spring)
                if (it.floating) host.focusFloatingPreview(false)
            }
            // Clicking the header of the open group only removes it, which leaves no group
            // expanded.
            if (willOpen) openGroups.add(title) else openGroups.remove(title)
            header.contentDescription = title + if (willOpen) "，已展开" else "，已折叠"
            chevronSpring.animateTo(if (willOpen) 90f else 0f)
            entry.spring = StudioMotion.expand(body, willOpen, entry.spring)
            // Only the floating-bar group changes the preview focus; others leave it alone.
            if (floatingPreview) host.focusFloatingPreview(willOpen)
        }
        container.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
            it.topMargin = dp(12); it.marginStart = dp(16); it.marginEnd = dp(16)
        })
        container.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    }

    // attach：记住容器并构建内容，之后可按当前状态重建
    fun attach(container: LinearLayout) {
        // The closure captures this container, so later refresh calls rebuild the same view.
        root = container
        rebuild = { build(container) }
        build(container)
    }

    // 按当前状态重建
    private fun refresh() {
        rebuild?.invoke()
    }

    // 静默重建：保持滚动位置
    fun refreshQuietly() {
        // Returns early before attach or while the container is still empty, so this can never
        // build the screen for the first time.
        val container = root ?: return
        if (container.childCount == 0) return
        // The scroll offset is kept only when the container's direct parent is a ScrollView. The
        // restore is posted so it runs after the new rows have been laid out.
        val scroll = container.parent as? ScrollView
        val pos = scroll?.scrollY ?: 0
        rebuild?.invoke()
        if (scroll != null) scroll.post { scroll.scrollTo(0, pos) }
    }

    // ── 「恢复某分组默认」：仅改该分组对应主题键为默认，其余保留 ──
    private fun resetGroup(title: String, t: KeyboardTheme): KeyboardTheme {
        // Only the chosen group's fields change, taken from the default theme d or set to literal
        // values; every other field is copied from t. The -1f values rely on slider showing a
        // negative value as its default when the range starts at 0 or above. Any title other than
        // the five named falls to the last branch and resets the floating-bar fields.
        val d = KeyboardTheme()
        return when (title) {
            "背景" -> {
                BackgroundImage.clear(activity) // 顺带清掉照片背景文件
                t.copy(
                    backgroundColor = d.backgroundColor,
                    backgroundColorEnd = d.backgroundColorEnd,
                    backgroundAngle = d.backgroundAngle,
                    backgroundAlpha = d.backgroundAlpha,
                    backgroundImage = null,
                    backgroundBlur = d.backgroundBlur,
                    backgroundDim = d.backgroundDim,
                    imageBrightness = d.imageBrightness, imageContrast = d.imageContrast,
                    imageSaturation = d.imageSaturation, imageVignette = d.imageVignette,
                    imageCrop = null
                )
            }
            "按键" -> {
                // 按键大小保存在偏好设置中，需一并复位
                host.prefs.heightScale = 1f
                // Key size lives in the preferences, not in the theme, which is why heightScale is
                // reset above before the copy.
                t.copy(
                    keyGap = -1f, rowGap = -1f, keyRadius = -1f,
                    keyColor = 0, keyFunctionColor = 0,
                    keyPressedColor = 0, keyAlpha = 1f,
                    keyShadowColor = 0, keyShadowRadius = -1f,
                    keyShadowDy = -1f
                )
            }
            "按键文字" -> t.copy(
                keyLabelColor = 0, keyLabelSize = -1f,
                keyLabelAlpha = 1f,
                keyLabelShadowColor = 0, keyLabelShadowRadius = 0f,
                keyLabelCase = 0, keyLabelHidden = false
            )
            "候选字" -> t.copy(
                candidateSelectedColor = 0,
                candidateColor = 0,
                candidateWeight = 400, candidateSize = -1f, candidateFont = null
            )
            "选中框" -> t.copy(
                highlightEnabled = true, highlightColor = 0,
                highlightAlpha = 1f, highlightPadding = -1f,
                highlightRadius = -1f, highlightShadow = 0f
            )
            else -> t.copy(
                floatColor = 0,
                floatAlpha = 1f, floatShadow = -1f,
                floatPaddingVertical = -1f,
                floatMarginHorizontal = -1f, floatGap = -1f
            )
        }
    }

    // ── 方案：我的方案、导入与导出 ──
    private fun schemes(container: LinearLayout) {
        // Three buttons of equal weight share the bar's width.
        val bar = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(16), 0)
        }
        fun btn(label: String, primary: Boolean, block: () -> Unit) {
            val b = Button(activity).apply {
                text = label; palette.styleAppButton(this, primary); setOnClickListener { block() }
            }
            bar.addView(b, LinearLayout.LayoutParams(0, dp(36), 1f).also {
                // childCount is read before addView, so the first button gets no start margin and
                // each later one gets 8 dp.
                if (bar.childCount > 0) it.marginStart = dp(8)
            })
        }
        btn("我的方案", false) { schemeMenu() }
        btn("导入", false) { host.importTheme() }
        btn("导出", false) { host.exportTheme() }
        container.addView(bar)
    }

    // 「我的方案」菜单：保存当前外观 / 应用或删除已有方案 / 恢复全部默认外观
    private fun schemeMenu() {
        // The menu is built from names read when it opens: index 0 saves, the last index resets
        // everything, and anything in between applies names[which - 1]. With two saved names there
        // are four items, and which = 2 picks names[1].
        val names = StudioSchemes.themeNames(activity)
        val items = buildList {
            add("将当前外观保存为方案…")
            addAll(names.map { "应用「$it」" })
            add("恢复全部默认外观")
        }
        settingsDialog(activity).setTitle("我的外观方案").setItems(items.toTypedArray()) { _, which ->
            when {
                // Suggests the next number, e.g. with two saved schemes the default name ends in
                // 3. Saving leaves the theme unchanged, so there is no refresh.
                which == 0 -> askName("方案名称", "我的外观 ${names.size + 1}") { name ->
                    StudioSchemes.saveTheme(activity, name, host.current)
                    host.toast("已保存方案「$name」")
                }
                which == items.size - 1 -> settingsDialog(activity, true)
                    .setTitle("恢复全部默认外观？")
                    .setMessage("键盘、候选栏与悬浮候选栏的外观将恢复为默认值；已保存的方案不受影响。")
                    .setPositiveButton("恢复") { _, _ ->
                        BackgroundImage.clear(activity)
                        // Resetting the theme alone would keep the key size, because that value is
                        // stored in the preferences.
                        host.prefs.heightScale = 1f
                        host.commit(KeyboardTheme())
                        refresh()
                    }
                    .setNegativeButton("取消", null).show()
                else -> {
                    val name = names[which - 1]
                    settingsDialog(activity).setTitle("「$name」").setItems(arrayOf("应用此方案", "删除此方案")) { _, action ->
                        if (action == 0) {
                            // If loadTheme returns null, nothing is committed and no toast is
                            // shown. Deleting does not refresh, because this screen does not list
                            // schemes.
                            StudioSchemes.loadTheme(activity, name)?.let {
                                host.commit(it); refresh(); host.toast("已应用「$name」")
                            }
                        } else {
                            StudioSchemes.deleteTheme(activity, name)
                            host.toast("已删除「$name」")
                        }
                    }.show()
                }
            }
        }.setNegativeButton("取消", null).show()
    }

    // 取名对话框
    fun askName(title: String, initial: String, done: (String) -> Unit) {
        // The initial text is selected so that typing replaces it.
        val input = EditText(activity).apply {
            setText(initial); setSingleLine(); palette.styleAppField(this); selectAll()
        }
        val wrap = FrameLayout(activity).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)))
        }
        // The name is trimmed and cut to 24 characters; a blank result is dropped, and done is not
        // called.
        settingsDialog(activity).setTitle(title).setView(wrap).setPositiveButton("保存") { _, _ ->
            input.text.toString().trim().take(24).takeIf { it.isNotEmpty() }?.let(done)
        }.setNegativeButton("取消", null).show()
    }

    // ── 通用控件 ──
    private fun color(
        ui: AppSettingsUi,
        title: String,
        value: Int,
        fallback: Int,
        alpha: Boolean = true,
        follow: Boolean = true,
        set: (KeyboardTheme, Int) -> KeyboardTheme
    ) {
        // update is lateinit because the row's own click callback must call the updater that
        // colorRow returns. displayed tracks the last committed color, so reopening the picker
        // starts from it rather than from the stale value captured at build. base is read when the
        // picker opens; a preview with changed == 0 shows displayed again.
        lateinit var update: (Int) -> Unit
        var displayed = value
        update = ui.colorRow(title, value) {
            val base = host.current
            ColorPicker.show(activity, palette, title, displayed, fallback, follow, alpha, { changed ->
                host.preview(set(base, if (changed == 0) displayed else changed))
            }, { next ->
                displayed = next
                host.commit(set(base, next))
                update(next)
            })
        }


    }

    // 拖动滑杆：拖动时实时预览，松手才提交
    private fun slider(
        ui: AppSettingsUi,
        title: String,
        value: Float,
        default: Float,
        min: Float,
        max: Float,
        steps: Int,
        format: (Float) -> String,
        set: (KeyboardTheme, Float) -> KeyboardTheme
    ) {
        // A negative stored value with a range starting at 0 or above means unset, so the default
        // is shown instead, e.g. keyGap -1 shows 6 dp. Ranges that go below 0, such as brightness,
        // keep negative values as real values.
        val shownValue = if (value < 0 && min >= 0) default else value
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(4))
        }
        val number = ui.label(format(shownValue), 14f, palette.appSecondary).apply {
            // Tabular figures keep the number's width steady while it changes during a drag.
            fontFeatureSettings = "tnum"
        }
        container.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ui.label(title), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(number)
        })
        val seek = palette.appSlider(activity).apply {
            contentDescription = title
            this.max = steps
            // Maps the value to a step and clamps stored values outside the range, e.g. keyGap 6
            // in the range 0 to 16 with 32 steps gives 6 / 16 * 32 = 12.
            progress = ((shownValue - min) / (max - min) * steps).roundToInt().coerceIn(0, steps)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Captured when the listener is created and taken again at each touch start, so
                // every drag previews against the theme as it was when the drag began.
                private var base = host.current
                private var dragging = false
                override fun onProgressChanged(seekBar: SeekBar, p: Int, fromUser: Boolean) {
                    if (!fromUser) return
                    // The inverse of the progress mapping: step 12 of 32 over 0 to 16 gives 0 + 16
                    // * 12 / 32 = 6.
                    val v = min + (max - min) * p / steps
                    number.text = format(v)
                    // 拖动中只预览，松手才提交
                    if (dragging) host.preview(set(base, v)) else host.commit(set(host.current, v))
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) { base = host.current; dragging = true }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    dragging = false
                    // The final value is recomputed from the released progress and committed
                    // against the theme captured at touch start.
                    host.commit(set(base, min + (max - min) * seekBar.progress / steps))
                }
            })
        }
        container.addView(seek, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)))
        ui.row(container)
    }

    /**
     * Turns a fraction into a whole percent, e.g. 0.35 gives "35%".
     */
    private fun percent(value: Float): String = "${(value * 100).roundToInt()}%"
    private fun dpText(value: Float): String = "${value.roundToInt()} dp"
    /**
     * Shows 0.2 as "+20" and -0.3 as "-30". Below the 0.005 threshold no plus sign is added, so
     * 0.004 shows as "0", not "+0".
     */
    private fun signed(value: Float): String = "${if (value > 0.005f) "+" else ""}${(value * 100).roundToInt()}"

    // ── 背景 ──
    private fun background(ui: AppSettingsUi) {
        val t = host.current
        // 颜色缺省时以当前深浅色材质的底色为准
        val prefs = host.prefs
        // The fallback colors come from the material for the current light or dark setting, so
        // they match what the keyboard draws when a color is unset.
        val mt = KeyboardMaterial(prefs.isDark(activity.resources), density)
        color(ui, "背景颜色", t.backgroundColor, mt.board, false) { th, v ->
            th.copy(backgroundColor = v)
        }
        color(ui, "渐变终点色", t.backgroundColorEnd, mt.board, false) { th, v ->
            th.copy(backgroundColorEnd = v)
        }
        val angles = listOf(90, 0, 45, 135)
        // The angle list follows the label order. A stored angle that is not in the list shows as
        // the first option, while 45 shows as index 2.
        ui.choice("渐变方向", listOf("上 → 下", "左 → 右", "左上 → 右下", "右上 → 左下"), angles.indexOf(t.backgroundAngle).coerceAtLeast(0)) { index ->
            host.commit(host.current.copy(backgroundAngle = angles[index]))
        }
        slider(ui, "背景不透明度", t.backgroundAlpha, 1f, 0f, 1f, 100, ::percent) { th, v -> th.copy(backgroundAlpha = v) }
        ui.note("渐变终点色设为「跟随主题」时为纯色背景。")
        ui.gap()

        // ── 照片背景 ──
        val hasPhoto = t.backgroundImage != null && BackgroundImage.hasSource(activity)
        ui.value("照片背景", if (hasPhoto) "已设置" else "未设置", 0) { host.pickImage() }
        if (hasPhoto) {
            ui.value("重新裁剪", "", 0) { host.recropImage() }
            // 模糊：0–25
            imageSlider(ui, "模糊", t.backgroundBlur, 0f, 0f, 25f, { "${it.roundToInt()}" }) { th, v -> th.copy(backgroundBlur = v) }
            imageSlider(ui, "亮度", t.imageBrightness, 0f, -1f, 1f, ::signed) { th, v -> th.copy(imageBrightness = v) }
            imageSlider(ui, "对比度", t.imageContrast, 1f, 0.5f, 1.5f, ::percent) { th, v -> th.copy(imageContrast = v) }
            imageSlider(ui, "饱和度", t.imageSaturation, 1f, 0f, 2f, ::percent) { th, v -> th.copy(imageSaturation = v) }
            imageSlider(ui, "暗角", t.imageVignette, 0f, 0f, 1f, ::percent) { th, v -> th.copy(imageVignette = v) }
            imageSlider(ui, "暗化", t.backgroundDim, 0f, 0f, 0.8f, ::percent) { th, v -> th.copy(backgroundDim = v) }
            ui.action("移除照片背景", dangerous = true) {
                BackgroundImage.clear(activity)
                host.commit(host.current.copy(backgroundImage = null, imageCrop = null))
                // The refresh removes the photo-only rows that no longer apply.
                refresh()
            }
            ui.note("模糊、亮度、对比度、饱和度与暗角在松手后重新生成背景图，不影响原图。")
        }
    }

    // 照片背景调整滑杆（固定 100 级）
    private fun imageSlider(
        ui: AppSettingsUi,
        title: String,
        value: Float,
        default: Float,
        min: Float,
        max: Float,
        format: (Float) -> String,
        set: (KeyboardTheme, Float) -> KeyboardTheme
    ) {
        // Always 100 steps, e.g. blur over 0 to 25 moves 0.25 per step.
        slider(ui, title, value, default, min, max, 100, format, set)
    }

    // ── 按键 ──
    private fun keys(ui: AppSettingsUi) {
        val t = host.current
        val prefs = host.prefs
        val mt = KeyboardMaterial(prefs.isDark(activity.resources), density)
        // The setter writes the preference as a side effect and returns an unchanged copy. Because
        // slider calls set for previews too, the preference is written on every drag move as well
        // as on commit.
        slider(ui, "按键大小", prefs.heightScale, 1f, 0.85f, 1.25f, 40, ::percent) { th, v ->
            prefs.heightScale = v
            th.copy()
        }
        slider(ui, "按键间距", t.keyGap, 6f, 0f, 16f, 32, ::dpText) { th, v -> th.copy(keyGap = v) }
        slider(ui, "行间距", t.rowGap, 11f, 0f, 24f, 48, ::dpText) { th, v -> th.copy(rowGap = v) }
        slider(ui, "圆角", t.keyRadius, 8f, 0f, 22f, 44, ::dpText) { th, v -> th.copy(keyRadius = v) }
        ui.gap()
        color(ui, "字母键颜色", t.keyColor, mt.letter) { th, v -> th.copy(keyColor = v) }
        color(ui, "功能键颜色", t.keyFunctionColor, mt.function) { th, v -> th.copy(keyFunctionColor = v) }
        color(ui, "按下颜色", t.keyPressedColor, mt.pressed) { th, v -> th.copy(keyPressedColor = v) }
        slider(ui, "按键不透明度", t.keyAlpha, 1f, 0f, 1f, 100, ::percent) { th, v -> th.copy(keyAlpha = v) }
        ui.gap()
        color(ui, "阴影颜色", t.keyShadowColor, 0x33000000) { th, v -> th.copy(keyShadowColor = v) }
        slider(ui, "阴影模糊", t.keyShadowRadius, 0f, 0f, 12f, 24, ::dpText) { th, v -> th.copy(keyShadowRadius = v) }
        slider(ui, "阴影偏移", t.keyShadowDy, 0f, 0f, 8f, 16, ::dpText) { th, v -> th.copy(keyShadowDy = v) }
    }

    // ── 按键文字 ──
    private fun labels(ui: AppSettingsUi) {
        val t = host.current
        val prefs = host.prefs
        val mt = KeyboardMaterial(prefs.isDark(activity.resources), density)
        // The chosen index is stored as keyLabelCase directly, so the option order is the stored
        // encoding.
        ui.choice("字母显示", listOf("跟随大小写状态", "始终大写", "始终小写"), t.keyLabelCase) { index ->
            host.commit(host.current.copy(keyLabelCase = index))
        }
        ui.toggle("隐藏字母", t.keyLabelHidden) { host.commit(host.current.copy(keyLabelHidden = it)) }
        ui.note("隐藏后字母键不显示文字，适合盲打；功能键图标不受影响。")
        ui.gap()
        color(ui, "文字颜色", t.keyLabelColor, mt.text) { th, v -> th.copy(keyLabelColor = v) }
        slider(ui, "字号", t.keyLabelSize, 22f, 12f, 32f, 40, { "${it.roundToInt()} sp" }) { th, v -> th.copy(keyLabelSize = v) }
        slider(ui, "文字不透明度", t.keyLabelAlpha, 1f, 0.2f, 1f, 80, ::percent) { th, v -> th.copy(keyLabelAlpha = v) }
        color(ui, "文字阴影颜色", t.keyLabelShadowColor, 0x66000000) { th, v -> th.copy(keyLabelShadowColor = v) }
        slider(ui, "文字阴影大小", t.keyLabelShadowRadius, 0f, 0f, 8f, 16, ::dpText) { th, v -> th.copy(keyLabelShadowRadius = v) }
    }

    // ── 候选字 ──
    private fun candidates(ui: AppSettingsUi) {
        val t = host.current
        val prefs = host.prefs
        val mt = KeyboardMaterial(prefs.isDark(activity.resources), density)
        // Shown only if the flag was already set when this group was built.
        if (candidateAdjusted) ui.note("所选候选颜色与背景过于接近，键盘上已自动调整为可辨认的颜色。")
        color(ui, "选中候选颜色", t.candidateSelectedColor, 0xFFFFFFFF.toInt(), false) { th, v -> th.copy(candidateSelectedColor = v) }
        color(ui, "未选中候选颜色", t.candidateColor, mt.secondary, false) { th, v -> th.copy(candidateColor = v) }
        ui.note("未选中候选始终保持清晰可辨的灰度：若所选颜色与背景或选中候选过于接近，键盘会自动调整到可辨认的颜色。")
        ui.gap()
        // A stored "system" counts as no imported font.
        val font = t.candidateFont?.takeIf { it != "system" }
        ui.value("字体", if (font != null) "已导入字体" else "系统默认", 0) {
            // The reset option is offered only when a font is imported, so any index other than 0
            // means reset.
            val items = if (font != null) arrayOf("导入字体文件…", "恢复系统默认") else arrayOf("导入字体文件…")
            settingsDialog(activity).setTitle("候选字体").setItems(items) { _, which ->
                if (which == 0) host.pickFont()
                else {
                    host.commit(host.current.copy(candidateFont = null))
                    refresh()
                }
            }.setNegativeButton("取消", null).show()
        }
        val weights = listOf(300, 400, 500, 700)
        // A weight not in the list shows as index 1, the 400 option.
        ui.choice("字重", listOf("细", "常规", "中等", "粗"), weights.indexOf(t.candidateWeight).takeIf { it >= 0 } ?: 1) { index ->
            host.commit(host.current.copy(candidateWeight = weights[index]))
        }
        // An unset size shows the candidate size from the preferences rather than a fixed number.
        slider(ui, "字号", t.candidateSize, host.prefs.candidateSize, 14f, 28f, 28, { "${it.roundToInt()} sp" }) { th, v -> th.copy(candidateSize = v) }
        ui.note("支持 .ttf 与 .otf 字体文件，导入的字体只保存在本机。")
    }

    // ── 选中框 ──
    private fun highlight(ui: AppSettingsUi) {
        val t = host.current
        val prefs = host.prefs
        val mt = KeyboardMaterial(prefs.isDark(activity.resources), density)
        ui.toggle("显示选中框", t.highlightEnabled) { host.commit(host.current.copy(highlightEnabled = it)) }
        color(ui, "选中框颜色", t.highlightColor, mt.accentFill, false) { th, v -> th.copy(highlightColor = v) }
        slider(ui, "不透明度", t.highlightAlpha, 1f, 0.1f, 1f, 90, ::percent) { th, v -> th.copy(highlightAlpha = v) }
        slider(ui, "大小（上下内缩）", t.highlightPadding, 6f, 0f, 14f, 28, ::dpText) { th, v -> th.copy(highlightPadding = v) }
        slider(ui, "圆角", t.highlightRadius, 9f, 0f, 20f, 40, ::dpText) { th, v -> th.copy(highlightRadius = v) }
        slider(ui, "阴影", t.highlightShadow, 0f, 0f, 12f, 24, ::dpText) { th, v -> th.copy(highlightShadow = v) }

    }

    // ── 悬浮候选栏（作用于未停靠的悬浮形态） ──
    private fun floating(ui: AppSettingsUi) {
        val t = host.current
        val prefs = host.prefs
        val mt = KeyboardMaterial(prefs.isDark(activity.resources), density)
        // Shown while the bar is docked; the controls below still edit the floating-bar fields.
        if (host.prefs.candidateDocked) {
            ui.note("当前候选栏为停靠样式；以下设置在「候选栏样式」切换为悬浮后生效，预览已切换为悬浮效果。")
        }
        color(ui, "背景颜色", t.floatColor, mt.surface, false) { th, v -> th.copy(floatColor = v) }
        slider(ui, "不透明度", t.floatAlpha, 1f, 0.2f, 1f, 80, ::percent) { th, v -> th.copy(floatAlpha = v) }
        slider(ui, "阴影", t.floatShadow, 2f, 0f, 24f, 48, ::dpText) { th, v -> th.copy(floatShadow = v) }
        slider(ui, "上下边距", t.floatPaddingVertical, 2f, 0f, 20f, 40, ::dpText) { th, v -> th.copy(floatPaddingVertical = v) }
        slider(ui, "左右边距", t.floatMarginHorizontal, 4f, 0f, 48f, 48, ::dpText) { th, v -> th.copy(floatMarginHorizontal = v) }
        slider(ui, "与键盘的间距", t.floatGap, 4f, 0f, 48f, 48, ::dpText) { th, v -> th.copy(floatGap = v) }

    }
}
