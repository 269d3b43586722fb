/*
 * Builds, entirely in code, a settings screen for syncing the clipboard with paired LAN devices,
 * and keeps it in step with the shared ClipboardSync object. onCreate lays out the status,
 * delivery, pairing, history and device sections, and render() refreshes their text and enabled
 * states. render() is registered as the sync observer from onStart until onStop. Pairing goes
 * through join(), which sets the joining flag, shows a verification-code dialog through its decide
 * callback and clears the flag in finish. A scanned QR result arrives in onActivityResult but is
 * only acted on in onResume, along with any desktop approval captured before the scan.
 */
package com.alvarex.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.text.DateFormat
import java.util.IdentityHashMap
import java.util.concurrent.CompletableFuture

class ClipboardSyncActivity : Activity() {
    companion object {
        /**
         * Intent extra holding a title prefix; onCreate searches the view tree for the first
         * TextView starting with it and scrolls there.
         */
        const val EXTRA_SETTING = "com.alvarex.ime.SETTING"
        /**
         * Request code passed to startActivityForResult in launchScanner and matched in
         * onActivityResult.
         */
        private const val SCAN = 682
    }

    private lateinit var sync: ClipboardSync
    private lateinit var ui: AppSettingsUi
    /**
     * Lazy so resources are first read after attachBaseContext has applied any theme override;
     * dark is true only when the night-mode bits equal UI_MODE_NIGHT_YES.
     */
    private val palette by lazy {
        AlvarexDesign(
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES,
            resources.displayMetrics.density
        )
    }
    private lateinit var content: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var status: TextView
    /**
     * This and the views after it are assigned only on API 29 and later; render() checks
     * ::devices.isInitialized before touching any of them.
     */
    private lateinit var controls: LinearLayout
    private lateinit var devices: LinearLayout
    private lateinit var deliveryStatus: TextView
    private lateinit var sendButton: Button
    private lateinit var qrButton: Button
    private lateinit var scanButton: Button
    private lateinit var pasteButton: Button
    private var inviteDialog: AlertDialog? = null
    private var incomingDialog: AlertDialog? = null
    /**
     * Last pairing prompt a dialog was opened for; Pair compares by value, so re-rendering with
     * the same prompt does not open a second dialog.
     */
    private var shownPrompt: Pair<String, String>? = null
    /**
     * Invite currently on screen; the two-minute timer compares against it so an old timer never
     * closes a newer invite dialog.
     */
    private var invite: CcspInvite? = null
    /**
     * Set by onActivityResult and consumed in onResume, so join runs only once the activity is
     * back in front.
     */
    private var scannedInvite: String? = null
    private var mobileApproval: CcspV2MobileApproval? = null
    private var mobileDialog: AlertDialog? = null
    private var mobilePage: CcspV2MobilePairPage? = null
    /**
     * Blocks a second join while one runs and disables the pairing buttons in render().
     */
    private var joining = false
    /**
     * Pending answer for the current join confirmation; onStop completes it with false so the join
     * does not wait on a dialog that is gone.
     */
    private var guestDecision: CompletableFuture<Boolean>? = null
    /**
     * Keyed by view instance so each container gets exactly one AppSettingsUi helper.
     */
    private val groupOwners = IdentityHashMap<LinearLayout, AppSettingsUi>()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // A null override leaves the configuration unchanged; applyOverrideConfiguration has to
        // run before resources are first used.
        appThemeOverride(newBase)?.let(::applyOverrideConfiguration)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Keeps the window out of screenshots and non-secure displays while it shows fingerprints,
        // invites and QR codes.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        sync = ClipboardSync.get(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; isFocusableInTouchMode = true
            setPadding(dp(16), dp(4), dp(16), dp(40))
        }
        ui = AppSettingsUi(this, content, palette)
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(palette.appBackground)
            padForSystemBars(this)
        }
        if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
        window.statusBarColor = palette.appBackground
        window.navigationBarColor = palette.appBackground
        // Light status and navigation bar icons only on the light palette, so the icons stay
        // readable against appBackground.
        window.decorView.systemUiVisibility =
            if (palette.dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val nav = ui.navigationBar("多端与同步", "个性化") { finish() }
        page.addView(nav.view, LinearLayout.LayoutParams(-1, dp(44)))
        scroll = ScrollView(this).apply {
            if (Build.VERSION.SDK_INT >= 29) verticalScrollbarThumbDrawable = palette.scrollbar()
            addView(content)
        }
        nav.bind(scroll, null)
        page.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(page)
        palette.appEnter(content)
        if (Build.VERSION.SDK_INT >= 29) {
            toggle(content, "同步剪贴板", "sync_clipboard", false)
            ui.note("开启后，复制的文字会自动发给已配对设备，收到的文字会在系统允许时写入剪贴板。")
        }

        ui.section("状态")
        val statusRow = ui.value("连接状态", "")
        // The value row's second child is its value TextView; render() writes the connection state
        // into it.
        status = statusRow.getChildAt(1) as TextView
        ui.note("配对后，同一局域网内自动同步文本。后台同步需要将心宿设为默认键盘，锁屏或省电时可能延迟。")
        // Below API 29 the screen ends after the status section and render() only sets the status
        // text.
        if (Build.VERSION.SDK_INT < 29) return
        controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(controls)
        val controlUi = groupUi(controls)
        controlUi.section("同步记录")
        toggle(controls, "保存接收历史（最近 50 条，最多 7 天）", "history", true)
        deliveryStatus = label(controls, "")
        sendButton = button(controls, "发送当前剪贴板") {
            // Android 10 and later let only the focused app or the default keyboard read the
            // clipboard, so taps without window focus are ignored.
            if (!hasWindowFocus()) return@button
            sync.sendCurrentClipboard { sent ->
                // Skip view updates once the activity is finishing or destroyed.
                if (!sent && !isFinishing && !isDestroyed) {
                    deliveryStatus.text = "未发送。请检查剪贴板是否包含可共享的纯文本。"
                    deliveryStatus.visibility = View.VISIBLE
                }
            }
        }
        controlUi.section("设备配对")
        qrButton = button(controls, "显示配对二维码") { showInvitation() }
        button(controls, "配对附近的 Windows") { openMobilePairPage() }
        scanButton = button(controls, "扫描配对二维码") { launchScanner() }
        pasteButton = button(controls, "输入配对邀请") {
            val input = EditText(this).apply {
                // The password variation plus no personalized learning keeps invite text out of
                // keyboard suggestions; input is capped at 2048 characters.
                palette.styleAppField(this); hint = "CCSP-LAN/2/…"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                filters = arrayOf(InputFilter.LengthFilter(2048)); imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            }
            settingsDialog(this).setTitle("输入配对邀请").setView(input)
                .setPositiveButton("连接") { _, _ -> join(input.text.toString()) }
                .setNegativeButton("取消", null).show()
        }
        button(controls, "手动输入地址") {
            val input = EditText(this).apply {
                palette.styleAppField(this); hint = "192.168.1.20:12345"
                // Capped at 32 characters, enough for an IPv4 host and port like the hint.
                inputType = InputType.TYPE_CLASS_TEXT; filters = arrayOf(InputFilter.LengthFilter(32))
            }
            settingsDialog(this).setTitle("输入 Windows 的局域网地址与端口").setView(input)
                .setPositiveButton("连接") { _, _ -> join(input.text.toString(), manualAddress = true) }
                .setNegativeButton("取消", null).show()
        }

        ui.section("历史与身份")
        button(content, "查看同步历史") { showHistory() }
        button(content, "查看本机身份") {
            settingsDialog(this).setTitle("本机公钥指纹")
                .setMessage(sync.fingerprint?.chunked(4)?.joinToString(" ") ?: "开启同步后生成设备身份。")
                .setPositiveButton("关闭", null).show()
        }
        ui.section("已配对设备")
        devices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(devices)
        render()
        content.requestFocus()
        // find walks the tree depth-first and returns the first match in child order; the lookup
        // is posted so layout has finished before coordinates are read.
        intent.getStringExtra(EXTRA_SETTING)?.let { targetTitle ->
            fun find(title: String, view: View): TextView? {
                if (view is TextView && view.text.toString().startsWith(title)) return view
                if (view is ViewGroup) for (i in 0 until view.childCount) find(title, view.getChildAt(i))?.let { return it }
                return null
            }
            scroll.post {
                val target = find(targetTitle, content) ?: return@post
                val rect = Rect()
                target.getDrawingRect(rect)
                scroll.offsetDescendantRectToMyCoords(target, rect)
                // Leaves 12dp above the target, clamped at 0: at density 2 a target whose top is
                // at 30px scrolls to 6, one at 10px scrolls to 0.
                scroll.scrollTo(0, (rect.top - dp(12)).coerceAtLeast(0))
                target.requestFocus()
                target.announceForAccessibility(targetTitle)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Attaching the observer and rendering at once shows any change made while the activity
        // was stopped.
        sync.observer = ::render
        sync.foreground = true
        render()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // clipboardFocus mirrors window focus; the isInitialized check skips the update if sync
        // has not been assigned yet.
        if (::sync.isInitialized) sync.clipboardFocus = hasFocus
    }

    override fun onResume() {
        super.onResume()
        // One-shot: both values are cleared right after, so a later resume does not repeat the
        // join.
        scannedInvite?.let { join(it, mobileApproval) }
        scannedInvite = null
        mobileApproval = null
    }

    override fun onStop() {
        inviteDialog?.dismiss()
        incomingDialog?.dismiss()
        mobileDialog?.dismiss()
        mobilePage?.close()
        mobilePage = null
        // Completing an already completed future has no effect, so this only answers a join that
        // is still waiting.
        guestDecision?.complete(false)
        // Detached so sync stops calling render() on a stopped activity.
        sync.observer = null
        sync.foreground = false
        super.onStop()
    }

    @Deprecated("ZXing scanner returns an activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SCAN) {
            // A cancelled or empty scan leaves scannedInvite null, so onResume does nothing.
            scannedInvite = ScanIntentResult.parseActivityResult(resultCode, data)?.contents
        }
    }

    fun render() {
        // The first matching case wins, e.g. sync enabled but failed shows unavailable even while
        // joining.
        status.text = when {
            Build.VERSION.SDK_INT < 29 -> "设备互联需要 Android 10 或更新版本。"
            !sync.enabled -> "同步已关闭"
            sync.failed -> "同步暂不可用"
            !sync.available -> "正在启动设备互联"
            joining -> "正在配对"
            !sync.isDefaultKeyboard -> "局域网同步已开启 · 请将心宿设为默认键盘以自动采集"
            else -> "局域网同步已开启"
        }
        // devices is assigned last in onCreate, so if it exists every other control does too.
        if (!::devices.isInitialized) return
        controls.visibility = View.VISIBLE
        enableSwitches(controls)
        qrButton.isEnabled = sync.available && !joining
        scanButton.isEnabled = sync.available && !joining
        pasteButton.isEnabled = sync.available && !joining
        // Sending needs at least one paired peer or a v2 peer.
        sendButton.isEnabled = sync.available && (sync.peers.isNotEmpty() || sync.v2Peer != null)
        // Builds up to two lines: the pending count when above zero, then the first delivery
        // status with its peer name and outcome; an empty result hides the label.
        deliveryStatus.text = buildList {
            if (sync.pendingCount > 0) add("已入队 · ${sync.pendingCount} 项待投递")
            sync.deliveryStatuses.firstOrNull()?.let { result ->
                val name = sync.peers.firstOrNull { it.pin == result.target }?.name ?: "设备"
                val outcome = when (result.outcome) {
                    CcspDeliveryOutcome.RECEIVED -> "对端已收"
                    CcspDeliveryOutcome.EXPIRED -> "对端未在保留期内接收，已停止投递"
                    CcspDeliveryOutcome.QUEUE_LIMIT -> "待发队列已满，较早的内容已停止投递"
                }
                add("$name · $outcome")
            }
        }.joinToString("\n")
        deliveryStatus.visibility = if (deliveryStatus.text.isEmpty()) View.GONE else View.VISIBLE
        // The list is rebuilt on each render; dropping the cached helper makes the next button or
        // label call create a new AppSettingsUi for the emptied container.
        devices.removeAllViews()
        groupOwners.remove(devices)
        // The empty message appears only when there is neither a listed peer nor a v2 peer.
        if (sync.peers.isEmpty()) {
            if (sync.v2Peer == null) label(devices, "暂无已配对设备")
        }
        if (sync.v2Peer != null) {
            button(devices, "Windows · 取消配对") {
                settingsDialog(this).setTitle("取消 Windows 配对？").setNegativeButton("取消", null)
                    .setPositiveButton("取消配对") { _, _ -> sync.revokeV2 { if (!it) toast("取消配对失败") } }
                    .show()
            }
        }
        for (peer in sync.peers) {
            // A null last contact shows the waiting text; the button shows only the first 8
            // characters of the pin.
            val seen = sync.lastContact(peer.pin)?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(it) }
            button(devices, "${peer.name} · ${peer.pin.take(8)}\n${seen?.let { "上次通信 $it" } ?: "等待连接"}") {
                settingsDialog(this).setTitle(peer.name)
                    .setMessage(peer.pin.chunked(4).joinToString(" "))
                    .setNegativeButton("关闭", null)
                    .setPositiveButton("撤销设备") { _, _ ->
                        settingsDialog(this, dangerous = true)
                            .setTitle("撤销 ${peer.name}？").setMessage("此设备将无法再与本机同步。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("撤销") { _, _ -> sync.revoke(peer.pin) { if (!it) toast("撤销失败") } }.show()
                    }.show()
            }
        }
        val prompt = sync.pairingPrompt
        // A new, different prompt opens a confirmation whose answer goes to sync.confirmPair; a
        // cleared prompt closes the dialog and resets tracking.
        if (prompt != null && prompt != shownPrompt && !isFinishing) {
            shownPrompt = prompt
            incomingDialog = confirmation(prompt.first, prompt.second, sync::confirmPair)
        } else if (prompt == null) {
            shownPrompt = null
            incomingDialog?.dismiss()
            incomingDialog = null
        }
    }

    /**
     * Recurses through every view under controls; switches are enabled only while sync is on. The
     * sync_clipboard toggle lives in content, so it stays usable.
     */
    private fun enableSwitches(view: View) {
        when (view) {
            is Switch -> view.isEnabled = sync.enabled
            is ViewGroup -> for (index in 0 until view.childCount) enableSwitches(view.getChildAt(index))
        }
    }

    fun showInvitation() {
        sync.createInvite { invite ->
            if (isFinishing || isDestroyed || !hasWindowFocus()) {
                invite?.let(sync::cancelInvite)
                return@createInvite
            }
            if (invite == null) {
                toast("请连接 Wi-Fi 或有线局域网")
                return@createInvite
            }
            val url = invite.encode()
            // The bitmap is 512×512; index % size is the column and index / size the row, so index
            // 513 reads matrix[1, 1].
            val size = 512
            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
            val pixels = IntArray(size * size) { index ->
                if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE
            }
            val bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
            val layout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            }
            layout.addView(ImageView(this).apply {
                setImageBitmap(bitmap)
                contentDescription = "一次性配对二维码"
            }, LinearLayout.LayoutParams(dp(240), dp(240)))
            label(layout, "用另一台设备扫码，再核对两端验证码。邀请两分钟有效。")
            // Recorded before the dialog exists so the dismiss listener and the timer can compare
            // against it.
            this.invite = invite
            val dialog = settingsDialog(this).setTitle("配对二维码").setView(layout)
                .setNeutralButton("查看邀请文本", null)
                .setNegativeButton("关闭", null).create()
            // Every way the dialog closes, whether by button, timeout or onStop, cancels the
            // invite and clears the field.
            dialog.setOnDismissListener {
                sync.cancelInvite(invite)
                this.invite = null
            }
            dialog.show()
            // Replacing the click listener keeps the QR dialog open.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                settingsDialog(this).setTitle("配对邀请").setMessage(url)
                    .setPositiveButton("关闭", null).show()
            }
            // 2 × 60000 ms, the two minutes the label promises; it closes the dialog only if this
            // invite is still the current one.
            dialog.window?.decorView?.postDelayed({ if (this.invite == invite) dialog.dismiss() }, 2 * 60_000L)
            inviteDialog = dialog
        }
    }

    fun launchScanner() {
        // Limits the scanner to QR codes, with no beep, no saved barcode image and rotation
        // allowed.
        startActivityForResult(
            ScanOptions().setDesiredBarcodeFormats("QR_CODE").setPrompt("扫描另一台设备的心宿配对二维码").setBeepEnabled(false).setBarcodeImageEnabled(false).setOrientationLocked(false)
                .createScanIntent(this), SCAN
        )
    }

    fun openMobilePairPage() {
        // Only one desktop pairing page is open at a time.
        if (mobilePage != null) return
        // The first callback asks whether to pair with the named model and answers false if the
        // activity or page is gone; the second stores the approval and starts the scanner, so
        // onResume joins with both.
        val started = sync.openMobilePairPage(
            { model, decision ->
                if (!isFinishing && !isDestroyed && mobilePage != null) {
                    settingsDialog(this)
                        .setTitle("是否与 $model 配对？")
                        .setMessage("同意后，扫描这台电脑显示的二维码。")
                        .setPositiveButton("同意") { _, _ -> decision.complete(true) }
                        .setNegativeButton("拒绝") { _, _ -> decision.complete(false) }
                        .setOnCancelListener { decision.complete(false) }.show()
                } else decision.complete(false)
            },
            { approval ->
                mobileApproval = approval
                mobileDialog?.dismiss()
                launchScanner()
            })
        // A null page means pairing could not start; the toast asks the user to enable clipboard
        // sync.
        if (started == null) {
            toast("请开启同步剪贴板，再配对 Windows。")
            return
        }
        mobilePage = started
        mobileDialog = settingsDialog(this).setTitle("配对新设备")
            .setMessage("请在 Windows 的「配对新设备」页面选择这台手机。")
            .setNegativeButton("关闭") { _, _ -> mobilePage?.close(); mobilePage = null }
            .setOnCancelListener { mobilePage?.close(); mobilePage = null }.show()
    }

    private fun join(raw: String, mobileApproval: CcspV2MobileApproval? = null, manualAddress: Boolean = false) {
        if (joining || isFinishing) return
        // Rendering right away disables the pairing buttons and shows the pairing status.
        joining = true; render()
        // The explicit Unit gives the lambda a Unit result, since the else branch would otherwise
        // yield an AlertDialog.
        val decide = { name: String, code: String, decision: CompletableFuture<Boolean> ->
            if (isFinishing || isDestroyed) {
                decision.complete(false)
            } else {
                guestDecision = decision
                confirmation(name, code) { allowed ->
                    decision.complete(allowed)
                }
            }
            Unit
        }
        // State is reset even if the activity is gone; the toast and render only run while it is
        // alive.
        val finish = { joined: Boolean ->
            joining = false; guestDecision = null
            if (!isFinishing && !isDestroyed) {
                toast(if (joined) "设备已配对" else "配对失败。检查局域网与邀请是否有效。")
                render()
            }
        }
        // Manual addresses go through joinAddress with no mobile approval; everything else is
        // treated as invite text.
        if (manualAddress) sync.joinAddress(raw, decide, finish) else sync.join(raw, decide, finish, mobileApproval)
    }

    /**
     * Cancelling counts as a rejection, so the answer callback gets a result whichever way the
     * dialog closes.
     */
    private fun confirmation(name: String, code: String, answer: (Boolean) -> Unit): AlertDialog =
        settingsDialog(this).setTitle("确认配对 · $name")
            .setMessage("验证码 $code\n\n请核对另一台设备显示的验证码，再在两端确认。")
            .setPositiveButton("一致，配对") { _, _ -> answer(true) }
            .setNegativeButton("拒绝") { _, _ -> answer(false) }
            .setOnCancelListener { answer(false) }.show()

    fun showHistory() {
        val entries = sync.history
        // With no entries, the message depends on whether the history setting is on, which
        // defaults to true.
        if (entries.isEmpty()) { toast(if (sync.settings.getBoolean("history", true)) "暂无接收历史" else "接收历史已关闭"); return }
        val labels = entries.map {
            val prefix = when (it.usage) {
                "used" -> "已取用 · "
                "applied" -> "已写入剪贴板 · "
                else -> ""
            }
            // Each label gets a prefix for its usage, has newlines flattened to spaces and is cut
            // to 100 characters.
            prefix + it.event.text.replace('\n', ' ').take(100)
        }.toTypedArray()
        settingsDialog(this).setTitle("同步历史 · 点击复制")
            .setItems(labels) { _, i -> sync.copy(entries[i]) { success -> toast(if (success) "已复制" else "复制失败") } }
            .setNeutralButton("清空") { _, _ -> settingsDialog(this, dangerous = true).setTitle("清空接收历史？").setNegativeButton("取消", null).setPositiveButton("清空") { _, _ -> sync.clearHistory { success -> if (!success) toast("清空失败") } }.show() }
            .setNegativeButton("关闭", null).show()
    }

    private fun groupUi(group: LinearLayout): AppSettingsUi {
        // The main content reuses ui; other containers get a cached helper of their own.
        if (group === content) return ui
        return groupOwners[group] ?: AppSettingsUi(this, group, palette).also { groupOwners[group] = it }
    }

    private fun toggle(group: LinearLayout, label: String, key: String, initial: Boolean) {
        val groupUi = groupUi(group)
        // The new value is saved at once and render() runs so switch states that depend on it
        // update.
        groupUi.toggle(label, sync.settings.getBoolean(key, initial), change = {
            sync.settings.edit().putBoolean(key, it).apply(); render()
        })
    }

    private fun button(group: LinearLayout, label: String, action: () -> Unit) =
        groupUi(group).action(label, action = action)

    private fun label(group: LinearLayout, label: String) = groupUi(group).note(label)
    private fun toast(message: String) = palette.showToast(this, message)
    /**
     * Rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + .5f).toInt()
}
