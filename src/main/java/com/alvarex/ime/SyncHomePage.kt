/*
 * Builds and maintains a sync settings screen with toggles for what gets synced, a live list of
 * this device and its paired devices, and a box of pending conflicts. build() must run first,
 * because it creates the containers that start(), render() and refreshConflicts() fill. start()
 * subscribes to device and switch changes through the facade, and each change re-runs render(),
 * which rebuilds the device list from scratch. stop() closes those subscriptions and clears the
 * foreground flag. refreshConflicts() asks the facade for conflicts and calls itself again after
 * each accepted resolution.
 */
package com.alvarex.ime

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.Locale

class SyncHomePage(
    private val activity: Activity,
    private val ui: AppSettingsUi,
    private val palette: AlvarexDesign,
    private val openDiscovery: () -> Unit,
    private val openAdvanced: () -> Unit,
) {
    companion object {
        const val KEY_PHRASES = "sync_phrases"
        const val KEY_WORDS = "sync_user_words"
    }

    private val sync = ClipboardSync.get(activity)
    private val facade = SyncFacade.get(activity)
    private var subscriptions: List<AutoCloseable> = emptyList()
    private lateinit var devices: LinearLayout
    private lateinit var conflictsBox: LinearLayout
    private var started = false

    private fun dp(value: Int) = ui.dp(value)

    fun build() {
        ui.section("同步内容")
        // androidTen sets both the shown value and the third argument. Below API 29 the clipboard
        // switch therefore shows off, whatever the stored setting is.
        val androidTen = Build.VERSION.SDK_INT >= 29
        val switches = facade.switches()
        // After this toggle changes, render() runs again because the self row's status text
        // depends on sync.enabled.
        ui.toggle("跨设备复制粘贴", androidTen && switches.clipboard, androidTen) { checked ->
            facade.setClipboardEnabled(checked); render()
        }
        ui.toggle("同步个人词库和词频", switches.userWords) { facade.setUserWordsEnabled(it) }
        ui.toggle("同步常用语与自定义短语", switches.phrases) { facade.setPhrasesEnabled(it) }
        ui.note(if (androidTen) "复制的文字、图片与文件会在已配对设备之间直接传输，不经过任何服务器。"
        else "跨设备复制粘贴需要 Android 10 或更新版本。")

        ui.section("我的设备")
        devices = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        ui.row(devices)
        val add = Button(activity).apply { text = "添加设备"; palette.styleAppButton(this, true); setOnClickListener { openDiscovery() }; Motion.press(this, 0.97f) }
        // The -1 width is MATCH_PARENT, so the button fills the row at a fixed 44dp height.
        ui.content.addView(add, LinearLayout.LayoutParams(-1, dp(44)).apply { topMargin = dp(12) })
        ui.note("所有已配对设备地位相同，任一设备都可以添加或移除其他设备。")

        // conflictsBox is added before the "更多" section, so conflicts found later appear above it
        // rather than at the bottom of the page.
        conflictsBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        ui.content.addView(conflictsBox, LinearLayout.LayoutParams(-1, -2))
        ui.section("更多")
        ui.value("配对记录与高级选项", "", R.drawable.ic_app_devices) { openAdvanced() }
        render()
    }

    fun start() {
        // Does nothing before build() has created devices, and does nothing when already started,
        // which prevents duplicate subscriptions.
        if (started || !::devices.isInitialized) return
        started = true
        subscriptions = listOf(facade.observeDevices { render() }, facade.observeSwitches { render() })
        facade.setForeground(true, activity.hasWindowFocus())
        render()
        refreshConflicts()
    }

    fun stop() {
        if (!started) return
        started = false
        // Each close is wrapped separately, so one failing subscription does not stop the rest
        // from closing.
        subscriptions.forEach { runCatching { it.close() } }
        subscriptions = emptyList()
        facade.setForeground(false)
    }

    private fun render() {
        // Observers and removal callbacks can call this after the activity starts finishing, so it
        // returns early in that case.
        if (!::devices.isInitialized || activity.isFinishing) return
        devices.removeAllViews()
        // A smallest width of 600dp or more picks the tablet icon for this device.
        val tablet = activity.resources.configuration.smallestScreenWidthDp >= 600
        val selfName = Build.MODEL.ifBlank { "这台设备" }
        val selfKind = if (tablet) R.drawable.ic_device_tablet else R.drawable.ic_device_phone
        // The checks run in order, so an old API level wins over a disabled or failed sync.
        val selfState = when {
            Build.VERSION.SDK_INT < 29 -> "需要 Android 10 或更新版本"
            !sync.enabled -> "跨设备复制粘贴已关闭"
            sync.failed -> "同步暂不可用"
            else -> "在线 · 局域网"
        }
        addRow(deviceRow(selfKind, selfName, selfState, true, null))
        val all = facade.devices()
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        // Types are compared in lowercase, so "MacOS" becomes "macos" and gets the computer icon;
        // unknown types fall back to the phone icon.
        all.forEach { device ->
            val kind = when (device.type.lowercase(Locale.ROOT)) {
                "tablet", "ipad" -> R.drawable.ic_device_tablet
                "computer", "pc", "mac", "linux", "macos", "windows", "desktop" -> R.drawable.ic_device_computer
                else -> R.drawable.ic_device_phone
            }
            val prefix = if (device.online) "在线" else "离线"
            // An online device with no lastSyncTime shows "在线 · 尚未同步".
            val status = device.lastSyncTime?.let { prefix + " · 上次同步 " + dateFormat.format(it) } ?: "$prefix · 尚未同步"
            // Removal asks for confirmation first. The result is handled on the UI thread, where
            // success rebuilds the list and failure shows a toast.
            addRow(deviceRow(kind, device.name, status, false) {
                settingsDialog(activity, true)
                    .setTitle("移除 ${device.name}？")
                    .setMessage("移除后，这台设备将不再与本机及其他已配对设备同步。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("移除") { _, _ ->
                        facade.removeDevice(device.id) { accepted -> activity.runOnUiThread { if (!accepted) palette.showToast(activity, "移除失败") else render() } }
                    }
                    .show()
            })
        }
        // The placeholder goes after the self row, so addRow also puts a separator before it.
        if (all.isEmpty()) addRow(TextView(activity).apply {
            text = "还没有其他设备。点击「添加设备」，在附近的电脑或手机上完成配对。"
            textSize = 12f; setTextColor(palette.appSecondary); setPadding(dp(16), dp(12), dp(16), dp(12))
        })
    }

    private fun addRow(view: View) {
        // Separators go only between rows. The 54dp inset equals 16dp padding plus the 26dp icon
        // plus its 12dp margin, which lines the separator up with the text column.
        if (devices.childCount > 0) {
            val separator = View(activity).apply { setBackgroundColor(palette.appSeparator) }
            devices.addView(separator, LinearLayout.LayoutParams(-1, palette.hairline()).apply {
                marginStart = dp(54)
            })
        }
        devices.addView(view)
    }

    private fun deviceRow(icon: Int, title: String, subtitle: String, self: Boolean, onClick: (() -> Unit)?): View {
        val row = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            val avatar = ImageView(activity).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(if (self) palette.appAccent else palette.appIcon)
                // The icon is hidden from accessibility because the row's contentDescription
                // already gives the title and subtitle.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            addView(avatar, LinearLayout.LayoutParams(dp(26), dp(26)).apply { marginEnd = dp(12) })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(ui.label(title))
                addView(ui.label(subtitle, 12f, palette.appSecondary).apply { setPadding(0, dp(3), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (self) addView(TextView(activity).apply {
                text = "本机"; textSize = 12f; setTextColor(palette.appAccent); background = palette.shape(palette.appActive, 4); setPadding(dp(6), dp(2), dp(6), dp(2))
            })
            contentDescription = "$title，$subtitle"
            // Only rows with a click action get a ripple and become focusable; the self row passes
            // null.
            if (onClick != null) {
                background = palette.appRowRipple()
                isClickable = true
                isFocusable = true
                setOnClickListener { onClick() }
            }
        }
        return row
    }

    private fun refreshConflicts() {
        facade.conflicts { conflicts ->
            if (!::conflictsBox.isInitialized || activity.isFinishing) return@conflicts
            conflictsBox.removeAllViews()
            // Groups keep the order in which each recordId first appears; conflicts A1, B1, A2
            // give A:[A1, A2] and B:[B1].
            val groups = LinkedHashMap<String, MutableList<SyncConflict>>()
            conflicts.forEach { groups.getOrPut(it.recordId) { mutableListOf() }.add(it) }
            // With no conflicts the box stays empty and no section header is added.
            if (groups.isEmpty()) return@conflicts
            // ui.section and ui.value append to ui.content, so the child count before them marks
            // where the new views start.
            val insertAt = ui.content.childCount
            ui.section("待处理的冲突")
            // Each record shows its version count, with the first version's first 24 characters as
            // the subtitle, or a deleted marker when that value is null.
            groups.forEach { (recordId, versions) ->
                ui.value("常用语有 ${versions.size} 个版本", versions.first().value?.take(24) ?: "（已删除）", R.drawable.ic_app_words) {
                    // A null value is a version that deletes the entry, and it is offered as such.
                    val labels = Array(versions.size) { versions[it].value ?: "（删除这一条）" }
                    settingsDialog(activity)
                        .setTitle("保留哪个版本？")
                        .setItems(labels) { _, which -> facade.chooseConflict(recordId, versions[which].operationId) { accepted -> if (!accepted) palette.showToast(activity, "处理失败") else refreshConflicts() } }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
            // Collect the freshly added views first, then move them into the conflicts box.
            val sections = (insertAt until ui.content.childCount).map { ui.content.getChildAt(it) }
            // Moving views while indexing into ui.content would shift the positions, which is why
            // the list was taken beforehand.
            for (section in sections) {
                ui.content.removeView(section); conflictsBox.addView(section)
            }
        }
    }
}
