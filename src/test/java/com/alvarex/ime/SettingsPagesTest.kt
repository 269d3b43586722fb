/*
 * Drives the settings app under Robolectric as a user would: it launches MainActivity, optionally
 * on a page named through EXTRA_PAGE, finds shown views by walking the window's view tree, taps
 * them by label and sends touch sequences across them. It then checks the results in stored
 * preferences, the engine's config.ini, a KeyboardHost and the UserData backup. Every helper that
 * acts on the UI idles the main looper afterwards, so that posted work and page transitions finish
 * before the assertions run. The prefs and backup properties build a new object on each read.
 */
package com.alvarex.ime

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A custom getter, so each use constructs a new KeyboardPreferences over the current
     * application and reads what the pages last stored.
     */
    private val prefs get() = KeyboardPreferences(app)
    /**
     * Points at the UserData directory under filesDir that the engine's config and phrases use;
     * the sync test deletes this directory and relies on the next read building a new
     * UserDataBackup.
     */
    private val backup get() = UserDataBackup(File(app.filesDir, "UserData"))

    /**
     * setup() runs create, start and resume; a null page leaves the extra unset, and the first
     * test treats that launch as Home.
     */
    private fun launch(page: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE, page)).setup()

    /**
     * Pre-order walk: the root, then each child subtree in index order, so later entries are
     * deeper or later-added views, and callers that take the last match get the page on top.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Idles first so that pending layout and transitions finish, then returns the last shown view
     * of type T in tree order; it throws NoSuchElementException when none is shown.
     */
    private inline fun <reified T : View> Activity.find(): T {
        shadowOf(Looper.getMainLooper()).idle()
        return views(window.decorView).last { it is T && it.isShown } as T
    }

    /** The title in the bar of the page on top, or null on Home. */
    private fun Activity.page(): String? = views(window.decorView).lastOrNull { it.id == R.id.page_column }
        ?.let { ((it as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView }?.text?.toString()

    /** Taps the row, card or button shown with [text]. */
    private fun Activity.tap(text: String) {
        // Matches by content description or by exact TextView text, and keeps the last match so
        // that a label on the top page wins over the same label on a page underneath.
        var view: View? = views(window.decorView).last {
            it.isShown && (it.contentDescription == text || (it is TextView && it.text.toString() == text))
        }
        // Labels inside rows and cards are often not clickable themselves, so this climbs to the
        // nearest clickable ancestor; if there is none, the !! below throws.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sends one down, five evenly spaced moves and an up, all sharing downTime t with event times
     * 16 ms apart, then lets two seconds of looper time pass for animations to settle.
     */
    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, 0, fromX, fromY)
        // From fromX 4 to toX 400 the moves land at x 83.2, 162.4, 241.6, 320.8 and 400.
        for (i in 1..5) send(MotionEvent.ACTION_MOVE, i, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5)
        send(MotionEvent.ACTION_UP, 6, toX, toY)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Each home card must open a page titled with the card's text, and back must return to Home,
     * where page() is null. newIntent on the same activity must then switch to the page named in
     * EXTRA_PAGE, with Home mapped to null.
     */
    @Test
    fun pagesOpenFromHomeCardsAndKeyboardLinksAndGoBack() {
        val controller = launch()
        val activity = controller.get()
        for (title in listOf("输入偏好", "按键与触感", "外观主题", "手势定制", "剪贴板", "数据管理", "更多设置")) {
            activity.tap(title)
            assertEquals(title, activity.page())
            activity.onBackPressed()
            assertNull(activity.page())
        }
        val links = mapOf("Input" to "输入偏好", "Keys" to "按键与触感", "Look" to "外观主题", "Gestures" to "手势定制",
            "Clipboard" to "剪贴板", "Phrases" to "常用语", "Home" to null)
        for ((page, title) in links) {
            controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE, page))
            assertEquals(title, activity.page())
        }
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE, "Keys"))
        val edge = activity.find<EdgeBackLayout>()
        // Starts 4 px from the left edge and ends at 80% of the width at a fixed y; after this
        // edge swipe the Keys page must be gone.
        drag(edge, 4f, 300f, edge.width * 0.8f, 300f)
        assertNull(activity.page())
    }

    /**
     * One tap must leave learn false, and item 1 of the 双拼方案 list must select XIAOHE; both must
     * also reach UserData/config.ini as learn=false and shuangpin=true.
     */
    @Test
    fun rowsWriteTheirSettingsAndEngineSettingsReachConfig() {
        val activity = launch("Input").get()
        activity.tap("学习输入习惯")
        activity.tap("双拼方案")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertFalse(prefs.learn)
        assertEquals(DoublePinyinScheme.XIAOHE, prefs.doubleScheme)
        val config = File(activity.filesDir, "UserData/config.ini").readText()
        assertTrue("learn=false" in config && "shuangpin=true" in config)
    }

    /**
     * For each label, a tap on the Look page stores the app theme, and a fresh MainActivity must
     * start with the matching night bit in uiMode.
     */
    @Test
    fun appThemeFromLookPageAppliesToTheAppScreens() {
        for ((label, night) in listOf("深色" to true, "浅色" to false)) {
            launch("Look").get().tap(label)
            val next = launch().get()
            assertEquals(night, next.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
            // The first child of android.R.id.content must be painted with the appBackground of
            // AlvarexDesign for that mode.
            val root = next.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            assertEquals(AlvarexDesign(night, 1f).appBackground, (root.background as ColorDrawable).color)
        }
        // Dragging the thumb from the first segment to the last picks the last.
        val control = launch("Look").get().find<SegmentedControl>()
        drag(control, control.width / 6f, control.height / 2f, control.width * 5 / 6f, control.height / 2f)
        // The loop above ended with 浅色 chosen, so reading dark here shows that the drag changed
        // the choice.
        assertEquals("dark", app.getSharedPreferences("appearance", 0).getString("theme", null))
    }

    @Test
    fun practisedGestureTurnsOnItsSwitch() {
        val activity = launch("Gestures").get()
        activity.tap("删除键上滑")
        val practice = activity.find<GesturePracticeView>()
        // The delete key sits at the right end of the third row.
        val x = practice.width * 0.95f
        val y = practice.height * 0.62f
        drag(practice, x, y, x, y - practice.height * 0.4f)
        assertTrue(prefs.swipeClear)
        assertTrue(views(activity.window.decorView).any { it is Switch && it.text == "删除键上滑清空输入" && it.isChecked })
        // The lift after the lesson was done ended the touch: the view rests as a cancel leaves it.
        fun drawn() = Bitmap.createBitmap(practice.width, practice.height, Bitmap.Config.ARGB_8888).also { practice.draw(Canvas(it)) }
        drawn() // the first draw after the lesson differs from later ones
        val shown = drawn()
        practice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        // sameAs needs identical pixels, so any trace left by the drag's touch would fail here.
        assertTrue(shown.sameAs(drawn()))
    }

    @Test
    fun editedPhrasesShowInTheKeyboardsPhrasePanel() {
        // Opened before the edit, so its view of user data dates from before the save.
        val engine = NativeEngine(NativeEngine.installData(app), File(app.filesDir, "UserData"), true)
        val page = launch("Phrases")
        // The phrase line is a shortcut, a space, then the text; the engine is closed and the page
        // destroyed before a KeyboardHost is made.
        page.get().find<EditText>().setText("dz 我的地址")
        page.get().tap("保存常用语")
        // An engine opened before the edit sees its user data as stale.
        assertFalse(engine.isUserDataCurrent())
        engine.close()
        page.pause().stop().destroy()
        val host = KeyboardHost()
        host.tap("PHRASE")
        // Clicks the first panel entry that ends in 我的地址, by its full text; the field must then
        // end with that text.
        host.click(host.views().filterIsInstance<TextView>().first { it.text.endsWith("我的地址") }.text.toString())
        assertTrue(host.text.endsWith("我的地址"))
    }

    @Test
    fun theKeyboardPicksUpChangedSettings() {
        val host = KeyboardHost()
        // A letters setting reaches a keyboard that is already shown once it settles: Q must
        // appear.
        launch("Keys").get().tap("字母键始终显示大写")
        host.settle()
        assertTrue(host.has("Q"))
        // Finishing the first host lets the second, made after the 双拼 change, start a new field.
        host.finish()
        // An engine setting applies from the next field: 小鹤双拼 "ui" is shi.
        launch("Input").get().tap("双拼方案")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val next = KeyboardHost()
        next.type("ui")
        assertTrue(next.has("是"))
    }

    /** Taps [row] on the data page and answers the document picker with [uri]. */
    private fun Activity.document(row: String, uri: Uri) {
        // Takes the activity-for-result request the row started and feeds back RESULT_OK with uri
        // as its data, as the document picker would.
        tap(row)
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun backupToAFile() {
        backup.replacePhrases("nh 你好")
        val activity = launch("Manage").get()
        val file = Uri.parse("content://documents/backup.json")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(file, written)
        activity.document("备份到文件", file)
        assertTrue(written.toString(Charsets.UTF_8).contains("你好"))
    }

    @Test
    fun syncDocumentExportedOnOneDeviceMergesOnAnother() {
        backup.replacePhrases("nh 你好")
        val activity = launch("Manage").get()
        val file = Uri.parse("content://documents/phrases.json")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(file, written)
        activity.document("导出常用语", file)
        // The other device: its own ids and phrases.
        File(app.filesDir, "UserData").deleteRecursively()
        File(app.noBackupFilesDir, "file-sync-ids").delete()
        backup.replacePhrases("zj 再见")
        // The same content URI now reads back the exported bytes.
        shadowOf(activity.contentResolver).registerInputStream(file, ByteArrayInputStream(written.toByteArray()))
        activity.document("合并同步文件", file)
        assertEquals(setOf("nh\t你好", "zj\t再见"), backup.phrases().toSet())
    }

    @Test
    fun searchFindsASettingByPartOfItsTitleAndOpensItsPage() {
        val activity = launch().get()
        activity.tap("搜索设置")
        activity.find<EditText>().setText("模糊")
        activity.tap("模糊音")
        assertEquals("输入偏好", activity.page())
        // After back, the search field is found again for the next query.
        activity.onBackPressed()
        activity.find<EditText>().setText("接收历史")
        activity.tap("保存接收历史（最近 50 条，最多 7 天）")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ClipboardSyncActivity::class.java.name, started.component?.className)
        assertEquals("保存接收历史（最近 50 条，最多 7 天）", started.getStringExtra(ClipboardSyncActivity.EXTRA_SETTING))
    }
}
