package com.alvarex.ime

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress
import java.util.concurrent.CompletableFuture

/**
 * Two instances of the sync code in one test JVM. The JVM runs in a network namespace of its own
 * (src/test/netns/bin/java) where 10.77.1.1 and 10.77.1.2 are a veth pair; the shadow NsdManager
 * records registrations and discoveries, and announce() plays the network between them.
 */
internal object SyncLab {
    const val HOST = "10.77.1.1"
    val app get() = RuntimeEnvironment.getApplication()

    /** The process-wide instance the pages use, made afresh with sync on. */
    fun main(): ClipboardSync {
        for (type in listOf(ClipboardSync::class.java, SyncFacade::class.java))
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return ClipboardSync.get(app).also(::on)
    }

    fun other(name: String) = ClipboardSync(app, name).also(::on)

    private val started = mutableListOf<ClipboardSync>()

    /** Switches every instance off, which closes its links; for @After. */
    fun off() {
        started.forEach { it.settings.edit().putBoolean(ClipboardSyncConsent.KEY, false).commit() }
        started.clear()
    }

    fun on(sync: ClipboardSync) {
        started += sync
        sync.settings.edit().putBoolean(ClipboardSyncConsent.KEY, true).commit()
        sync.foreground = true
        until { sync.available }
    }

    /** Runs the main looper until done() holds (20 s at most). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Every registered service of type is found and resolved to HOST by every browser of it. */
    @Suppress("UNCHECKED_CAST")
    fun registered(type: String) = (ShadowNsdManager::class.java.getDeclaredField("registeredListeners")
        .apply { isAccessible = true }.get(null) as Map<*, NsdServiceInfo>).values.filter { it.serviceType == type }

    /** Waits for count services of type and browsers of it, then plays them to the browsers. */
    fun announce(type: String, count: Int = 2, browsers: Int = count, only: (NsdServiceInfo) -> Boolean = { true }) {
        val shadow = shadowOf(app.getSystemService(NsdManager::class.java))
        until { registered(type).size >= count && shadow.getDiscoveryListeners(type).orEmpty().size >= browsers }
        registered(type).filter(only).forEach { info ->
            shadow.getDiscoveryListeners(type).orEmpty().forEach { it.onServiceFound(info) }
            info.host = InetAddress.getByName(HOST)
            info.hostAddresses = listOf(info.host)
            shadow.getResolveListeners(info).orEmpty().forEach { it.onServiceResolved(info) }
        }
    }

    /** A pairing host on sync: every request is agreed to, every code accepted and recorded. */
    fun host(sync: ClipboardSync, codes: MutableList<String>) = sync.openMobilePairPage(
        { _, answer -> answer.complete(true) }, {}, { _, code, answer: CompletableFuture<Boolean> -> codes += code; answer.complete(true) })!!

    /** joiner joins host's group through its pairing page, both sides accepting the code. */
    fun pair(host: ClipboardSync, joiner: ClipboardSync) {
        val page = host(host, mutableListOf())
        var joined: Boolean? = null
        joiner.joinAddress("$HOST:${page.port}", { _, _, answer -> answer.complete(true) }) { joined = it }
        until { joined != null }
        assertTrue(joined!!)
        page.close()
        until { host.v2Peer != null && joiner.v2Peer != null }
        announce("_alvarex-v2._tcp.")
    }

    fun copy(text: String) = app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))
    fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Clicks the first text that starts with text, or the clickable row holding it. */
    fun click(root: View, text: String) {
        var view: View = views(root).first { it is TextView && it.text.toString().startsWith(text) }
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    fun texts(root: View) = views(root).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun showing(text: String) = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing }?.let { views(it.window!!.decorView) }.orEmpty()
        .any { it.contentDescription == text || it is TextView && it.text.startsWith(text) }
}
