package com.alvarex.ime

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.UUID
import kotlin.reflect.KMutableProperty0

/**
 * The settings pages that MainActivity pushes over Home. Each page writes [KeyboardPreferences]
 * through AppSettingsUi rows and, after an engine setting, rewrites the engine's config.ini.
 * The data page reads and writes files through the system document picker; MainActivity hands
 * the picked document to [result].
 */
class SettingsPages(
    private val activity: Activity,
    private val palette: AlvarexDesign,
    private val open: (String) -> Unit,
) {
    companion object {
        /** Page names (the keyboard's EXTRA_PAGE values and the Home cards) with their titles. */
        val TITLES = linkedMapOf(
            "Input" to "输入偏好", "Keys" to "按键与触感", "Look" to "外观主题", "Gestures" to "手势定制",
            "Clipboard" to "剪贴板", "Phrases" to "常用语", "Manage" to "数据管理", "More" to "更多设置",
            "Search" to "搜索设置",
        )
        private const val REQ_BACKUP = 41
        private const val REQ_RESTORE = 42
        private const val REQ_IMPORT = 43
        private const val REQ_SYNC_EXPORT = 44
        private const val REQ_SYNC_MERGE = 45
        private const val REQ_MIC = 46
    }

    private val prefs = KeyboardPreferences(activity)
    private val userData get() = File(activity.filesDir, "UserData")
    private val backup get() = UserDataBackup(userData)
    private var exporting = FileSync.Dataset.PHRASES

    fun build(page: String, ui: AppSettingsUi) = when (page) {
        "Input" -> input(ui)
        "Keys" -> keys(ui)
        "Look" -> look(ui)
        "Gestures" -> gestures(ui)
        "Clipboard" -> clipboard(ui)
        "Phrases" -> phrases(ui)
        "Manage" -> manage(ui)
        "More" -> more(ui)
        "Search" -> search(ui)
        else -> Unit
    }

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    /** A switch bound to one setting; engine settings also rewrite config.ini. */
    private fun AppSettingsUi.switch(title: String, setting: KMutableProperty0<Boolean>, engine: Boolean = false): Switch =
        toggle(title, setting.get()) {
            setting.set(it)
            if (engine) EngineConfig.write(activity, prefs)
        }

    /** A colour setting through the colour picker; 0 follows the theme. */
    private fun AppSettingsUi.color(title: String, setting: KMutableProperty0<Int>) {
        lateinit var update: (Int) -> Unit
        update = colorRow(title, setting.get()) {
            ColorPicker.show(activity, palette, title, setting.get(), palette.appText, true, false, {}) {
                setting.set(it)
                update(it)
            }
        }
    }

    private fun input(ui: AppSettingsUi) = with(ui) {
        section("拼音")
        switch("启动时使用中文", prefs::startChinese, true)
        switch("学习输入习惯", prefs::learn, true)
        switch("智能排序", prefs::smartRank, true)
        switch("参考前文", prefs::documentContext, true)
        switch("中文标点", prefs::chinesePunctuation, true)
        switch("联想下一个词", prefs::predictNext, true)
        switch("日期时间候选", prefs::dateTime, true)
        switch("数字转换候选", prefs::numberMode, true)
        switch("Unicode 输入", prefs::unicodeMode, true)
        switch("候选栏显示表情", prefs::emojiCandidates, true)
        switch("计算器", prefs::calculator)
        switch("音节切分", prefs::segmentation)
        switch("拼音纠错", prefs::pinyinCorrection)
        switch("候选中显示英文单词", prefs::pinyinEnglish)
        switch("拼音符号候选", prefs::pinyinSymbols)
        switch("拼音显示在首选上", prefs::inlinePreedit)
        switch("空格与回车上屏首选", prefs::spaceSelect)
        switch("空格键联想", prefs::spacePrediction)
        switch("记住中英文状态", prefs::rememberLanguage)
        section("模糊音")
        switch("模糊音", prefs::fuzzyEnabled, true)
        EngineConfig.fuzzyPairs.forEach { (key, label) ->
            toggle(label, prefs.fuzzy(key)) { prefs.setFuzzy(key, it); EngineConfig.write(activity, prefs) }
        }
        section("双拼")
        val schemes = DoublePinyinScheme.entries
        choice("双拼方案", listOf("关闭") + schemes.map { it.label }, schemes.indexOf(prefs.doubleScheme) + 1) {
            prefs.selectDoubleScheme(schemes.getOrNull(it - 1))
            EngineConfig.write(activity, prefs)
        }
        switch("九键双拼", prefs::doubleNine)
        switch("键面显示双拼韵母", prefs::doubleMapping)
        section("英文")
        switch("英文单词补全", prefs::englishCompletion, true)
        switch("英文单词建议", prefs::englishWords, true)
        switch("英文自动纠错", prefs::englishCorrection)
        switch("英文单词后自动空格", prefs::englishAutoSpace)
        switch("句首自动大写", prefs::autoCaps)
        section("五笔")
        choice("五笔码表", listOf("86 版", "98 版"), if (prefs.wubiTable == "wubi98") 1 else 0) {
            prefs.wubiTable = if (it == 1) "wubi98" else "wubi"
        }
        switch("五笔拼音混输", prefs::wubiMixed)
        switch("五笔用户词典", prefs::wubiUser)
        switch("形码助记", prefs::wubiHints)
        switch("五笔反查", prefs::wubiReverse)
        switch("唯一候选自动上屏", prefs::wubiUnique)
        switch("第五码上屏", prefs::wubiFifth)
        switch("通配符候选", prefs::wubiWildcard)
        section("布局")
        val presets = KeyboardLayouts.presets
        choice("26 键布局", presets.map { it.title }, presets.indexOfFirst { it.id == prefs.layoutPreset26 }) {
            prefs.layoutPreset26 = presets[it].id
        }
        choice("九键布局", presets.map { it.title }, presets.indexOfFirst { it.id == prefs.layoutPresetNine }) {
            prefs.layoutPresetNine = presets[it].id
        }
        value("26 键字母布局", "") { showLetterLayoutEditor(activity, prefs) }
        section("语音")
        toggle("语音输入", prefs.voiceInput) { prefs.voiceInput = it; if (it) microphone() }
        value("麦克风权限", if (micGranted()) "已授权" else "去授权") { microphone() }
    }

    private fun micGranted() =
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun microphone() {
        if (!micGranted()) activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    private fun keys(ui: AppSettingsUi) = with(ui) {
        section("声音与振动")
        switch("按键音", prefs::sound)
        slider("音量", prefs.volume, 0f, 1f, 20) { prefs.volume = it }
        switch("按键振动", prefs::haptics)
        slider("振动强度", prefs.intensity, 0f, 1f, 20) { prefs.intensity = it }
        section("按键气泡")
        switch("按键气泡", prefs::bubbles)
        choice("气泡位置", listOf("按键上方", "按键中间", "按键下方"), prefs.bubblePosition) { prefs.bubblePosition = it }
        slider("气泡时长（毫秒）", prefs.bubbleDuration, 60f, 400f, 34) { prefs.bubbleDuration = it }
        section("按键")
        choice("数字键盘", listOf("一排数字", "九宫格"), if (prefs.numberStyle == "row") 0 else 1) {
            prefs.numberStyle = if (it == 0) "row" else "grid"
        }
        switch("单击 Shift 锁定大写", prefs::capsSingleTap)
        switch("字母键始终显示大写", prefs::uppercaseLabels)
        switch("自动补全成对符号", prefs::pairedSymbols)
        switch("双击空格输入句号", prefs::doubleSpacePeriod)
        lateinit var row: LinearLayout
        row = value("九键符号", prefs.nineSymbols) {
            val field = EditText(activity).apply { palette.styleAppField(this); setText(prefs.nineSymbols) }
            settingsDialog(activity).setTitle("九键符号（空格分隔）").setView(field)
                .setPositiveButton("保存") { _, _ ->
                    prefs.nineSymbols = field.text.toString().trim()
                    (row.getChildAt(1) as TextView).text = prefs.nineSymbols
                }
                .setNegativeButton("取消", null).show()
        }
    }

    private fun look(ui: AppSettingsUi) = with(ui) {
        section("应用")
        val store = activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        val themes = listOf("system", "light", "dark")
        row(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(label("应用主题"))
            addView(SegmentedControl(activity, palette, listOf("跟随系统", "浅色", "深色"),
                themes.indexOf(store.getString("theme", "system")).coerceAtLeast(0)) {
                // Every screen reads the theme when it starts; this one restarts to show it now.
                store.edit().putString("theme", themes[it]).apply()
                activity.recreate()
            }, LinearLayout.LayoutParams(-1, dp(32)).apply { topMargin = dp(10) })
        })
        section("键盘")
        val schemes = listOf("system", "dark", "light")
        choice("键盘配色", listOf("跟随系统", "深色", "浅色"), schemes.indexOf(prefs.keyboardTheme).coerceAtLeast(0)) {
            prefs.keyboardTheme = schemes[it]
        }
        switch("玻璃质感键盘", prefs::glassKeyboard)
        // 「键盘工作室」 (KeyboardStudioActivity, EXTRA_MODE 1) joins this group once the studio builds.
        section("候选栏")
        choice("候选栏样式", listOf("停靠", "悬浮"), if (prefs.candidateDocked) 0 else 1) { prefs.candidateDocked = it == 0 }
        switch("候选字号随字号调节", prefs::adjustCandidateSize)
        slider("字号", prefs.fontSize, 15f, 26f, 11) { prefs.fontSize = it }
        color("候选字颜色", prefs::candidateColor)
        switch("使用导入的候选字体", prefs::customCandidateFont)
    }

    private fun gestures(ui: AppSettingsUi) = with(ui) {
        val practice = GesturePracticeView(activity, palette).apply { minimumHeight = dp(200) }
        section("手势练习")
        row(practice)
        val detail = note(practice.gesture.detail)
        section("选择手势")
        lateinit var options: List<LinearLayout>
        options = TeachGesture.entries.map { gesture ->
            option(gesture.title, gesture == practice.gesture) {
                practice.gesture = gesture
                detail.text = gesture.detail
                options.forEachIndexed { i, row ->
                    row.getChildAt(1).visibility = if (i == gesture.ordinal) View.VISIBLE else View.INVISIBLE
                }
            }
        }
        section("手势开关")
        val settings = listOf(
            prefs::spaceSwipeUp to "上滑空格键打开剪贴板", prefs::cursorSwipe to "滑动空格键移动光标",
            prefs::swipeClear to "删除键上滑清空输入", prefs::spaceHoldMenu to "长按空格键打开快捷菜单",
            prefs::keyCursorSwipe to "在按键上拖动移动光标", prefs::flick to "按键滑动输入",
            prefs::glideTyping to "滑行输入",
        ).map { (setting, title) -> setting to switch(title, setting) }
        practice.onDone = { gesture ->
            gesture.enable?.invoke(prefs)
            settings.forEach { (setting, view) -> view.isChecked = setting.get() }
            practice.gesture = gesture
        }
    }

    private fun clipboard(ui: AppSettingsUi) = with(ui) {
        switch("剪贴板", prefs::clipboardEnabled)
        switch("候选栏预览剪贴板", prefs::clipboardPreview)
        switch("粘贴时提取关键内容", prefs::clipboardExtract)
        switch("长按粘贴后换行", prefs::pasteReturn)
        switch("长按粘贴后发送", prefs::pasteSend)
    }

    private fun phrases(ui: AppSettingsUi) = with(ui) {
        switch("常用语", prefs::phrases, true)
        switch("上屏后发送", prefs::phraseSend)
        section("常用语列表")
        val field = EditText(activity).apply {
            palette.styleAppField(this)
            gravity = Gravity.TOP or Gravity.START
            minLines = 6
            hint = "nh 你好"
            setText(backup.phrases().joinToString("\n") { it.replaceFirst('\t', ' ').trim() })
        }
        content.addView(field, LinearLayout.LayoutParams(-1, -2))
        note("每行一条：英文缩写、空格、常用语。")
        action("保存常用语") {
            runCatching { backup.replacePhrases(field.text.toString()) }
                .onSuccess { toast("常用语已保存") }
                .onFailure { toast(it.message ?: "保存失败") }
        }
    }

    private fun manage(ui: AppSettingsUi) = with(ui) {
        section("用户数据")
        link("常用语", R.drawable.ic_app_words) { open("Phrases") }
        section("备份与恢复")
        link("备份到文件", R.drawable.ic_app_backup) { create(REQ_BACKUP, "心宿用户数据.json") }
        value("从文件恢复", "") { pick(REQ_RESTORE) }
        note("备份包含用户词库和常用语；恢复会替换本机的这两项。")
        section("词库")
        value("导入词表", "") { pick(REQ_IMPORT) }
        value("撤销上次导入", "") {
            toast(if (backup.undoDictionaryMerge()) "已撤销上次导入" else "没有可撤销的导入")
        }
        section("同步文件")
        listOf(FileSync.Dataset.PHRASES to "常用语", FileSync.Dataset.SETTINGS to "设置", FileSync.Dataset.USER_LEXICON to "用户词库")
            .forEach { (dataset, name) ->
                value("导出$name", "") { exporting = dataset; create(REQ_SYNC_EXPORT, "心宿同步-$name.json") }
            }
        value("合并同步文件", "") { pick(REQ_SYNC_MERGE) }
        note("在一台设备上导出，在另一台设备上合并，两边的修改都会保留。")
    }

    private fun more(ui: AppSettingsUi) = with(ui) {
        section("表情")
        switch("表情", prefs::emoji)
        slider("常用表情数量", prefs.emojiQuickCount.toFloat(), 3f, 10f, 7) { prefs.emojiQuickCount = it.toInt() }
        section("手写")
        switch("手写时显示拼音", prefs::handwritingPinyin)
        switch("笔迹淡出", prefs::handwritingFade)
        color("笔迹颜色", prefs::inkColor)
        slider("笔迹粗细", prefs.inkWidth, 1f, 8f, 14) { prefs.inkWidth = it }
        slider("识别等待（毫秒）", prefs.inkDelay, 100f, 700f, 12) { prefs.inkDelay = it }
    }

    private fun search(ui: AppSettingsUi) {
        val results = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(0, ui.dp(12), 0, 0) }
        val field = EditText(activity).apply {
            palette.styleAppField(this)
            background = palette.searchInput()
            hint = "搜索设置"
            setSingleLine()
        }
        ui.content.addView(field, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        ui.content.addView(results)
        val index by lazy { searchIndex() }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                results.removeAllViews()
                val query = s.toString().trim()
                if (query.isEmpty()) return
                val list = AppSettingsUi(activity, results, palette)
                val found = index.filter { it.first.contains(query, ignoreCase = true) }
                found.forEach { (title, page) ->
                    list.value(title, TITLES[page] ?: "多端与同步") {
                        if (page in TITLES) open(page) else activity.startActivity(Intent(activity, ClipboardSyncActivity::class.java)
                            .putExtra(ClipboardSyncActivity.EXTRA_SETTING, title))
                    }
                }
                if (found.isEmpty()) list.note("没有找到相关设置")
            }
        })
    }

    /** Every row title of every page, with the page that holds it, and the settings of ClipboardSyncActivity. */
    private fun searchIndex(): List<Pair<String, String>> = TITLES.keys.filter { it != "Search" }.flatMap { page ->
        val content = LinearLayout(activity)
        build(page, AppSettingsUi(activity, content, palette))
        titles(content).map { it to page }
    }.distinct() + listOf("同步剪贴板", "保存接收历史（最近 50 条，最多 7 天）").map { it to "ClipboardSync" }

    private fun titles(view: View): List<String> = when {
        view.tag == "app-setting-group" -> (0 until (view as ViewGroup).childCount).mapNotNull { firstText(view.getChildAt(it)) }
        view is ViewGroup -> (0 until view.childCount).flatMap { titles(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun firstText(view: View): String? = when (view) {
        is TextView -> view.text.toString().takeIf { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstText(view.getChildAt(it)) }
        else -> null
    }

    private fun create(request: Int, name: String) = activity.startActivityForResult(
        Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json").putExtra(Intent.EXTRA_TITLE, name),
        request,
    )

    private fun pick(request: Int) = activity.startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
        request,
    )

    /** Handles a document picked for one of the data page's requests. */
    fun result(request: Int, uri: Uri) {
        val resolver = activity.contentResolver
        fun read() = resolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        fun write(text: String) = resolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray()) }
        runCatching {
            when (request) {
                REQ_BACKUP -> write(backup.export()).let { "已备份到文件" }
                REQ_RESTORE -> backup.restore(read()).let { "已恢复 ${it.words} 个词、${it.phrases} 条常用语" }
                REQ_IMPORT -> "已导入 ${backup.mergeDictionary(read())} 个词"
                REQ_SYNC_EXPORT -> write(syncExport(exporting)).let { "已导出同步文件" }
                REQ_SYNC_MERGE -> "已合并 ${syncMerge(read())} 条"
                else -> return
            }
        }.onSuccess(::toast).onFailure { toast(it.message?.takeIf(String::isNotBlank) ?: "操作失败") }
    }

    /** This device's ids in sync documents, made once. */
    private fun fileSync(): FileSync {
        val file = File(activity.noBackupFilesDir, "file-sync-ids")
        val ids = if (file.isFile) file.readLines().map(UUID::fromString)
        else List(2) { UUID.randomUUID() }.also { file.writeText(it.joinToString("\n")) }
        return FileSync(ids[0], ids[1])
    }

    /** The last document this device wrote for [dataset]: it carries deletions and versions. */
    private fun previous(dataset: FileSync.Dataset) = File(userData, "sync-${dataset.wireName}.json")

    private fun syncSettings(): Map<String, Any?> = mapOf(
        FileSync.SCRIPT to if (prefs.traditional) "traditional" else "simplified",
        FileSync.PUNCTUATION to if (prefs.chinesePunctuation) "chinese" else "english",
        FileSync.LEARNING to prefs.learn,
        FileSync.FUZZY_PINYIN to prefs.fuzzyEnabled,
        FileSync.DOUBLE_PINYIN to prefs.doubleScheme?.id,
    )

    private fun syncExport(dataset: FileSync.Dataset): String {
        val last = previous(dataset)
        return fileSync().export(dataset, backup.phrases(), syncSettings(), backup.dictionaryText(),
            last.takeIf(File::isFile)?.readText()).also { UserDataBackup.writeAtomic(last, it) }
    }

    private fun syncMerge(remote: String): Int {
        val last = previous(FileSync.identifyDataset(remote))
        val result = fileSync().merge(remote, backup.phrases(), syncSettings(), backup.dictionaryText(),
            last.takeIf(File::isFile)?.readText())
        when (result.dataset) {
            FileSync.Dataset.PHRASES -> backup.replaceSyncedPhrases(result.storedPhrases.joinToString("\n"))
            FileSync.Dataset.USER_LEXICON -> backup.mergeDictionary(result.dictionaryAdditions)
            FileSync.Dataset.SETTINGS -> {
                result.settings.forEach { (key, value) ->
                    when (key) {
                        FileSync.SCRIPT -> prefs.traditional = value == "traditional"
                        FileSync.PUNCTUATION -> prefs.chinesePunctuation = value == "chinese"
                        FileSync.LEARNING -> prefs.learn = value == true
                        FileSync.FUZZY_PINYIN -> prefs.fuzzyEnabled = value == true
                        FileSync.DOUBLE_PINYIN -> prefs.selectDoubleScheme(DoublePinyinScheme.entries.firstOrNull { it.id == value })
                    }
                }
                EngineConfig.write(activity, prefs)
            }
        }
        UserDataBackup.writeAtomic(last, result.document)
        return result.receivedCount
    }
}
