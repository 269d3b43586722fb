/*
 * Runs the screen that finds nearby devices and pairs this one with them. While the activity is
 * started, a facade scan reports device lists. Each new device becomes a tappable chip placed
 * around a radar view, and devices that disappear are animated away. Pairing can start from a
 * chip, a typed invitation code, a typed address, a scanned QR code or this device's own QR
 * invitation. Every path ends in finishJoin, and the joining flag stops a second attempt from
 * starting meanwhile. Pairing events from the facade open consent and digit-check dialogs.
 */
package com.alvarex.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.math.cos
import kotlin.math.sin

/** Searches for nearby devices and pairs with them. */
class SyncDiscoveryActivity : Activity() {
    private lateinit var banner: LinearLayout
    private lateinit var stage: FrameLayout
    private lateinit var radar: RadarView
    private lateinit var hint: TextView
    private lateinit var ui: AppSettingsUi
    private lateinit var content: LinearLayout
    private val palette by lazy { AlvarexDesign(isDarkMode(), resources.displayMetrics.density) }
    private val facade by lazy { SyncFacade.get(this) }
    /**
     * Keyed by device id in insertion order. Its size at insertion gives each chip's position
     * index in add.
     */
    private val found = LinkedHashMap<String, Found>()
    /**
     * Chip views on the stage, keyed the same way as found. Entries are added and removed together
     * with found.
     */
    private val chips = HashMap<String, View>()
    /**
     * Subscription handles opened in onStart and closed and nulled in onStop, so each started
     * period holds exactly one of each.
     */
    private var pairing: AutoCloseable? = null
    private var switchesSub: AutoCloseable? = null
    /**
     * Guards startDiscovery so facade.startScan is not called again while a scan is active. Only
     * stopDiscovery resets it.
     */
    private var scanning = false
    /**
     * True from the start of any join or digit check until finishJoin clears it. While set,
     * choose, join and submitScan return at once.
     */
    private var joining = false
    private var promptDialog: AlertDialog? = null
    private var inviteDialog: AlertDialog? = null
    /**
     * Holds the scanner's result between onActivityResult and the next onResume, which submits and
     * then clears it.
     */
    private var scanned: String? = null
    /**
     * Makes ensureNetwork open the Wi-Fi panel at most once per activity instance, even across
     * repeated onStart calls.
     */
    private var networkPrompted = false

    private enum class Kind { COMPUTER, PHONE }
    private data class Found(val key: String, val name: String, val kind: Kind, val device: SyncDiscoveredDevice)

