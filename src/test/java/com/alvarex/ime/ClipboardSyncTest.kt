/*
 * Robolectric tests of the clipboard sync page and of pairing, sending, history and revocation
 * between two sync instances built through SyncLab. Each test creates its instances with main and
 * other, drives ClipboardSyncActivity by clicking views found by their text, and asserts on peer
 * ids, history entries, pending counts and the clipboard. pairThrough holds the shared pairing
 * sequence: the two pairing tests differ only in the button that opens the input dialog and the
 * text typed into it. The After hook calls SyncLab.off once each test ends.
 */
package com.alvarex.ime

import android.app.AlertDialog
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ClipboardSyncTest {
    /**
     * Each call builds a new activity. windowFocusChanged(true) gives it window focus before any
     * view is read or clicked, so tests that click more than once keep and reuse the returned
     * activity.
     */
    private fun page() = Robolectric.buildActivity(ClipboardSyncActivity::class.java).setup().windowFocusChanged(true).get()

    /**
     * JUnit runs After methods even when the test fails, so SyncLab.off runs after every test.
     */
    @After
    fun off() = SyncLab.off()

    // Types text into the dialog that button opens, presses 连接, then accepts the code shown.
    private fun pairThrough(activity: ClipboardSyncActivity, button: String, text: String, codes: List<String>) {
        SyncLab.click(activity.window.decorView, button)
        val ask = SyncLab.dialog()
        // single() fails unless the input dialog holds exactly one EditText.
        SyncLab.views(ask.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The confirm dialog is told apart from the input dialog by identity (!==), not by its
        // content, and it must also be showing.
        SyncLab.until { SyncLab.dialog() !== ask && SyncLab.dialog().isShowing }
        val confirm = SyncLab.dialog()
        // The message is read before the positive click. single requires exactly one text that
        // starts with 验证码 (the verification code).
        val message = SyncLab.texts(confirm.window!!.decorView).single { it.startsWith("验证码") }
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // codes is filled by the host made with SyncLab.host. codes.single() then requires exactly
        // one code to have arrived, and the shown message must contain it.
        SyncLab.until { codes.isNotEmpty() }
        assertTrue(message.contains(codes.single()))
    }

    @Test
    fun pageShowsSwitchesIdentityAndDevices() {
        val sync = SyncLab.main()
        val activity = page()
        val root = activity.window.decorView
        // With nothing paired, the page shows the sync switch, the history setting and the
        // no-devices text.
        assertTrue(SyncLab.texts(root).containsAll(listOf("同步剪贴板", "保存接收历史（最近 50 条，最多 7 天）", "暂无已配对设备")))
        SyncLab.click(root, "查看本机身份")
        // The fingerprint must be non-null and is shown in groups of four joined by spaces, so
        // ABCDEFGH would appear as ABCD EFGH.
        assertTrue(SyncLab.texts(SyncLab.dialog().window!!.decorView).contains(sync.fingerprint!!.chunked(4).joinToString(" ")))
        // screen writes PNGs for viewing; nothing compares them.
        screen(SyncLab.dialog().window!!.decorView, "sync-identity")
        screen(root, "sync-page")
    }

    @Test
    fun pairsByAddressAndBothListEachOther() {
        val b = SyncLab.main()
        val a = SyncLab.other("a")
        val codes = mutableListOf<String>()
        val host = SyncLab.host(a, codes)
        val activity = page()
        // The address is HOST and the port of the host started for a, written as host:port.
        pairThrough(activity, "手动输入地址", "${SyncLab.HOST}:${host.port}", codes)
        // Each side's v2Peer must end up as the other side's v2Identity.deviceId.
        SyncLab.until { b.v2Peer != null && a.v2Peer != null }
        assertEquals(a.v2Identity.deviceId, b.v2Peer)
        assertEquals(b.v2Identity.deviceId, a.v2Peer)
        // render is called before the texts are read, so the list is redrawn after the pairing;
        // the paired peer's row reads Windows · 取消配对.
        activity.render()
        assertTrue(SyncLab.texts(activity.window.decorView).contains("Windows · 取消配对"))
    }

    @Test
    fun pairsByInvitationText() {
        val b = SyncLab.main()
        val a = SyncLab.other("a")
        val codes = mutableListOf<String>()
        val host = SyncLab.host(a, codes)
        // The same flow as pairing by address, except the typed text is the host's invitationCode,
        // which must be non-null.
        pairThrough(page(), "输入配对邀请", host.invitationCode()!!, codes)
        SyncLab.until { b.v2Peer == a.v2Identity.deviceId && a.v2Peer == b.v2Identity.deviceId }
    }

    @Test
    fun sendsTheClipboardIntoTheOthersHistoryAndClipboard() {
        val b = SyncLab.main()
        val a = SyncLab.other("a")
        SyncLab.pair(a, b)
        val activity = page()
        SyncLab.copy("晚上七点见")
        SyncLab.click(activity.window.decorView, "发送当前剪贴板")
        // The clipboard is overwritten after the send. A final clip equal to the sent text then
        // shows that the receiving side put it back, not that it was left over.
        SyncLab.copy("mine")
        SyncLab.until { a.history.any { it.event.text == "晚上七点见" } && SyncLab.clip() == "晚上七点见" }
    }

    @Test
    fun historyIsViewedCopiedAndCleared() {
        val a = SyncLab.main()
        val b = SyncLab.other("b")
        SyncLab.pair(a, b)
        SyncLab.copy("会议纪要")
        // b sends with a callback that ignores the result. a's first history entry must reach
        // usage applied.
        b.sendCurrentClipboard {}
        SyncLab.until { a.history.firstOrNull()?.usage == "applied" }
        // The clipboard is overwritten before the history opens, so the later clip check proves
        // that the first list item was copied from history.
        SyncLab.copy("other")
        val activity = page()
        SyncLab.click(activity.window.decorView, "查看同步历史")
        val list = SyncLab.dialog()
        screen(list.window!!.decorView, "sync-history")
        shadowOf(list).clickOnItem(0)
        SyncLab.until { SyncLab.clip() == "会议纪要" }
        // The neutral button opens a second dialog. Its positive button confirms the clear, and
        // a's history must then be empty.
        list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        SyncLab.until { SyncLab.dialog() !== list }
        SyncLab.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        SyncLab.until { a.history.isEmpty() }
    }

    @Test
    fun revokedDeviceClipsAreRefused() {
        val a = SyncLab.main()
        val b = SyncLab.other("b")
        SyncLab.pair(a, b)
        // b is offline while a revokes it, so only a's refusal keeps its clips out.
        b.settings.edit().putBoolean(ClipboardSyncConsent.KEY, false).commit()
        // Clearing b's consent flag takes b offline. The revoke waits until b reports unavailable.
        SyncLab.until { !b.available }
        val activity = page()
        // The revoke uses the paired row's label and then the confirmation's positive button,
        // after which a has no peer.
        SyncLab.click(activity.window.decorView, "Windows · 取消配对")
        SyncLab.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        SyncLab.until { a.v2Peer == null }
        SyncLab.on(b)
        SyncLab.announce("_alvarex-v2._tcp.")
        SyncLab.copy("撤销后")
        b.sendCurrentClipboard {}
        // b queues the clip, so its pendingCount reaches 1.
        SyncLab.until { b.pendingCount == 1 }
        // After a fixed 1.5 s wait, a's history must still be empty and the clip must still be
        // pending on b. This shows the clip reached b's queue but was never accepted by a.
        Thread.sleep(1500)
        SyncLab.until { true }
        assertTrue(a.history.isEmpty())
        assertEquals(1, b.pendingCount)
    }

    @Test
    fun privateFieldNeverSendsCopies() {
        val a = SyncLab.main()
        val b = SyncLab.other("b")
        SyncLab.pair(a, b)
        a.setIme(true)
        // a is marked as in an IME session with a private editor before anything is copied.
        a.setPrivateEditor(true)
        SyncLab.until { true }
        SyncLab.copy("密码123")
        var sent: Boolean? = null
        a.sendCurrentClipboard { sent = it }
        SyncLab.until { sent != null }
        // For a copy made while the private editor is set, the callback reports false and nothing
        // is queued.
        assertFalse(sent!!)
        assertEquals(0, a.pendingCount)
        a.setPrivateEditor(false)
        // No send call follows this copy. While setIme is true, a plain copy alone reaches b's
        // history once the private flag is cleared.
        SyncLab.copy("公开")
        SyncLab.until { b.history.any { it.event.text == "公开" } }
        a.setIme(false)
        // This is checked only after 公开 has arrived, so it covers the time in which the private
        // copy could have been sent.
        assertTrue(b.history.none { it.event.text == "密码123" })
    }

    @Test
    fun syncOffSendsNothing() {
        val b = SyncLab.main()
        val a = SyncLab.other("a")
        SyncLab.pair(a, b)
        val activity = page()
        val root = activity.window.decorView
        // Clicking the switch label turns sync off, and b must report unavailable before the send.
        SyncLab.click(root, "同步剪贴板")
        SyncLab.until { !b.available }
        SyncLab.copy("不发送")
        SyncLab.click(root, "发送当前剪贴板")
        // The page shows a message starting with 未发送 (not sent); b queues nothing and a receives
        // nothing.
        SyncLab.until { SyncLab.texts(root).any { it.startsWith("未发送") } }
        assertEquals(0, b.pendingCount)
        assertTrue(a.history.isEmpty())
    }
}
