/*
 * Hosts the settings app in one activity. A FrameLayout stack holds the Home and Sync views, and
 * each settings page is pushed on top as an edge-swipe layer, recorded in pages under its name. At
 * launch and in onNewIntent, route selects Home, pops every page and opens the requested one; a
 * saved state instead re-pushes the saved page names in order. Back pops the top page, or finishes
 * when none remain. The Sync page is started and stopped both by tab selection and by the
 * activity's onStart and onStop, and picker results go to settings.result.
 */
package com.alvarex.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher

/**
 * The settings app: Home (brand bar over one card per settings area) and Sync, switched by a
 * bottom tab bar. The keyboard opens it with [EXTRA_PAGE]; a missing or unknown page shows Home.
 */
class MainActivity : Activity() {
    companion object {
        const val EXTRA_PAGE = "com.alvarex.ime.PAGE"
    }

    /**
     * Built on first use in onCreate, after attachBaseContext has applied the theme override, so
     * isDarkMode reads the overridden night mode.
     */
    private val palette by lazy { AlvarexDesign(isDarkMode(), resources.displayMetrics.density) }
    private lateinit var stack: FrameLayout
    private lateinit var home: View
    private lateinit var sync: View
    /**
     * One icon and label per tab, in tab order, so select can match them by index to its icon
     * list.
     */
    private val tabs = mutableListOf<Pair<ImageView, TextView>>()
    /**
     * Receives push so its pages can open further pages on the same stack.
     */
    private val settings by lazy { SettingsPages(this, palette, ::push) }
    /** Settings pages pushed over Home, with their names; the last one shows. */
    private val pages = mutableListOf<Pair<String, View>>()
    /**
     * -1 means no tab is selected yet, so the first select(0) gets past its early return.
     */
    private var tab = -1
    /** The Sync tab's page; it runs while the tab shows and the activity is started. */
    private lateinit var syncHome: SyncHomePage

    private fun isDarkMode(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Applies the theme saved under "appearance" as the other screens do. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        appThemeOverride(base)?.let(::applyOverrideConfiguration)
    }

    /**
     * Rounds to the nearest pixel; for example, 6 dp at density 2.625 is 15.75, plus 0.5 gives
     * 16.25, which becomes 16.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = palette.appBackground
        window.navigationBarColor = palette.appBackground
        // The light-bar flags give dark system icons over the light background; in dark mode the
        // flags are cleared.
        window.decorView.systemUiVisibility = if (isDarkMode()) 0 else
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        stack = FrameLayout(this)
        home = buildHome()
        sync = buildSync()
        stack.addView(home)
        stack.addView(sync)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.appBackground)
            padForSystemBars(this)
            // Height 0 with weight 1 lets the stack fill all the space above the fixed-height tab
            // bar.
            addView(stack, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(tabBar(), LinearLayout.LayoutParams(-1, dp(AppTokens.TAB_BAR)))
        }
        setContentView(root)
        // A restart (such as a new app theme) keeps the open pages.
        savedInstanceState?.getStringArrayList("pages")?.forEach(::push) ?: route(intent)
        // API 33+ routes back through the dispatcher. Older versions use onBackPressed below.
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        ) { back() }
    }

    override fun onStart() {
        super.onStart()
        // Sync restarts only if its tab was the one showing when the activity stopped.
        if (tab == 1) syncHome.start()
    }

    override fun onStop() {
        // Stops unconditionally; syncHome is always assigned by buildSync in onCreate, before any
        // stop.
        syncHome.stop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the page names are saved; on restore, push rebuilds each view from its name.
        outState.putStringArrayList("pages", ArrayList(pages.map { it.first }))
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = back()

    private fun back() = if (pages.isEmpty()) finish() else pop()

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without a data URI is ignored whatever its result code.
        val uri = data?.data ?: return
        if (resultCode == RESULT_OK) settings.result(requestCode, uri)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest launch.
        setIntent(intent)
        route(intent)
    }

    /** Shows the page named by [EXTRA_PAGE] on the Home tab. */
    private fun route(intent: Intent?) {
        select(0)
        // Popping everything first makes the requested page land directly over Home, not over
        // whatever was open.
        while (pages.isNotEmpty()) pop()
        open(intent?.getStringExtra(EXTRA_PAGE))
    }

    /** Opens a settings page; "Home", a missing or an unknown name leave Home showing. */
    private fun open(page: String?) {
        if (page != null && page in SettingsPages.TITLES) push(page)
    }

