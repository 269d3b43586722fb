/*
 * Builds the voice input settings screen and the floating dictation panel that opens over the
 * keyboard. buildVoiceSettings fills a LinearLayout with several rows: an engine chooser, switches
 * that write straight to VoiceSettings, one download row per voice pack that follows VoiceModels
 * progress, and fields for a custom HTTPS transcription endpoint. showPanel, an extension on
 * VoiceController, opens a PopupWindow over an anchor view and calls start with a VoiceCallback.
 * That callback updates a preview text and a scrolling waveform, and hands the final text to the
 * caller only when recognition ends without error. Both functions use voiceDesign, so colors
 * follow the current night mode and display density.
 */
package com.alvarex.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * Reads the configuration on every call. The dark flag is true only when the night-mode bits of
 * uiMode equal UI_MODE_NIGHT_YES.
 */
private fun voiceDesign(context: Context) = AlvarexDesign(
    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES,
    context.resources.displayMetrics.density,
)

/**
 * Appends the styled button to the end of the container and returns it, so callers can later
 * change its text or replace its click listener.
 */
private fun voiceButton(container: LinearLayout, label: String, action: () -> Unit): Button =
    Button(container.context).apply {
        text = label
        voiceDesign(context).styleAppRowAction(this)
        setOnClickListener { action() }
        container.addView(this)
    }

/**
 * Rows are appended to container in a fixed order. Choosing an engine clears container and runs
 * this function again, so the engine label and every row show the new value.
 */