    private fun isDarkMode(): Boolean {
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /** Applies the theme saved under "appearance" before any resources are read. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        appThemeOverride(base)?.let(::applyOverrideConfiguration)
    }

    /**
     * Converts dp to pixels, rounded to nearest. For example, 16 at density 2.75 gives 44.5, which
     * truncates to 44.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // content and ui must exist before buildPage runs, because buildPage adds every section
        // into content through ui.
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), dp(40))
        }
        ui = AppSettingsUi(this, content, palette)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.appBackground)
            padForSystemBars(this)
        }
        if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
        window.statusBarColor = palette.appBackground
        window.navigationBarColor = palette.appBackground
        // Light mode sets the light status and navigation bar flags so the system icons stay dark
        // on the light background.
        window.decorView.systemUiVisibility = if (isDarkMode()) 0 else
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val bar = ui.navigationBar(
            "添加设备",
            "多端同步"
        ) { finish() }
        root.addView(
            bar.view,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44))
        )
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(content)
        }
        bar.bind(scroll, null)
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        buildPage()
        // Starts the root slightly shrunk and transparent, then springs it to full size and
        // opacity as an entrance.
        root.alpha = 0f
        root.scaleX = 0.97f
        root.scaleY = 0.97f
        Motion.spring(root, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
        Motion.spring(root, Motion.Prop.SCALE, 1f, Motion.Tier.SPATIAL)
    }

    private fun buildPage() {
        // A hidden notice area. refresh fills it and shows it when pairing cannot run yet.
        banner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = palette.shape(palette.appActive, 10)
            visibility = View.GONE
        }
        content.addView(banner, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        stage = FrameLayout(this).apply {
            clipChildren = false
            clipToPadding = false
        }
        radar = RadarView(this, palette)
        stage.addView(radar, FrameLayout.LayoutParams(-1, -1))
        // A smallest width of at least 600dp counts as a tablet here and picks the tablet icon for
        // this device.
        val tablet = resources.configuration.smallestScreenWidthDp >= 600
        val host = FrameLayout(this).apply {
            background = palette.shape(palette.appSurface, 36, palette.appBorder)
            elevation = if (isDarkMode()) 0f else palette.density * 2f
            addView(ImageView(this@SyncDiscoveryActivity).apply {
                setImageResource(if (tablet) R.drawable.ic_device_tablet else R.drawable.ic_device_phone)
                imageTintList = ColorStateList.valueOf(palette.appAccent)
                contentDescription = "本机"
            }, FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER))
        }
        stage.addView(host, FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER))
        content.addView(stage, LinearLayout.LayoutParams(-1, dp(320)).apply { topMargin = dp(8) })
        // The host icon pops in only when Motion.reduced is false. Otherwise it is shown at full
        // scale from the start.
        if (!Motion.reduced(host)) {
            host.scaleX = 0.5f
            host.scaleY = 0.5f
            host.post { Motion.spring(host, Motion.Prop.SCALE, 1f, Motion.Tier.BRAND) }
        }
        content.addView(
            ui.label(Build.MODEL.ifBlank { "这台设备" }, 16f, bold = true).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        hint = ui.label("正在搜索附近的设备…", 12f, palette.appSecondary).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, 0)
            setLineSpacing(dp(2).toFloat(), 1f)
        }
        content.addView(hint, LinearLayout.LayoutParams(-1, -2))

        // The manual options stay hidden until the link below is tapped. Later taps do nothing, so
        // the stagger animation runs only once.
        val manual = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        content.addView(TextView(this).apply {
            text = "未搜索到我的设备？"
            textSize = 16f
            setTextColor(palette.appAccent)
            gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, dp(12))
            background = palette.appRowRipple()
            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (manual.visibility == View.VISIBLE) return@setOnClickListener
                manual.visibility = View.VISIBLE
                Motion.stagger(
                    (0 until manual.childCount).map { manual.getChildAt(it) },
                    30L,
                    10f
                )
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        content.addView(manual, LinearLayout.LayoutParams(-1, -2))
        val manualUi = AppSettingsUi(this, manual, palette)
        manualUi.section("其他连接方式")
        manualUi.value("显示本机配对二维码", "手机之间", R.drawable.ic_app_qr) { showInvitation() }
        manualUi.value("扫描对方的配对二维码", "", R.drawable.ic_app_qr) { launchScanner() }
        manualUi.value("输入配对邀请码", "", R.drawable.ic_app_code) {
            // secret = true switches the field to password input, so the code is masked.
            askText("输入配对邀请码", "CCSP-LAN/2/…", secret = true) { join(it) }
        }
        manualUi.value("手动输入电脑地址", "", R.drawable.ic_app_link) {
            // Passing true for direct sends the text to connectAddress instead of treating it as
            // an invitation code.
            askText("输入电脑的局域网地址与端口", "192.168.1.20:12345") { join(it, true) }
        }
        manualUi.note("请确认两台设备连接在同一个 Wi-Fi 或局域网内，并都打开了心宿输入法的「添加设备」页面。")
    }

    override fun onStart() {
        super.onStart()
        // Subscriptions are opened before discovery starts, so pairing events and switch changes
        // are handled from the first scan on.
        pairing = facade.observePairing(::onPairingEvent)
        switchesSub = facade.observeSwitches { refresh() }
        facade.setForeground(true, hasWindowFocus())
        radar.running = true
        // refresh may already start discovery when ready. The startDiscovery call after it is then
        // a no-op because scanning is already set.
        refresh()
        ensureNetwork()
        startDiscovery()
    }

    override fun onResume() {
        super.onResume()
        // onActivityResult runs before onResume when the scanner returns, so a result stored there
        // is submitted here. It is submitted once and then cleared.
        scanned?.let { submitScan(it) }
        scanned = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        facade.setForeground(true, hasFocus)
        // Regaining focus, for example after the Wi-Fi panel or the scanner closes, restarts
        // discovery if the clipboard switch is on and no scan is running.
        if (hasFocus && facade.switches().clipboard && !scanning) {
            startDiscovery()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After any permission answer, a running scan is stopped and started again so it runs
        // under the new grants. stopDiscovery also clears all chips.
        if (facade.switches().clipboard) {
            stopDiscovery()
            startDiscovery()
        }
    }

    override fun onStop() {
        // Undoes onStart: it stops the scan, closes open dialogs, halts the radar and closes both
        // subscriptions before reporting background to the facade.
        stopDiscovery()
        promptDialog?.dismiss()
        inviteDialog?.dismiss()
        radar.running = false
        pairing?.close()
        pairing = null
        switchesSub?.close()
        switchesSub = null
        facade.setForeground(false)
        super.onStop()
    }

    override fun finish() {
        super.finish()
        // Replaces the closing transition with a plain fade-out.
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    private fun ensureNetwork() {
        if (networkPrompted) return
        networkPrompted = true
        // A missing network or missing capabilities counts as not ready. Only Wi-Fi or Ethernet
        // transport counts as ready.
        val manager = getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        val ready = capabilities?.run {
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } == true
        if (!ready && Build.VERSION.SDK_INT >= 29) {
            // The Wi-Fi panel exists only from API 29. runCatching ignores a failed launch.
            runCatching { startActivity(Intent(Settings.Panel.ACTION_WIFI)) }
        }
    }

    private fun refresh() {
        if (isFinishing) return
        banner.removeAllViews()
        // Pairing needs API 29 or later and the clipboard sync switch. Below API 29 the banner
        // shows only a message, with no button.
        val ready = Build.VERSION.SDK_INT >= 29 && facade.switches().clipboard
        if (!ready) {
            banner.visibility = View.VISIBLE
            banner.addView(ui.label(if (Build.VERSION.SDK_INT < 29) {
                "设备配对需要 Android 10 或更新版本。"
            } else {
                "配对前需要开启「跨设备复制粘贴」。"
            }, 16f, palette.appText))
            if (Build.VERSION.SDK_INT >= 29) {
                banner.addView(Button(this).apply {
                    text = "开启并开始搜索"
                    palette.styleAppButton(this, true)
                    setOnClickListener {
                        facade.setClipboardEnabled(true)
                        // The 300 ms delay gives the switch change time to take effect before
                        // refresh reads it and discovery starts.
                        banner.postDelayed({ refresh(); startDiscovery() }, 300)
                    }
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) })
            }
        } else {
            banner.visibility = View.GONE
        }
        if (ready && !scanning) startDiscovery()
        // The first matching case wins, so an active join hides every other state. An empty list
        // shows the searching text.
        hint.text = when {
            joining -> "正在配对，请在两台设备上核对验证码。"
            !ready -> "开启后即可被附近的设备发现。"
            found.isEmpty() -> "正在搜索附近的设备…\n本机已可被附近的心宿输入法发现。"
            else -> "点击设备开始连接。"
        }
    }

    internal fun onPairingEvent(event: SyncPairingEvent) {
        // A finishing activity rejects the request instead of showing a dialog for it.
        if (isFinishing || isDestroyed) {
            facade.reject(event.requestId)
            return
        }
        when (event.stage) {
            "consent" -> {
                promptDialog?.dismiss()
                promptDialog = settingsDialog(this)
                    .setTitle("是否与 ${event.deviceName} 配对？")
                    .setMessage("同意后，按提示完成扫码或核对验证码。")
                    .setPositiveButton("同意") { _, _ -> facade.agree(event.requestId) }
                    .setNegativeButton("拒绝") { _, _ -> facade.reject(event.requestId) }
                    .setOnCancelListener { facade.reject(event.requestId) }
                    .show()
            }
            "confirmDigits" -> {
                // Setting joining before the dialog blocks new join attempts while the digits are
                // being checked. finishJoin clears it.
                joining = true
                refresh()
                promptDialog?.dismiss()
                // A missing code is shown as empty text. The same value is sent back with the
                // user's choice.
                val code = event.code.orEmpty()
                promptDialog = confirmation(event.deviceName, code) {
                    facade.confirmSixDigits(event.requestId, code, it)
                }
            }
            "scanQr" -> launchScanner()
        }
    }

    private fun startDiscovery() {
        if (scanning || isFinishing || !facade.switches().clipboard) return
        scanning = true
        // Each callback carries the full current device list. Ids not in it are removed, and add
        // ignores ids already present, so the chips track the newest list.
        facade.startScan(this) { devices ->
            if (isFinishing) return@startScan
            val active = devices.map { it.id }.toSet()
            // filterNot builds a separate list first, so remove can change found without
            // disturbing this iteration.
            found.keys.filterNot(active::contains).forEach(::remove)
            devices.forEach { device ->
                val kind = when (device.type.lowercase()) {
                    "computer", "pc", "mac", "linux", "macos", "windows", "desktop" ->
                        Kind.COMPUTER
                    else -> Kind.PHONE
                }
                add(
                    Found(
                        device.id,
                        device.name.ifBlank {
                            // A blank device name falls back to a generic label chosen by kind.
                            if (kind == Kind.COMPUTER) "心宿输入法电脑版" else "附近的手机"
                        },
                        kind,
                        device
                    )
                )
            }
        }
    }

    private fun stopDiscovery() {
        if (scanning) facade.stopScan()
        scanning = false
        // Chips are removed at once, without the exit animation that remove uses.
        found.clear()
        chips.values.forEach(stage::removeView)
        chips.clear()
    }

    private fun add(item: Found) {
        if (isFinishing || found.containsKey(item.key)) return
        found[item.key] = item
        // Zero-based position of this device in arrival order. It drives the angle and ring below.
        val index = found.size - 1
        val chip = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = palette.ripple(palette.shape(palette.appSurface, 10, palette.appBorder), 10)
            elevation = if (isDarkMode()) 0f else palette.density
            isClickable = true
            isFocusable = true
            contentDescription = item.name + if (item.kind == Kind.COMPUTER) "，电脑" else "，手机"
            addView(ImageView(this@SyncDiscoveryActivity).apply {
                setImageResource(if (item.kind == Kind.COMPUTER) R.drawable.ic_device_computer else R.drawable.ic_device_phone)
                imageTintList = ColorStateList.valueOf(palette.appIcon)
            }, LinearLayout.LayoutParams(dp(26), dp(26)))
            addView(ui.label(item.name, 12f).apply {
                maxLines = 1
                maxWidth = dp(96)
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(4), 0, 0)
            })
            addView(TextView(this@SyncDiscoveryActivity).apply {
                text = if (item.kind == Kind.COMPUTER) "电脑" else "手机"
                textSize = 10f
                setTextColor(palette.appAccent)
                background = palette.shape(palette.appActive, 4)
                setPadding(dp(5), dp(1), dp(5), dp(1))
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
            setOnClickListener { choose(item) }
        }
        Motion.press(chip, 0.94f)
        // Spread chips around the radar by the golden angle on two alternating rings.
        val angle = Math.toRadians(-90.0 + index * 137.5)
        val radius = dp(if (index % 2 == 0) 112 else 92).toDouble()
        // The chip is centred on the stage first, and the translations below then offset it from
        // that centre along the computed angle.
        stage.addView(chip, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        chip.translationX = (cos(angle) * radius).toFloat()
        chip.translationY = (sin(angle) * radius).toFloat()
        // With reduced motion the chip appears at once at full opacity and scale.
        if (!Motion.reduced(chip)) {
            chip.alpha = 0f
            chip.scaleX = 0.4f
            chip.scaleY = 0.4f
            Motion.spring(chip, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
            Motion.spring(chip, Motion.Prop.SCALE, 1f, Motion.Tier.BRAND)
        }
        chips[item.key] = chip
        refresh()
    }

    private fun remove(key: String) {
        // Both maps drop the key at once, so a device that returns gets a fresh chip. The old view
        // stays until its fade-out callback removes it from the stage.
        found.remove(key)
        val chip = chips.remove(key) ?: return
        Motion.spring(chip, Motion.Prop.ALPHA, 0f, Motion.Tier.DAILY) { stage.removeView(chip) }
        Motion.spring(chip, Motion.Prop.SCALE, 0.6f, Motion.Tier.DAILY)
        refresh()
    }

    private fun choose(item: Found) {
        if (joining) return
        // Without an address there is nothing to connect to directly, so the user is asked to scan
        // the other device's QR code instead.
        if (item.device.address.isBlank()) {
            settingsDialog(this)
                .setTitle("连接 ${item.name}")
                .setMessage("请在「${item.name}」上打开「添加设备」并显示配对二维码，然后用本机扫码。")
                .setPositiveButton("扫描二维码") { _, _ -> launchScanner() }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        joining = true
        refresh()
        facade.connect(item.device) { finishJoin(it) }
    }

    private fun showInvitation() {
        if (!facade.switches().clipboard) {
            refresh()
            return
        }
        // Discovery is started if it was not running before the invitation is requested.
        if (!scanning) startDiscovery()
        facade.qrContent { invitation ->
            if (isFinishing || isDestroyed) return@qrContent
            // A null invitation means no invitation could be made, and the toast asks for Wi-Fi or
            // wired LAN.
            if (invitation == null) {
                palette.showToast(this, "请连接 Wi-Fi 或有线局域网")
                return@qrContent
            }
            val size = 512
            val bits = QRCodeWriter().encode(invitation, BarcodeFormat.QR_CODE, size, size)
            // Row-major fill where index % size is x and index / size is y. For example, index 513
            // reads the module at x 1, y 1.
            val pixels = IntArray(size * size) { index ->
                if (bits[index % size, index / size]) Color.BLACK else Color.WHITE
            }
            val bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
            val view = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(ImageView(this@SyncDiscoveryActivity).apply {
                    setImageBitmap(bitmap)
                    contentDescription = "一次性配对二维码"
                }, LinearLayout.LayoutParams(dp(220), dp(220)))
                addView(ui.label("用另一台设备扫码，再核对两端验证码。两分钟内有效。", 12f, palette.appSecondary).apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(16), dp(10), dp(16), 0)
                })
                addView(Button(this@SyncDiscoveryActivity).apply {
                    text = "复制邀请码"
                    palette.styleAppButton(this, false)
                    setOnClickListener {
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        val clip = ClipData.newPlainText("心宿配对邀请码", invitation)
                        // EXTRA_IS_SENSITIVE marks the clip as sensitive, so the system clipboard
                        // preview can hide the code.
                        clip.description.extras = PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                        clipboard.setPrimaryClip(clip)
                        palette.showToast(this@SyncDiscoveryActivity, "邀请码已复制")
                    }
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) })
            }
            val dialog = settingsDialog(this)
                .setTitle("本机配对二维码")
                .setView(view)
                .setNegativeButton("关闭", null)
                .create()
            // FLAG_SECURE keeps the QR dialog out of screenshots and screen recordings.
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            dialog.show()
            // Closes the dialog after 120 000 ms, the two minutes promised in its text, unless it
            // is already closed.
            dialog.window?.decorView?.postDelayed({
                if (dialog.isShowing) dialog.dismiss()
            }, 120_000)
            inviteDialog = dialog
        }
    }

    private fun launchScanner() {
        // The result returns through onActivityResult with the SCAN request code. Only QR codes
        // are accepted, and no barcode image is kept.
        startActivityForResult(ScanOptions()
            .setDesiredBarcodeFormats("QR_CODE")
            .setPrompt("扫描另一台设备上的心宿配对二维码")
            .setBeepEnabled(false)
            .setBarcodeImageEnabled(false)
            .setOrientationLocked(false)
            .createScanIntent(this), SCAN)
    }

    @Deprecated("ZXing scanner returns an activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SCAN) {
            // A cancelled scan yields no contents, so scanned stays null and onResume submits
            // nothing.
            scanned = ScanIntentResult.parseActivityResult(resultCode, data)?.contents
        }
    }

    private fun askText(
        title: String,
        hintText: String,
        secret: Boolean = false,
        onDone: (String) -> Unit
    ) {
        val input = EditText(this).apply {
            palette.styleAppField(this)
            hint = hintText
            inputType = InputType.TYPE_CLASS_TEXT or if (secret) {
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                0
            }
            // Asks the keyboard not to learn from what is typed into this field.
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        }
        settingsDialog(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("连接") { _, _ -> onDone(input.text.toString()) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun join(raw: String, direct: Boolean = false) {
        if (joining) return
        // Blank input is ignored without setting joining. The text is trimmed before it reaches
        // the facade.
        if (isFinishing || raw.isBlank()) return
        if (!facade.switches().clipboard) {
            refresh()
            return
        }
        joining = true
        refresh()
        if (direct) facade.connectAddress(raw.trim(), ::finishJoin)
        else facade.submitInvitationCode(raw.trim(), ::finishJoin)
    }

    /**
     * Unlike join, this does not check the clipboard switch before submitting the scanned text.
     */
    private fun submitScan(raw: String) {
        if (joining) return
        if (isFinishing || raw.isBlank()) return
        joining = true
        refresh()
        facade.submitQrResult(raw.trim(), ::finishJoin)
    }

    internal fun finishJoin(success: Boolean) {
        // Runs on the UI thread because facade callbacks may arrive on other threads. joining is
        // cleared before the finishing check, so the flag is reset on every path.
        runOnUiThread {
            joining = false
            promptDialog?.dismiss()
            if (isFinishing) return@runOnUiThread
            palette.showToast(
                this,
                if (success) "设备已配对"
                else "配对失败，请检查两台设备是否在同一局域网。"
            )
            // Success closes the screen. Failure refreshes the hint so the user can try again.
            if (success) finish() else refresh()
        }
    }

    private fun confirmation(
        name: String,
        code: String,
        onChoice: (Boolean) -> Unit
    ): AlertDialog {
        // Cancelling the dialog counts as a refusal, so onChoice is always called once per user
        // answer.
        return settingsDialog(this)
            .setTitle("确认配对 · $name")
            .setMessage("验证码 $code\n\n请核对另一台设备上显示的验证码，一致后在两端确认。")
            .setPositiveButton("一致，配对") { _, _ -> onChoice(true) }
            .setNegativeButton("拒绝") { _, _ -> onChoice(false) }
            .setOnCancelListener { onChoice(false) }
            .show()
    }

    /**
     * Request code that links launchScanner to onActivityResult.
     */
    companion object { private const val SCAN = 683 }
}
