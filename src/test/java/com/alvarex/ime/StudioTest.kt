/*
 * Exercises KeyboardStudioActivity, opened from rows on MainActivity's Look page, on a fixed
 * 360x720 dp xhdpi screen. Helpers find views by exact text or by the start of a content
 * description, tap the nearest clickable ancestor, answer AlertDialogs and document pickers, and
 * poll the main looper while the studio's worker threads post back. The tests cover colour
 * previews, commits and cancels; photo backgrounds with crop and blur; fonts, theme files, undo,
 * redo and named schemes; the group expand animation; and layout editing through the edit
 * keyboard's overlay. Each result is checked against the draft, the stored theme or layout, or a
 * live KeyboardHost.
 */
package com.alvarex.ime

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StudioTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the studio from the Look page's row [row]. */
    private fun studio(row: String): KeyboardStudioActivity {
        // The Look row starts the studio as an ordinary activity; the started intent is taken from
        // the shadow and used to build the studio, so the studio receives exactly what
        // MainActivity sent.
        val look = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE, "Look")).setup().get()
        idle(); look.tap(row)
        return Robolectric.buildActivity(KeyboardStudioActivity::class.java, shadowOf(look).nextStartedActivity).setup().get()
            .also { idle() }
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Takes the first shown view in pre-order whose text equals label or whose content description
     * starts with it; prefix matching lets callers pass 背景， for a longer description. When nothing
     * matches, it throws an AssertionError that names the label.
     */
    private fun View.find(label: String): View = views(this).firstOrNull {
        it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString()?.startsWith(label) == true)
    } ?: throw AssertionError("no $label")

    private fun Activity.tap(label: String) {
        var view = window.decorView.find(label)
        while (!view.isClickable) view = view.parent as View
        view.performClick(); idle()
    }
    /**
     * The most recent AlertDialog; item and button click into it and then idle, so the dialog's
     * callbacks run before the next step.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun item(index: Int) { shadowOf(dialog()).clickOnItem(index); idle() }
    private fun button(which: Int) { dialog().getButton(which).performClick(); idle() }

    /** Answers the picker that the studio started last with [uri]. */
    private fun KeyboardStudioActivity.answer(uri: Uri) {
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Waits for the studio's worker threads, which post back to the main looper. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 rounds of idle plus a 20 ms sleep, roughly six seconds: the sleep gives worker
        // threads time to post, and the idle runs what they posted. The text of the latest toast
        // goes into the failure message.
        repeat(300) { idle(); if (done()) return; Thread.sleep(20) }
        fail("timed out " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    /** Picks [color] for [row] in the colour picker: the preview follows at once, 完成 commits it. */
    private fun KeyboardStudioActivity.pick(row: String, color: Int, field: (KeyboardTheme) -> Int) {
        tap(row)
        // Typing the hex into the picker's only EditText must change draftTheme, the live preview,
        // while draft.theme stays as it was until the positive button commits it. assertNotEquals
        // requires the colour to differ from the field's previous value.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(ThemeColors.hex(color))
        idle()
        assertEquals(color, field(draftTheme!!))
        assertNotEquals(color, field(draft.theme))
        button(BUTTON_POSITIVE)
        assertEquals(color, field(draft.theme))
    }

    /**
     * Goes through the colour rows of each section and checks that the board's gradient uses the
     * two background colours in order. After saving, KeyboardTheme.load must equal the draft, and
     * a new KeyboardHost must draw the same gradient.
     */
    @Test
    fun appearanceColoursPreviewSaveAndLeaveWithoutSaving() {
        KeyboardHost()
        val a = studio("键盘工作室")
        a.tap("背景，")
        a.pick("背景颜色", 0xFF336699.toInt()) { it.backgroundColor }
        a.pick("渐变终点色", 0xFF993366.toInt()) { it.backgroundColorEnd }
        val board = views(a.window.decorView).filterIsInstance<KeyboardView>().first().background as GradientDrawable
        assertEquals(listOf(0xFF336699.toInt(), 0xFF993366.toInt()), board.colors!!.toList())
        a.tap("按键，"); a.pick("字母键颜色", 0x80FF8800.toInt()) { it.keyColor }
        a.tap("按键文字，"); a.pick("文字颜色", 0xFF112233.toInt()) { it.keyLabelColor }
        // Item 1 of the 字母显示 list is what makes keyLabelCase 1 in the saved theme.
        a.tap("字母显示"); item(1)
        a.tap("候选字，"); a.pick("选中候选颜色", 0xFF445566.toInt()) { it.candidateSelectedColor }
        a.tap("选中框，"); a.pick("选中框颜色", 0xFF778899.toInt()) { it.highlightColor }
        a.tap("保存")
        val saved = KeyboardTheme.load(app)
        assertEquals(a.draft.theme, saved)
        assertEquals(1, saved.keyLabelCase)
        // The keyboard, shown again, draws the saved theme.
        val keyboard = views(KeyboardHost().window).filterIsInstance<KeyboardView>().first().background as GradientDrawable
        assertEquals(listOf(0xFF336699.toInt(), 0xFF993366.toInt()), keyboard.colors!!.toList())

        // A cancelled pick restores the preview; leaving without saving keeps the saved theme.
        a.tap("选中框颜色")
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("#000000")
        button(BUTTON_NEGATIVE)
        assertEquals(saved, a.draftTheme)
        // The reset makes the draft differ from the saved theme, so back raises a dialog; its
        // negative button finishes the studio without storing anything.
        a.tap("恢复「选中框」默认")
        @Suppress("DEPRECATION") a.onBackPressed(); idle()
        button(BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        assertEquals(saved, KeyboardTheme.load(app))
    }

    /**
     * True while the studio shows 正在生成背景…; tests wait for it to go before reading the rendered
     * background.
     */
    private fun KeyboardStudioActivity.rendering() = views(window.decorView).any { (it as? TextView)?.text == "正在生成背景…" }

    @Test
    fun photoBackgroundPickCropAdjustSaveAndRemove() {
        // Left half red, right half blue: the blur shows as a mixed colour next to the edge.
        val photo = File(app.cacheDir, "photo.png")
        // A 400x300 PNG, blue everywhere, with the left 200 columns then overwritten with red.
        photo.outputStream().use { out ->
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.BLUE)
                setPixels(IntArray(200 * 300) { Color.RED }, 0, 200, 0, 0, 200, 300)
            }.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        KeyboardHost()
        val a = studio("键盘工作室")
        a.tap("背景，")
        a.tap("照片背景"); a.answer(Uri.fromFile(photo))
        // Decoding runs off the main thread, so the test waits until the newest dialog holds an
        // ImageCropView; that dialog's positive button accepts the crop.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { d -> views(d.window!!.decorView).any { it is ImageCropView } } == true }
        button(BUTTON_POSITIVE)
        waitFor { !a.rendering() }
        // The draft uses a draft file name; only saving moves the image to the theme/bg.jpg name
        // checked below.
        assertEquals("theme/bg-draft.jpg", a.draft.theme.backgroundImage)
        val seek = views(a.window.decorView).filterIsInstance<SeekBar>().first { it.contentDescription == "模糊" }
        // Calls the listener by hand in the order a user drag produces: start, a change to 40 with
        // fromUser true, then stop.
        shadowOf(seek).onSeekBarChangeListener.apply {
            onStartTrackingTouch(seek); seek.progress = 40; onProgressChanged(seek, 40, true); onStopTrackingTouch(seek)
        }
        waitFor { !a.rendering() }
        a.tap("保存")
        val saved = KeyboardTheme.load(app)
        // A slider progress of 40 is stored as a blur of 10.
        assertEquals("theme/bg.jpg" to 10f, saved.backgroundImage to saved.backgroundBlur)
        assertTrue(BackgroundImage.parseCrop(saved.imageCrop) != null)
        val image = BitmapFactory.decodeFile(File(app.filesDir, "theme/bg.jpg").path)
        // Samples four pixels left of the middle column at mid-height, close to where red meets
        // blue; both channels must fall between 40 and 215.
        val edge = image.getPixel(image.width / 2 - 4, image.height / 2)
        assertTrue(Color.red(edge) in 40..215 && Color.blue(edge) in 40..215)

        // Removing, then leaving without saving, keeps the saved photo; removing and saving drops it.
        a.tap("移除照片背景")
        @Suppress("DEPRECATION") a.onBackPressed(); idle()
        button(BUTTON_NEGATIVE)
        // Leaving without saving must not delete the stored photo file.
        assertTrue(File(app.filesDir, "theme/bg.jpg").isFile)
        // A second studio starts from the stored theme; removing the photo and saving must clear
        // backgroundImage and delete the file.
        val b = studio("键盘工作室")
        b.tap("背景，")
        b.tap("移除照片背景"); b.tap("保存")
        assertEquals(null, KeyboardTheme.load(app).backgroundImage)
        assertTrue(!File(app.filesDir, "theme/bg.jpg").exists())
    }

    @Test
    fun candidateFontImportSchemesAndThemeFile() {
        KeyboardHost()
        val a = studio("键盘工作室")
        a.tap("候选字，")
        val font = File(app.cacheDir, "clock.ttf")
        // Copies a font from the test resources into the cache so it can be offered as a file URI.
        font.writeBytes(javaClass.classLoader!!.getResourceAsStream("fonts/AndroidClock.ttf")!!.readBytes())
        // Item 0 of 字体 starts the font picker; the import finishes in the background, and
        // candidateFont is a path relative to filesDir.
        a.tap("字体"); item(0); a.answer(Uri.fromFile(font))
        waitFor { a.draft.theme.candidateFont != null }
        assertTrue(File(app.filesDir, a.draft.theme.candidateFont!!).isFile)

        // Theme file: export, reset all, import.
        val file = File(app.cacheDir, "look.alvarex-theme")
        a.tap("导出"); a.answer(Uri.fromFile(file))
        waitFor { file.length() > 0 }
        // Item 1 of 我的方案, once confirmed, resets the draft to the defaults of KeyboardTheme().
        a.tap("我的方案"); item(1); button(BUTTON_POSITIVE)
        assertEquals(KeyboardTheme(), a.draft.theme)
        a.tap("导入"); a.answer(Uri.fromFile(file))
        waitFor { a.draft.theme.candidateFont != null }
        // The imported theme refers to its own font copy under theme/imported/fonts/.
        assertTrue(a.draft.theme.candidateFont!!.startsWith("theme/imported/fonts/"))

        // Undo steps back over the import, redo brings it again.
        a.tap("撤销")
        assertEquals(KeyboardTheme(), a.draft.theme)
        a.tap("重做")
        assertTrue(a.draft.theme.candidateFont!!.startsWith("theme/imported/"))

        // Named scheme: save, change, apply, delete.
        a.tap("我的方案"); item(0); button(BUTTON_POSITIVE)
        val kept = a.draft.theme
        assertEquals(listOf("我的外观 1"), StudioSchemes.themeNames(app))
        a.tap("恢复「候选字」默认")
        assertEquals(null, a.draft.theme.candidateFont)
        // Item 1 then item 0 applies the first scheme; only the part after the last slash is
        // compared, because the applied font may sit in another directory.
        a.tap("我的方案"); item(1); item(0)
        assertEquals(kept.candidateFont?.substringAfterLast('/'), a.draft.theme.candidateFont?.substringAfterLast('/'))
        // Saved again under its own name, the scheme keeps its font file.
        a.tap("我的方案"); item(0)
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("我的外观 1")
        button(BUTTON_POSITIVE)
        assertTrue(File(app.filesDir, StudioSchemes.loadTheme(app, "我的外观 1")!!.candidateFont!!).isFile)
        // Item 1 then item 1 deletes the scheme, which leaves no names.
        a.tap("我的方案"); item(1); item(1)
        assertEquals(emptyList<String>(), StudioSchemes.themeNames(app))
    }

    @Test
    fun groupReopensToItsGrownContent() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun line() = TextView(activity).apply { text = "背景" }
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(line()) }
        activity.setContentView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(body) })
        idle()
        // Closes the group and keeps the returned spring for the reopening; two seconds of looper
        // time run the closing to its end.
        val spring = StudioMotion.expand(body, false, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Three lines are added while closed; measuring with an exact width and an unspecified
        // height (spec 0) gives the grown height the opening must reach.
        repeat(3) { body.addView(line()) }
        body.measure(View.MeasureSpec.makeMeasureSpec((body.parent as View).width, View.MeasureSpec.EXACTLY), 0)
        val full = body.measuredHeight
        StudioMotion.expand(body, true, spring)
        // One frame of the opening, stepped here: the looper's frames would run it to its end at once.
        spring.doFrame(System.nanoTime())
        // Partway open, the layout height must be the full height times the spring value,
        // truncated: a full height of 400 with value 0.5 gives 200.
        assertTrue(spring.value in 0.01f..0.9f)
        assertEquals((full * spring.value).toInt(), body.layoutParams.height)
    }

    /** Taps the key for [token] on the studio's edit keyboard, through its editing layer. */
    private fun KeyboardStudioActivity.select(token: String) {
        // Finds the key whose R.id.key_src tag maps through slotAt to token, then taps its centre
        // on the overlay, child 1 of the keyboard's parent.
        val edit = views(window.decorView).filterIsInstance<StudioEditKeyboard>().single()
        val overlay = (edit.keyboard.parent as ViewGroup).getChildAt(1)
        val key = views(edit.keyboard).first { (it.getTag(R.id.key_src) as? Int)?.let(::slotAt)?.token == token }
        // The key's window position minus the overlay's gives overlay coordinates: a key at window
        // x 120 and 40 wide, over an overlay at x 20, is touched at x 120.
        val k = IntArray(2).also(key::getLocationInWindow); val o = IntArray(2).also(overlay::getLocationInWindow)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) overlay.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, k[0] - o[0] + key.width / 2f, k[1] - o[1] + key.height / 2f, 0))
        idle()
    }

    @Test
    fun layoutEditSaveExportImportAndTypeWithIt() {
        val host = KeyboardHost()
        // Stores a custom english numbers page copied from the stored letters page before the
        // studio opens.
        KeyboardLayouts.saveCustom(app, "english", "numbers", KeyboardLayouts.stored(app, "english", "letters")!!)
        val a = studio("按键布局")
        a.tap("英文"); a.tap("数字")
        assertEquals("english" to "numbers", a.target)
        a.tap("26 键 · 默认")
        a.select("MENU")
        // selected packs row*1000 + column, so 2003 means row 2, column 3.
        val row = a.selected / 1000
        val weight = a.slotAt(a.selected)!!.weight
        a.tap("+")
        assertTrue(a.slotAt(a.selected)!!.weight > weight)
        // Picks the library entry whose first element is ".", which turns the selected key into a
        // . key.
        a.tap("菜单  ›"); item(KeyboardLayouts.buttonLibrary.indexOfFirst { it.first == "." })
        assertEquals(".", a.slotAt(a.selected)!!.token)
        val column = a.selected % 1000
        a.tap("右移")
        // 右移 moves the selected key one column to the right within its row.
        assertEquals(".", a.currentRows()[row][column + 1].token)
        a.tap("删除此按钮")
        assertTrue(a.currentRows().flatten().none { it.token == "." })
        a.tap("添加，")
        // 添加， appends a ， key at the end of the last row.
        assertEquals("，", a.currentRows().last().last().token)
        a.tap("保存")
        val saved = KeyboardLayouts.stored(app, "qwerty.default", "letters")!!
        assertEquals(a.currentRows(), saved)
        // The keyboard follows the saved layout at once.
        host.settle()
        // The running host types ， from the saved layout without being recreated.
        host.touch(views(host.window).first { (it as? TextView)?.text == "，" })
        assertEquals("，", host.text)

        // Export, change and save again, then import the file back.
        val file = File(app.cacheDir, "layout.json")
        // Two list picks under 更多 lead to export here and to import below, each answered through
        // the file picker.
        a.tap("更多"); item(2); item(2); a.answer(Uri.fromFile(file))
        waitFor { file.length() > 0 }
        a.tap("删除此按钮"); a.tap("保存")
        assertNotEquals(saved, KeyboardLayouts.stored(app, "qwerty.default", "letters"))
        a.tap("更多"); item(2); item(1); a.answer(Uri.fromFile(file))
        // Import is asynchronous; the editor's rows must come back equal to the exported ones, and
        // they must also be stored.
        waitFor { a.currentRows() == saved }
        assertEquals(saved, KeyboardLayouts.stored(app, "qwerty.default", "letters"))

        // A page's first edit, saved and then undone, brings back the page as it was, unsaved.
        a.tap("英文"); a.tap("数字")
        val before = a.currentRows()
        a.select("MENU"); a.tap("删除此按钮"); a.tap("保存")
        // Undo after a save restores the rows, but the draft stays dirty because the stored layout
        // no longer matches them.
        a.tap("撤销")
        assertEquals(before, a.currentRows())
        assertTrue(a.draft.dirty)
    }
}
