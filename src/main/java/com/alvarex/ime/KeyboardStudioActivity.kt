/*
 * Runs a two-mode keyboard editor (layout and appearance) above a live edit keyboard, with a top
 * bar for undo, redo, save and extra actions, plus a slide-in page for trying the result. Every
 * edit goes through the StudioDraft held in draft. Its onChange callback calls onDraftChanged,
 * which rebuilds the edit keyboard and any open preview, re-renders the active editor panel and
 * refreshes the bar. File picks go out through startActivityForResult. onActivityResult then hands
 * their work to background(), which runs it on a worker thread and posts the result back through
 * the main-looper handler. onCreate must set prefs, palette and draft before building views, and
 * must build views before it assigns draft.onChange.
 */
package com.alvarex.ime

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

/**
 * Serves as the draft host for the theme renderer and the layouts, and as the StudioHost that the
 * appearance panel calls back into for previews, commits, pickers and toasts.
 */
class KeyboardStudioActivity : Activity(), KeyboardThemeRenderer.DraftHost, KeyboardLayouts.DraftHost, StudioHost {
    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_GROUP = "group"
        /**
         * These request codes are the only way onActivityResult tells apart which picker returned;
         * each maps to one branch there.
         */
        private const val REQ_IMAGE = 71
        private const val REQ_FONT = 72
        private const val REQ_THEME_IMPORT = 73
        private const val REQ_THEME_EXPORT = 74
        private const val REQ_LAYOUT_IMPORT = 75
        private const val REQ_LAYOUT_EXPORT = 76
    }

    override lateinit var prefs: KeyboardPreferences
    private lateinit var palette: AlvarexDesign
    internal lateinit var draft: StudioDraft
    internal lateinit var appearance: StudioAppearance
    private lateinit var layoutEditor: StudioLayoutEditor
    private lateinit var editKeyboard: StudioEditKeyboard
    private lateinit var content: FrameLayout
    private lateinit var editor: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var segment: StudioSegment
    private lateinit var status: TextView
    private lateinit var undoButton: TextView
    private lateinit var redoButton: TextView
    private lateinit var saveButton: Button
    /**
     * Worker threads post their results through this main-looper handler, so views and draft are
     * only touched on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each background render takes the next value. A finished render is applied only if its value
     * is still the latest, so an older render that finishes late cannot overwrite a newer one.
     */
    private var renderToken = 0
    /**
     * 0 shows the layout editor and 1 shows the appearance editor, matching the segment labels'
     * order.
     */
    private var mode = 0
    /**
     * This is non-null only while the preview overlay is shown. Its tag holds the refresh lambda
     * that refreshPreview invokes.
     */
    private var previewPage: View? = null
    /**
     * These two are written inside a background task on a worker thread and read in the done
     * callback on the main thread.
     */
    @Volatile private var fontPath: String? = null
    @Volatile private var imported: KeyboardTheme? = null

    /**
     * The pair is keyboard id to page id. It starts on the first keyboard's letters page until
     * onCreate replaces it with defaultTarget().
     */
    var target: Pair<String, String> = KeyboardLayouts.keyboards.first().id to "letters"
        private set
    /**
     * This holds a slot id in the row * 1000 + column form that slotAt decodes, or -1 when nothing
     * is selected.
     */
    var selected = -1
        private set

    /**
     * Both draft accessors return null until onCreate has assigned draft, so a caller asking early
     * gets no draft instead of an uninitialized-property exception.
     */
    override val draftTheme: KeyboardTheme?
        get() = if (::draft.isInitialized) draft.shownTheme else null

    override fun draftLayout(keyboard: String, page: String): List<List<KeySlot>>? =
        if (::draft.isInitialized) draft.draftLayout(keyboard, page) else null

    override val current: KeyboardTheme
        get() = draft.theme

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // The override has to be applied here because ContextThemeWrapper only accepts
        // applyOverrideConfiguration before resources are first used.
        appThemeOverride(newBase)?.let(::applyOverrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = KeyboardPreferences(this)
        palette = AlvarexDesign(
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
            resources.displayMetrics.density,
        )
        draft = StudioDraft(this, prefs)
        target = defaultTarget()
        // Saved state wins over the launch intent. A restored bundle without the key still yields
        // 0, the layout mode.
        mode = savedInstanceState?.getInt(EXTRA_MODE) ?: intent.getIntExtra(EXTRA_MODE, 0)
        window.statusBarColor = palette.appBackground
        window.navigationBarColor = Color.TRANSPARENT
        // The window draws edge to edge on both code paths. The top inset is then applied as
        // padding by the listener installed in build().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
        else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
        appearance = StudioAppearance(this, palette, this)
        appearance.open(intent.getStringExtra(EXTRA_GROUP))
        layoutEditor = StudioLayoutEditor(this, palette)
        content = build()
        setContentView(content)
        // The callback is wired only after build(), because onDraftChanged touches editKeyboard,
        // the editors and the bar views that build() creates.
        draft.onChange = { onDraftChanged() }
        showMode(mode, false)
        updateBar()
        // On API 33 and above back goes through this callback. Older versions reach leave()
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        ) { leave() }
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = leave()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_MODE, mode)
    }

    /**
     * Rounds to the nearest pixel: 44 at density 2.75 gives 121 + .5, which truncates to 121.
     */
    private fun dp(value: Int) = (value * palette.density + .5f).toInt()

    /**
     * Picks the keyboard matching the input mode preference. For example, mode "qwerty" with
     * layoutStyle "simple" gives "qwerty.simple", and any id not found falls back to the first
     * keyboard. The page is always "letters".
     */
    private fun defaultTarget(): Pair<String, String> {
        val style = if (prefs.store.getString("layoutStyle", "default") == "simple") "simple" else "default"
        val keyboardId = when (prefs.mode) {
            "nineKey" -> "nine"
            "stroke" -> "stroke"
            else -> "qwerty.$style"
        }
        val found = KeyboardLayouts.keyboards.firstOrNull { it.id == keyboardId }?.id
            ?: KeyboardLayouts.keyboards.first().id
        return found to "letters"
    }

    /**
     * Stacks, top to bottom: the bar, the mode switcher with the preview button, the scrolling
     * editor (weight 1, so it takes the leftover height), a hairline, and the edit keyboard. All
     * of it sits in a FrameLayout root so the preview page can overlay it.
     */
    private fun build(): FrameLayout {
        val root = FrameLayout(this)
        val main = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(palette.appBackground) }
        // The window no longer fits system windows, so the status bar height is added here as top
        // padding.
        main.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(0, insets.systemWindowInsetTop, 0, 0)
            insets
        }
        main.addView(topBar(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)))

        val switcher = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(8)) }
        segment = StudioSegment(this, palette, listOf("布局", "外观")) { showMode(it, true) }
        switcher.addView(segment, LinearLayout.LayoutParams(0, dp(36), 1f))
        switcher.addView(Button(this).apply {
            text = "预览"
            palette.styleAppButton(this, false)
            contentDescription = "预览最终效果"
            setOnClickListener { openPreview() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).apply { marginStart = dp(10) })
        main.addView(switcher)

        editor = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply { isFillViewport = true; addView(editor) }
        main.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        main.addView(View(this).apply { setBackgroundColor(palette.appSeparator) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, palette.hairline()))
        editKeyboard = StudioEditKeyboard(this, palette)
        editKeyboard.target = target
        // Layout-mode panels are re-rendered on a key tap so they show the tapped slot. In
        // appearance mode only the selection is stored.
        editKeyboard.onSelect = {
            selected = it
            editKeyboard.selected = it
            if (mode == 0) layoutEditor.render()
        }
        // Each move starts from a fresh LayoutEditModel copy of the current rows. The draft
        // changes only when move reports success, and the current selection is kept.
        editKeyboard.onMove = { source, rowDelta, column, sequence ->
            val model = LayoutEditModel(currentRows())
            if (model.move(source, rowDelta, column, sequence)) applyRows(model.rows, editKeyboard.selected)
        }
        // A successful delete clears the selection, since the removed slot's id may now point at a
        // different key.
        editKeyboard.onDelete = { source, sequence ->
            val model = LayoutEditModel(currentRows())
            if (model.remove(source, sequence)) applyRows(model.rows, -1)
        }
        editKeyboard.candidates.onAdjusted = { appearance.candidateAdjusted = it }
        main.addView(editKeyboard, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        root.addView(main, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The first rebuild is posted so it runs after the current setup, once the keyboard is
        // attached to the view tree.
        editKeyboard.post { editKeyboard.rebuild() }
        return root
    }

    /**
     * Creates status, undoButton, redoButton and saveButton as side effects. updateBar depends on
     * all four, so this must run before updateBar.
     */
    private fun topBar(): View {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(8), 0)
            tag = "studio-nav"
        }
        row.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            background = palette.appRowRipple()
            contentDescription = "返回"
            setPadding(dp(4), 0, dp(8), 0)
            addView(ImageView(this@KeyboardStudioActivity).apply {
                setImageResource(R.drawable.ic_app_back_chevron)
                imageTintList = ColorStateList.valueOf(palette.appAccent)
            }, LinearLayout.LayoutParams(dp(24), dp(24)))
            setOnClickListener { leave() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@KeyboardStudioActivity).apply {
                text = "键盘工作室"
                textSize = 17f
                setTextColor(palette.appText)
                typeface = palette.appSemibold()
                maxLines = 1
            })
            addView(TextView(this@KeyboardStudioActivity).apply { textSize = 11f; setTextColor(palette.appSecondary); maxLines = 1 }.also { status = it })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        undoButton = text(row, "撤销") { draft.undo() }
        redoButton = text(row, "重做") { draft.redo() }
        saveButton = Button(this).also { view ->
            view.text = "保存"
            palette.styleAppButton(view, true)
            view.minWidth = 0
            view.minimumWidth = 0
            view.setOnClickListener { save() }
            row.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)).apply { marginStart = dp(4) })
        }
        text(row, "⋯") { moreMenu() }.apply { textSize = 20f; contentDescription = "更多" }
        return row
    }

    /**
     * Builds an accent-coloured tappable label, appends it to row at 40dp height and returns it,
     * so callers can keep or restyle it.
     */
    private fun text(row: LinearLayout, label: String, action: () -> Unit): TextView = TextView(this).apply {
        text = label
        textSize = 15f
        gravity = Gravity.CENTER
        setTextColor(palette.appAccent)
        background = palette.appRowRipple()
        isClickable = true
        isFocusable = true
        setPadding(dp(10), 0, dp(10), 0)
        setOnClickListener { action() }
    }.also { row.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40))) }

    /**
     * Disabled controls are dimmed as well as disabled. The status line turns accent-coloured
     * while the draft has unsaved changes.
     */
    private fun updateBar() {
        undoButton.isEnabled = draft.canUndo
        undoButton.alpha = if (draft.canUndo) 1f else .35f
        redoButton.isEnabled = draft.canRedo
        redoButton.alpha = if (draft.canRedo) 1f else .35f
        saveButton.isEnabled = draft.dirty
        saveButton.alpha = if (draft.dirty) 1f else .5f
        status.text = if (draft.dirty) "有未保存的更改" else "已保存"
        status.setTextColor(if (draft.dirty) palette.appAccent else palette.appSecondary)
    }

    private fun onDraftChanged() {
        // An undo, redo or reload can remove the selected slot, so the selection is dropped when
        // its id no longer resolves.
        if (slotAt(selected) == null) selected = -1
        editKeyboard.selected = if (mode == 0) selected else -1
        refreshPreview()
        if (mode == 0) layoutEditor.render() else appearance.refreshQuietly()
        updateBar()
    }

    /**
     * Also refreshes the preview page, if one is open, through the lambda stored in its tag.
     */
    fun refreshPreview() {
        editKeyboard.rebuild()
        (previewPage?.tag as? () -> Unit)?.invoke()
    }

    private fun save() {
        draft.save()
        toast("已保存，输入法已应用新的设置")
    }

    /**
     * Back first closes an open preview. With nothing unsaved it discards the draft background
     * image and finishes. Otherwise it asks whether to save, discard or cancel.
     */
    private fun leave() {
        if (previewPage != null) return closePreview()
        if (!draft.dirty) {
            BackgroundImage.discardDraft(applicationContext)
            finish()
            return
        }
        settingsDialog(this)
            .setTitle("保存更改？")
            .setMessage("键盘工作室里有尚未保存的更改。")
            .setPositiveButton("保存") { _, _ -> draft.save(); finish() }
            .setNegativeButton("不保存") { _, _ -> BackgroundImage.discardDraft(applicationContext); finish() }
            .setNeutralButton("取消", null)
            .show()
    }

    private fun moreMenu() {
        val items = arrayOf("恢复当前页面的默认布局", "恢复默认外观", "布局方案…")
        settingsDialog(this).setTitle("更多")
            .setItems(items) { _, which ->
                when (which) {
                    // Goes through applyRows, so the reset is a normal draft edit that can be
                    // undone before saving. The built-in rows use the draft's preset for the
                    // current keyboard.
                    0 -> {
                        val name = KeyboardLayouts.keyboards.first { it.id == target.first }.title
                        settingsDialog(this).setTitle("恢复默认布局？")
                            .setMessage("将「$name」当前页面恢复为内置布局。保存前可以撤销。")
                            .setPositiveButton("恢复") { _, _ -> applyRows(KeyboardLayouts.builtIn(target.first, target.second, draft.preset(target.first)), -1) }
                            .setNegativeButton("取消", null).show()
                    }
                    1 -> settingsDialog(this).setTitle("恢复默认外观？")
                        .setMessage("所有外观设置恢复为默认值。保存前可以撤销。")
                        .setPositiveButton("恢复") { _, _ -> draft.setTheme(KeyboardTheme()) }
                        .setNegativeButton("取消", null).show()
                    2 -> layoutSchemes()
                }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * The action list is the save entry, then one entry per scheme, then import and export. With
     * two schemes it has 5 items: which 1 and 2 map to schemes[0] and schemes[1], 3 imports and 4
     * exports.
     */
    private fun layoutSchemes() {
        val schemes = StudioSchemes.layoutNames(this)
        val actions = listOf("将已保存的布局存为方案…") +
            schemes.map { "应用「$it」" } +
            listOf("导入布局方案文件", "导出已保存的布局")
        settingsDialog(this).setTitle("布局方案").setItems(actions.toTypedArray()) { _, which ->
            when {
                which == 0 -> appearance.askName("方案名称", "我的布局 ${schemes.size + 1}") {
                    StudioSchemes.saveLayoutScheme(this, it)
                    toast("已保存方案「$it」")
                }
                which == actions.size - 2 -> importLayouts()
                which == actions.size - 1 -> exportLayouts()
                else -> {
                    val name = schemes[which - 1]
                    StudioSchemes.applyLayoutScheme(this, name)
                    recreateDraft()
                    toast("已应用「$name」")
                }
            }
        }.setNegativeButton("取消", null).show()
    }

    /**
     * A fresh StudioDraft replaces the old one so layouts written by a scheme or import are picked
     * up. The current theme is carried over, onChange is rewired to the new draft, and one refresh
     * is run by hand.
     */
    private fun recreateDraft() {
        val theme = draft.theme
        draft = StudioDraft(this, prefs)
        draft.setTheme(theme, false)
        draft.onChange = { onDraftChanged() }
        onDraftChanged()
    }

    fun currentRows() = draft.rows(target.first, target.second)
    fun slotRow(row: Int) = currentRows().getOrNull(row)

    // Slot ids encode the row as source / 1000 and the column as source % 1000.
    fun slotAt(source: Int): KeySlot? {
        // For example, id 2003 resolves to row 2, column 3; ids beyond the page's rows or columns
        // give null.
        if (source < 0) return null
        return currentRows().getOrNull(source / 1000)?.getOrNull(source % 1000)
    }

    /**
     * The selection is cleared because slot ids only have meaning within the rows of one page.
     */
    fun setTarget(keyboard: String, page: String) {
        target = keyboard to page
        selected = -1
        editKeyboard.target = target
        layoutEditor.render()
    }

    /**
     * If the new rows no longer contain the requested selection, it falls back to -1 before the
     * edit keyboard is told.
     */
    fun applyRows(rows: List<List<KeySlot>>, selection: Int) {
        selected = selection
        draft.setRows(target.first, target.second, rows)
        if (slotAt(selected) == null) selected = -1
        editKeyboard.selected = selected
        if (mode == 0) layoutEditor.render()
    }

    fun openAppearance(group: String) {
        appearance.openOnly(group)
        showMode(1, true)
    }

    /**
     * Cancelling first stops a half-finished fade from running its end action after a newer
     * switch. The panel swap also resets the scroll position.
     */
    private fun showMode(value: Int, animate: Boolean) {
        mode = value
        segment.select(value, animate)
        editor.animate().cancel()
        val swap = {
            editor.removeAllViews()
            if (value == 0) layoutEditor.attach(editor) else appearance.attach(editor)
            scroll.scrollTo(0, 0)
        }
        editKeyboard.selected = if (value == 0) selected else -1
        // Without animation, or when the system has animators turned off, the panel is swapped at
        // once.
        if (!animate || !ValueAnimator.areAnimatorsEnabled()) return swap()
        // Switching to appearance (1) fades the old panel out 24dp to the left and slides the new
        // one in from 24dp on the right. Switching to layout mirrors this.
        val direction = if (value == 0) -1 else 1
        editor.animate().alpha(0f).translationX((-direction * dp(24)).toFloat()).setDuration(110).withEndAction {
            swap()
            editor.translationX = (direction * dp(24)).toFloat()
            val progress = StudioMotion.spatial { value ->
                editor.translationX = (direction * dp(24)) * (1f - value)
                editor.alpha = value.coerceIn(0f, 1f)
            }
            progress.snap(0f)
            progress.animateTo(1f)
        }.start()
    }

    /**
     * The page is added over the main layout in the root FrameLayout. A second call while it is
     * open does nothing.
     */
    private fun openPreview() {
        if (previewPage != null) return
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.appBackground)
            isClickable = true
            setPadding(0, window.decorView.rootWindowInsets?.systemWindowInsetTop ?: 0, 0, 0)
        }
        page.addView(
            AppSettingsUi(this, LinearLayout(this), palette).navigationBar("预览", "键盘工作室") { closePreview() }.view,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)),
        )
        page.addView(TextView(this).apply {
            text = "以下为保存后的效果（含未保存的更改），可直接打字试用。"
            textSize = 12f
            setTextColor(palette.appSecondary)
            setPadding(dp(20), dp(4), dp(20), dp(8))
        })
        val field = EditText(this).apply {
            hint = "试一试"
            isSingleLine = false
            maxLines = 4
            textSize = 16f
            palette.styleAppField(this)
            // The system keyboard stays hidden so the in-page KeyboardView is the only input.
            showSoftInputOnFocus = false
            contentDescription = "试一试"
        }
        page.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)).apply {
            setMargins(dp(16), 0, dp(16), 0)
        })
        page.addView(View(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Replaces the current selection, or inserts at the caret. Clamping turns a -1 selection
        // into 0 and keeps end no smaller than start.
        fun insert(value: String) {
            val editable = field.text ?: return
            val start = field.selectionStart.coerceAtLeast(0)
            val end = field.selectionEnd.coerceAtLeast(start)
            editable.replace(start, end, value)
        }

        val candidates = StudioCandidateRow(this, palette)
        page.addView(candidates, LinearLayout.LayoutParams(-1, -2))
        val preview = KeyboardView(this, prefs).apply {
            reserveDock = false
            onText = { text, _ -> insert(text) }
            onAction = { action ->
                when (action) {
                    "DEL" -> field.text?.let { value ->
                        val caret = field.selectionStart
                        // Removes the single character before selectionStart. At caret 0 nothing
                        // is deleted.
                        if (caret > 0) value.delete(caret - 1, caret)
                    }
                    "ENTER" -> insert("\n")
                    "SPACE" -> insert(" ")
                    "SHIFT" -> {
                        uppercase = !uppercase
                        rebuild()
                    }
                    "LANG" -> {
                        chinese = !chinese
                        rebuild()
                    }
                }
            }
        }
        page.addView(preview, LinearLayout.LayoutParams(-1, -2))
        // refreshPreview calls this lambda so draft edits reach the open preview keyboard and its
        // candidate row.
        page.tag = {
            preview.rebuild()
            candidates.refresh(preview.background)
        }
        content.addView(page, FrameLayout.LayoutParams(-1, -1))
        previewPage = page
        // The first rebuild and the focus request wait until the page has been attached.
        page.post {
            preview.rebuild()
            candidates.refresh(preview.background)
            field.requestFocus()
        }
        // Before content is measured its width is 0, so the display width is used. The page starts
        // fully off-screen to the right and slides to 0.
        val width = content.width.toFloat().takeIf { it > 0f } ?: resources.displayMetrics.widthPixels.toFloat()
        page.translationX = width
        val progress = StudioMotion.spatial { value -> page.translationX = width * (1f - value) }
        progress.snap(0f)
        progress.animateTo(1f)
    }

    private fun closePreview() {
        val page = previewPage ?: return
        // Clearing the field before the slide-out means leave() and refreshPreview stop treating
        // the page as open, even though the view stays for the 220ms animation.
        previewPage = null
        page.animate().translationX(content.width.toFloat()).setDuration(220)
            .setInterpolator(PathInterpolator(.3f, 0f, .2f, 1f))
            .withEndAction { content.removeView(page) }
            .start()
    }

    /**
     * Sets a temporary live theme for rendering without committing it to the draft's history.
     */
    override fun preview(theme: KeyboardTheme) {
        draft.live = theme
        refreshPreview()
    }

    /**
     * The background is re-rendered only when an image is set and one of its processing parameters
     * differs from the committed theme. The draft is updated first, so it already holds the new
     * parameters.
     */
    override fun commit(theme: KeyboardTheme) {
        val old = draft.theme
        val image = theme.backgroundImage != null && (
            theme.backgroundBlur != old.backgroundBlur ||
                theme.imageBrightness != old.imageBrightness ||
                theme.imageContrast != old.imageContrast ||
                theme.imageSaturation != old.imageSaturation ||
                theme.imageVignette != old.imageVignette ||
                theme.imageCrop != old.imageCrop
            )
        draft.setTheme(theme)
        if (image) renderBackground(theme)
    }

    /**
     * Falls back to display width and 260dp before the keyboard is measured. For example, 1080px
     * over 260dp at density 3 (780px) gives about 1.385.
     */
    private fun keyboardAspect(): Float {
        val keyboard = editKeyboard.keyboard
        val width = keyboard.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val height = keyboard.height.takeIf { it > 0 } ?: dp(260)
        return width / height.toFloat()
    }

    /**
     * Rendering runs on a lower-priority worker thread. On failure, updateBar restores the status
     * line that was set to the generating message here. On success, only the image path is written
     * back into the current theme.
     */
    override fun renderBackground(theme: KeyboardTheme) {
        val token = ++renderToken
        val aspect = keyboardAspect()
        status.text = "正在生成背景…"
        Thread {
            val path = runCatching {
                BackgroundImage.render(applicationContext, theme, aspect)
            }.getOrNull()
            handler.post {
                if (token != renderToken) return@post
                if (path == null) {
                    toast("背景图片处理失败")
                    updateBar()
                    return@post
                }
                draft.setTheme(draft.theme.copy(backgroundImage = path), false)
            }
        }.apply { priority = Thread.NORM_PRIORITY - 1 }.start()
    }

    override fun pickImage() {
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
            REQ_IMAGE,
        )
    }

    /**
     * Opens the picker instead when no source file exists. The decode uses inSampleSize 2, about
     * half the width and height, and the bitmap is recycled when the dialog closes.
     */
    override fun recropImage() {
        val source = BackgroundImage.source(this)
        if (!source.isFile) return pickImage()
        val decode = BitmapFactory.Options().apply { inSampleSize = 2 }
        val bitmap = BitmapFactory.decodeFile(source.absolutePath, decode) ?: return
        val crop = BackgroundImage.parseCrop(draft.theme.imageCrop)
        val view = ImageCropView(this, bitmap, keyboardAspect(), crop)
        val holder = FrameLayout(this).apply { addView(view, FrameLayout.LayoutParams(-1, dp(320))) }
        settingsDialog(this).setTitle("裁剪背景").setView(holder)
            .setPositiveButton("完成") { _, _ ->
                val next = BackgroundImage.formatCrop(view.crop())
                // A fixed draft path is used when the theme has no image yet. The crop then goes
                // through commit, which triggers a background render when the crop string differs
                // from the current one.
                commit(current.copy(
                    backgroundImage = current.backgroundImage ?: "theme/bg-draft.jpg",
                    imageCrop = next,
                ))
            }
            .setNegativeButton("取消", null)
            .setOnDismissListener { bitmap.recycle() }
            .show()
    }

    override fun pickFont() = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf(
                "font/ttf",
                "font/otf",
                "font/sfnt",
                "application/x-font-ttf",
                "application/x-font-otf",
                "application/octet-stream",
                "application/vnd.ms-opentype",
            ),
        ),
        REQ_FONT,
    )

    override fun importTheme() = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
        REQ_THEME_IMPORT,
    )

    override fun exportTheme() = startActivityForResult(
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_TITLE, "心宿键盘外观.alvarex-theme"),
        REQ_THEME_EXPORT,
    )

    fun importLayouts() = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
        REQ_LAYOUT_IMPORT,
    )

    fun exportLayouts() = startActivityForResult(
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json")
            .putExtra(Intent.EXTRA_TITLE, "心宿键盘布局.json"),
        REQ_LAYOUT_EXPORT,
    )

    override fun focusFloatingPreview(floating: Boolean) {
        editKeyboard.candidates.floating = floating
        editKeyboard.rebuild()
    }

    override fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Returns the file name from the provider's display name column, or null when the query fails,
     * returns no cursor or has no rows.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or missing data URI is ignored for every request code.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_IMAGE -> background({
                // require throws when the import reports false, so the failure toast is shown and
                // the crop step is skipped.
                require(BackgroundImage.importSource(applicationContext, uri))
            }, {
                // The old crop is cleared for a new image before the crop dialog opens.
                draft.setTheme(draft.theme.copy(imageCrop = null), false)
                recropImage()
            }, "无法读取这张图片")
            REQ_FONT -> background({
                fontPath = StudioSchemes.importFont(applicationContext, uri, displayName(uri))
            }, {
                commit(current.copy(candidateFont = fontPath))
                toast("已应用导入的字体")
            }, "无法读取该字体文件")
            REQ_THEME_IMPORT -> background({
                imported = StudioSchemes.importTheme(applicationContext, uri)
            }, {
                // A null result from importTheme leaves the theme unchanged and shows no toast.
                imported?.let {
                    commit(it)
                    toast("已导入外观方案，保存后生效")
                }
            }, "不是有效的外观方案文件")
            REQ_THEME_EXPORT -> background({
                StudioSchemes.exportTheme(applicationContext, current, uri)
            }, { toast("已导出外观方案") }, "导出失败")
            REQ_LAYOUT_IMPORT -> background({
                StudioSchemes.importLayouts(applicationContext, uri)
            }, { recreateDraft(); toast("已导入布局方案") }, "不是有效的布局方案文件")
            REQ_LAYOUT_EXPORT -> background({
                StudioSchemes.exportLayouts(applicationContext, uri)
            }, { toast("已导出布局") }, "导出失败")
        }
    }

    /**
     * Runs task on a new thread and posts the outcome to the main thread. The error's own message
     * is shown only if it contains a character with code above 0x2E80; a plain ASCII message such
     * as "bad zip" shows the failure text instead.
     */
    private fun background(task: () -> Unit, done: () -> Unit, failure: String) {
        Thread {
            val error = runCatching(task).exceptionOrNull()
            handler.post {
                when {
                    error == null -> done()
                    else -> toast(error.message.takeIf { message -> message?.any { it.code > 0x2E80 } == true } ?: failure)
                }
            }
        }.start()
    }

    override fun onDestroy() {
        // Advancing the token makes any render still running discard its result instead of
        // touching the destroyed activity's draft.
        renderToken++
        editKeyboard.keyboard.closePopups()
        super.onDestroy()
    }
}