fun buildVoiceSettings(activity: Activity, container: LinearLayout) {
    val design = voiceDesign(activity)
    val engines = arrayOf("sherpa", "system", "cloud")
    val labels = arrayOf("内置离线", "系统离线", "自定义接口")
    // The label and the dialog's checked item both come from the stored engine's position in
    // engines, which pairs with labels index by index.
    voiceButton(container, "识别引擎 · ${labels[engines.indexOf(VoiceSettings.engine(activity))]}") {
        settingsDialog(activity).setTitle("识别引擎")
            .setSingleChoiceItems(
                labels,
                engines.indexOf(
                    VoiceSettings.engine(activity),
                ),
            ) { dialog, index ->
                VoiceSettings.setEngine(activity, engines[index])
                dialog.dismiss()
                container.removeAllViews()
                buildVoiceSettings(activity, container)
            }.show()
    }
    // Each switch shows the stored value from build time and writes every change through onChange
    // at once; nothing waits for a save button.
    fun toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        container.addView(
            Switch(
                activity,
            ).apply {
                text = label
                isChecked = checked
                design.styleAppSwitch(this)
                setOnCheckedChangeListener { _, value -> onChange(value) }
            },
        )
    }
    toggle("自动标点", VoiceSettings.punctuation(activity)) { VoiceSettings.setPunctuation(activity, it) }
    toggle("词库热词（优先识别常用词）", VoiceSettings.hotwords(activity)) { VoiceSettings.setHotwords(activity, it) }
    toggle("高精度精修", VoiceSettings.refine(activity)) { VoiceSettings.setRefine(activity, it) }
    container.addView(TextView(activity).apply { text = "开启后识别时临时多占用约 250 MB 内存，识别结束即释放。"; textSize = 12f; setTextColor(design.appSecondary) })
    toggle("按住说话", VoiceSettings.holdToTalk(activity)) { VoiceSettings.setHoldToTalk(activity, it) }

    // The status is checked in order: downloading, then installed, then not installed. The percent
    // uses integer math on bytes done times 100 over pack size, so 37 of 200 bytes shows 18%. It
    // shows 0% before any progress is reported.
    fun refresh(pack: VoicePack, button: Button) {
        val status = if (VoiceModels.isDownloading(pack.id)) {
            "${(VoiceModels.progressOf(pack.id)?.first ?: 0L) * 100L / pack.size}% · 取消"
        } else {
            if (VoiceModels.isInstalled(activity, pack.id)) "${VoiceModels.formatSize(pack.installedSize)} · 删除" else "${VoiceModels.formatSize(pack.size)} · 下载"
        }
        button.text = "${pack.title} · $status"
    }
    for (pack in VoiceModels.packsForDevice()) {
        val row = LinearLayout(activity)
        container.addView(row)
        // The click action starts empty because the real handler, set further down, needs the
        // listener and refresh.
        val button = voiceButton(row, pack.title) { }
        lateinit var listener: VoiceModels.Listener
        listener = object : VoiceModels.Listener {
            // Listeners get events for every pack, so each one reacts only to its own pack id.
            override fun onProgress(id: String, done: Long, total: Long) { if (id == pack.id) refresh(pack, button) }
            override fun onFinished(id: String, error: String?) { if (id == pack.id) { refresh(pack, button); if (error != null) Toast.makeText(activity, error, Toast.LENGTH_SHORT).show() } }
        }
        // Listen for download progress only while the row is on screen
        row.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) { VoiceModels.addListener(listener); refresh(pack, button) }
            override fun onViewDetachedFromWindow(view: View) { VoiceModels.removeListener(listener) }
        })
        // The attach callback fires only on a later attach, so a row that is already attached
        // registers here.
        if (row.isAttachedToWindow) VoiceModels.addListener(listener)
        refresh(pack, button)
        // The click acts on the current state, checked in the same order as refresh, then redraws
        // at once instead of waiting for a listener event.
        button.setOnClickListener {
            if (VoiceModels.isDownloading(pack.id)) VoiceModels.cancel(pack.id)
            else if (VoiceModels.isInstalled(activity, pack.id)) VoiceModels.delete(activity, pack.id)
            else VoiceModels.download(activity, listOf(pack.id))
            refresh(pack, button)
        }
    }
    fun field(hint: String, value: String, type: Int): EditText =
        EditText(activity).apply {
            this.hint = hint; isSingleLine = true; inputType = type; setText(value)
            design.styleAppField(this)
            container.addView(this)
        }
    val url = field("HTTPS 转写地址", VoiceSettings.cloudUrl(activity), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
    val model = field("模型名（默认 whisper-1）", VoiceSettings.cloudModel(activity), InputType.TYPE_CLASS_TEXT)
    val key = field("API Key", VoiceSettings.cloudKey(activity), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    // Keeps the view system from saving and restoring the key field's text with the instance
    // state.
    key.isSaveEnabled = false
    // The three cloud fields are stored together only when this button is pressed, unlike the
    // switches above.
    voiceButton(container, "保存自定义接口") {
        VoiceSettings.setCloud(activity, url.text.toString(), model.text.toString(), key.text.toString())
        Toast.makeText(activity, "已保存", Toast.LENGTH_SHORT).show()
    }
}

fun VoiceController.showPanel(anchor: View, language: String, finished: (String) -> Unit): PopupWindow {
    val context = anchor.context
    val design = voiceDesign(context)
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = design.panel(false)
    }
    val preview = TextView(context).apply {
        setTextColor(design.text)
        maxLines = 3
        text = "语音输入"
    }
    root.addView(preview)
    // WaveformView holds this same array. onLevel shifts it left in place, drops the oldest value,
    // writes the new level last and invalidates child 1 so it redraws.
    val bars = FloatArray(32)
    root.addView(WaveformView(context, design, bars), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (24f * design.density).toInt()))
    // Not focusable, as wide as the anchor. With a background set and outside touches enabled, a
    // tap outside dismisses it, which runs cancel through the dismiss listener.
    val panel = PopupWindow(root, anchor.width, ViewGroup.LayoutParams.WRAP_CONTENT, false)
    panel.setOutsideTouchable(true)
    panel.setBackgroundDrawable(design.panel(false))
    val hold = VoiceSettings.holdToTalk(context)
    val label = if (hold) "按住说话" else "开始说话"
    val speak = voiceButton(root, label) { }
    fun begin() {
        preview.text = "正在听写"
        val error = start(language, object : VoiceCallback {
            override fun onPartial(text: String) { if (text.isNotBlank()) preview.text = text }
            override fun onLevel(level: Float) { System.arraycopy(bars, 1, bars, 0, bars.lastIndex); bars[bars.lastIndex] = level; root.getChildAt(1)?.invalidate() }
            override fun onFinal(text: String, error: String?) {
                speak.isEnabled = true
                speak.text = label
                // On an error the panel stays open and shows the message. On success the panel is
                // dismissed, which also triggers cancel, and then the text goes to finished.
                if (error != null) { preview.text = error } else { panel.dismiss(); finished(text) }
            }
        })
        // A non-null result from start means dictation never began, so the button keeps its idle
        // label.
        if (error != null) preview.text = error else speak.text = if (hold) "松手结束" else "结束听写"
    }
    // The button stays disabled until onFinal enables it again, so no new start can happen while a
    // result is pending.
    fun stopSpeaking() { stop(); speak.isEnabled = false; speak.text = "正在完成识别" }
    speak.setOnClickListener {
        if (active) stopSpeaking()
        else begin()
    }
    // In hold mode the touch listener returns true for every event, so the click listener never
    // runs. Pressing starts, releasing stops, and a cancelled gesture aborts and resets both
    // texts.
    if (hold) speak.setOnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (!active) begin()
            MotionEvent.ACTION_UP -> if (active) stopSpeaking()
            MotionEvent.ACTION_CANCEL -> if (active) { cancel(); speak.text = label; preview.text = "语音输入" }
        }
        true
    }
    voiceButton(root, "语音设置") { panel.dismiss(); context.startActivity(Intent(context, VoiceSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    panel.setOnDismissListener { cancel() }
    // Moving up by the anchor's height puts the popup's top at the anchor's top, so it covers the
    // anchor.
    panel.showAsDropDown(anchor, 0, -anchor.height)
    return panel
}