    /** Pushes a page over the current one: its bar, its rows, and swipe-back from the left edge. */
    private fun push(page: String) {
        // An unknown name returns before any view is created or recorded.
        val title = SettingsPages.TITLES[page] ?: return
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(40))
        }
        val ui = AppSettingsUi(this, content, palette)
        // The back label names the page underneath: the title of the current top page, or 首页 when
        // pushing over Home.
        val bar = ui.navigationBar(title, pages.lastOrNull()?.let { SettingsPages.TITLES[it.first] } ?: "首页") { pop() }
        val large = ui.largeTitle(title)
        settings.build(page, ui)
        val scroll = ScrollView(this).apply { addView(content) }
        bar.bind(scroll, large)
        val column = LinearLayout(this).apply {
            id = R.id.page_column
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.appBackground)
            addView(bar.view, LinearLayout.LayoutParams(-1, dp(AppTokens.NAV_BAR)))
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        // pop removes this layer, so pages stores the layer and not the column.
        val layer = EdgeBackLayout(this, true).apply {
            this.column = column
            onBack = { pop() }
            addView(column)
        }
        stack.addView(layer)
        pages += page to layer
        palette.appEnter(column)
    }

    private fun pop() {
        // On an empty list this does nothing, so extra back or pop calls leave Home in place.
        pages.removeLastOrNull()?.let { stack.removeView(it.second) }
    }

    private fun buildHome(): View {
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(24))
        }
        val cards = listOf(
            HomeCard("输入偏好", "拼音、双拼与五笔", R.drawable.ic_app_input, CardTints.INPUT) { open("Input") },
            HomeCard("按键与触感", "声音、振动与按键气泡", R.drawable.ic_app_keys, CardTints.KEYS) { open("Keys") },
            HomeCard("外观主题", "主题与键盘工作室", R.drawable.ic_app_look, CardTints.LOOK) { open("Look") },
            HomeCard("手势定制", "滑动手势练习与开关", R.drawable.ic_app_gesture, CardTints.GESTURE) { open("Gestures") },
            HomeCard("剪贴板", "剪贴板记录与粘贴", R.drawable.ic_app_clipboard, CardTints.CLIPBOARD) { open("Clipboard") },
            HomeCard("语音输入", "识别引擎与语音包", R.drawable.ic_app_voice, CardTints.VOICE) { startActivity(Intent(this, VoiceSettingsActivity::class.java)) },
            HomeCard("数据管理", "备份、恢复与词库导入", R.drawable.ic_app_manage, CardTints.MANAGE) { open("Manage") },
            HomeCard("更多设置", "其余输入选项", R.drawable.ic_app_more, CardTints.MORE) { open("More") },
        )
        // Cards fill rows of two. Each even index starts a new row, and the 6 dp margins on the
        // facing sides make a 12 dp gap; the eight cards give four rows.
        var line: LinearLayout? = null
        cards.forEachIndexed { index, card ->
            if (index % 2 == 0) line = LinearLayout(this).also {
                content.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            }
            // Index 0 is even, so line is always set before the first tile is added.
            line!!.addView(tile(card), LinearLayout.LayoutParams(0, dp(AppTokens.TILE), 1f).apply {
                if (index % 2 == 0) marginEnd = dp(6) else marginStart = dp(6)
            })
        }
        scroll.addView(content)
        val brand = BrandBar(this, palette) { open("Search") }
        brand.bind(scroll)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(brand)
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        }
    }

    private fun tile(card: HomeCard): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(14), dp(14), dp(12))
        background = palette.ripple(palette.shape(palette.appSurface, 12), 12)
        contentDescription = card.title
        isClickable = true
        isFocusable = true
        setOnClickListener { card.open() }
        addView(ImageView(context).apply {
            setImageResource(card.icon)
            imageTintList = ColorStateList.valueOf(card.tint)
            // Hidden from accessibility because the tile's contentDescription already announces
            // the title.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(28), dp(28)))
        // A zero-size spacer with weight 1 pushes the title and summary to the bottom of the
        // fixed-height tile.
        addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
        addView(TextView(context).apply {
            text = card.title
            textSize = 16f
            typeface = palette.appSemibold()
            setTextColor(palette.appText)
        })
        addView(TextView(context).apply {
            text = card.summary
            textSize = 12f
            maxLines = 1
            setTextColor(palette.appSecondary)
        })
        Motion.press(this)
    }

    private fun buildSync(): View {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(40))
        }
        val ui = AppSettingsUi(this, content, palette)
        // No back label or action, because Sync is a root tab and not a pushed page.
        val bar = ui.navigationBar("多端同步", null, null)
        syncHome = SyncHomePage(this, ui, palette, { startActivity(Intent(this, SyncDiscoveryActivity::class.java)) },
            { startActivity(Intent(this, ClipboardSyncActivity::class.java)) }).apply { build() }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar.view, LinearLayout.LayoutParams(-1, dp(AppTokens.NAV_BAR)))
            addView(ScrollView(context).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
    }

    private fun tabBar(): View = LinearLayout(this).apply {
        setBackgroundColor(palette.appSurface)
        listOf("首页", "同步").forEachIndexed { index, label ->
            val icon = ImageView(context)
            val text = TextView(context).apply { this.text = label; textSize = AppTokens.TAB_LABEL; gravity = Gravity.CENTER }
            tabs += icon to text
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                contentDescription = label
                isClickable = true
                // Switching tabs first clears all pushed pages, so each tab opens at its root.
                setOnClickListener { while (pages.isNotEmpty()) pop(); select(index) }
                addView(icon, LinearLayout.LayoutParams(dp(AppTokens.TAB_ICON), dp(AppTokens.TAB_ICON)))
                addView(text)
            }, LinearLayout.LayoutParams(0, -1, 1f))
        }
    }

    private fun select(index: Int) {
        // Re-selecting the current tab returns early, so the Sync page is not stopped and started
        // again.
        if (index == tab) return
        tab = index
        home.visibility = if (index == 0) View.VISIBLE else View.GONE
        sync.visibility = if (index == 1) View.VISIBLE else View.GONE
        if (index == 1) syncHome.start() else syncHome.stop()
        // Each pair is outline then filled; the selected tab gets the filled icon and the accent
        // colour, and the others get the outline and the secondary colour.
        val icons = listOf(R.drawable.ic_tab_home to R.drawable.ic_tab_home_fill, R.drawable.ic_tab_sync to R.drawable.ic_tab_sync_fill)
        tabs.forEachIndexed { i, (icon, text) ->
            icon.setImageResource(if (i == index) icons[i].second else icons[i].first)
            text.setTextColor(if (i == index) palette.appAccent else palette.appSecondary)
        }
    }
}
