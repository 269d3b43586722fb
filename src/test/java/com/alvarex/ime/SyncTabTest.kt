/*
 * Robolectric UI tests for device sync: the sync tab of MainActivity and the SyncDiscoveryActivity
 * pairing page, all driven through the SyncLab helper. Each test builds a main instance and
 * others, opens a screen and feeds it what discovery would find: an NSD service via
 * SyncLab.announce or a BLE scan result via advertise. It then taps a device or invitation,
 * confirms the six-digit check, and asserts on the peer ids, rosters or settings both sides end up
 * with. SyncLab.off runs after every test.
 */
package com.alvarex.ime

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Every test runs on a 360×720 dp xhdpi screen, so the screen() captures all share one size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class SyncTabTest {
    @After
    fun off() = SyncLab.off()

    private fun syncTab(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main ->
        SyncLab.views(main.window.decorView).first { it.contentDescription == "同步" }.performClick()
        // SyncLab.until is given a condition that is already true, so it returns at its first
        // check after doing whatever comes before that check.
        SyncLab.until { true }
    }

    /**
     * Besides setup, the page is told its window gained focus.
     */
    private fun discovery(): ActivityController<SyncDiscoveryActivity> =
        Robolectric.buildActivity(SyncDiscoveryActivity::class.java).setup().windowFocusChanged(true)

    // Accepts the six digits the discovery page shows once the other side reaches the check.
    private fun acceptDigits() {
        SyncLab.until { SyncLab.showing("验证码") }
        SyncLab.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    // A BLE advertisement as the other apps send it: service data [2, 0, id, platform, name].
    private fun advertise(name: String) {
        // The CBOR tuple holds five items: 2, 0, a fresh random device id, platform 2 and the
        // shown name.
        val data = CcspCborWriter().apply { tuple(5); uint(2); uint(0); id(UUID.randomUUID()); uint(2); text(name) }.finish()
        // The service UUID is written big-endian and then reversed, because BLE advertising data
        // carries 128-bit UUIDs little-endian.
        val uuid = ByteBuffer.allocate(16).putLong(SyncDiscovery.SERVICE.uuid.mostSignificantBits)
            .putLong(SyncDiscovery.SERVICE.uuid.leastSignificantBits).array().reversedArray()
        // The AD structure's length byte counts the type byte 0x21 (128-bit service data), the 16
        // UUID bytes and the payload, hence 17 + data.size.
        val record = ScanRecord.parseFromBytes(byteArrayOf((17 + data.size).toByte(), 0x21) + uuid + data)
        val adapter = SyncLab.app.getSystemService(BluetoothManager::class.java).adapter
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -40, 0L)
        // The result goes only to scan callbacks already registered, so the test waits until
        // discovery has started a scan.
        SyncLab.until { shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(0, result) }
    }

    @Test
    fun syncTabShowsSwitchesAndDevicesAndItsSwitchesWriteTheSettings() {
        val b = SyncLab.main()
        SyncLab.pair(SyncLab.other("a"), b)
        val root = syncTab().window.decorView
        // The device rows are complete only once a status beginning with "在线" shows.
        SyncLab.until { SyncLab.texts(root).any { it.startsWith("在线") } }
        assertTrue(SyncLab.texts(root).containsAll(listOf("跨设备复制粘贴", "同步个人词库和词频", "同步常用语与自定义短语", "本机", SyncLab.HOST)))
        SyncLab.click(root, "同步常用语与自定义短语")
        // One click on the phrases switch must reach both the stored "sync_phrases" preference and
        // SyncFacade's live switches.
        assertTrue(b.settings.getBoolean("sync_phrases", false))
        assertTrue(SyncFacade.get(SyncLab.app).switches().phrases)
        screen(root, "sync-tab")
    }

    @Test
    fun discoveryShowsNsdAndBleDevicesAndTappingPairsAfterTheDigits() {
        // BLE rows appear only if scanning is permitted, so BLUETOOTH_SCAN is granted first.
        shadowOf(SyncLab.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val b = SyncLab.main()
        val a = SyncLab.other("a")
        // The NSD announcement matches on the host session's UUID with its dashes removed.
        val session = SyncLab.host(a, mutableListOf()).session.toString().replace("-", "")
        val activity = discovery().get()
        SyncLab.announce("_alvarex-pair._tcp.", browsers = 1) { it.serviceName == session }
        advertise("书房平板")
        val root = activity.window.decorView
        // There are two rows: a's NSD row, labelled with Build.MODEL, and the BLE row "书房平板".
        SyncLab.until { SyncLab.views(root).count { it.contentDescription?.endsWith("，手机") == true } == 2 }
        screen(root, "sync-discovery")
        SyncLab.views(root).first { it.contentDescription == "${android.os.Build.MODEL}，手机" }.performClick()
        acceptDigits()
        // Pairing ends with the page finishing itself, and each side then holds the other's device
        // id as v2Peer.
        SyncLab.until { activity.isFinishing }
        assertEquals(a.v2Identity.deviceId, b.v2Peer)
        assertEquals(b.v2Identity.deviceId, a.v2Peer)
    }

    @Test
    fun shownInvitationIsJoinedWithItsText() {
        val b = SyncLab.main()
        val a = SyncLab.other("a")
        val root = discovery().get().window.decorView
        // The invitation button is pressed only after the page has a discovery listener registered
        // for the pairing service type.
        SyncLab.until { shadowOf(SyncLab.app.getSystemService(android.net.nsd.NsdManager::class.java)).getDiscoveryListeners("_alvarex-pair._tcp.").orEmpty().isNotEmpty() }
        SyncLab.click(root, "显示本机配对二维码")
        SyncLab.until { SyncLab.showing("一次性配对二维码") }
        screen(SyncLab.dialog().window!!.decorView, "sync-invitation")
        SyncLab.views(SyncLab.dialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "复制邀请码" }.performClick()
        var joined: Boolean? = null
        // a joins with the copied invitation text. Its first callback accepts the check, and the
        // last one records whether the join succeeded.
        a.join(SyncLab.clip()!!, { _, _, answer -> answer.complete(true) }, { joined = it })
        acceptDigits()
        SyncLab.until { joined != null }
        assertTrue(joined!!)
        // After the join, both rosters list exactly a and b and produce the same digest.
        assertEquals(setOf(a.v2Identity.deviceId, b.v2Identity.deviceId), a.v2State.v2Link!!.roster.members.map { it.deviceId }.toSet())
        assertTrue(a.v2State.v2Link!!.roster.digest().contentEquals(b.v2State.v2Link!!.roster.digest()))
    }

    @Test
    fun scannedInvitationOfABleDeviceJoins() {
        shadowOf(SyncLab.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val b = SyncLab.main()
        val a = SyncLab.other("a")
        val invitation = SyncLab.host(a, mutableListOf()).invitationCode()!!
        val controller = discovery()
        val root = controller.get().window.decorView
        advertise("书房平板")
        SyncLab.until { SyncLab.views(root).any { it.contentDescription == "书房平板，手机" } }
        SyncLab.views(root).first { it.contentDescription == "书房平板，手机" }.performClick()
        // Confirming the BLE row's dialog launches the scan intent, checked below. The test
        // answers it with a's invitation as SCAN_RESULT.
        SyncLab.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        SyncLab.until { true }
        val scan = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(controller.get()).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", invitation))
        // The result is followed by a pause and resume of the page before the digits are checked.
        controller.pause().resume()
        acceptDigits()
        SyncLab.until { b.v2Peer == a.v2Identity.deviceId && a.v2Peer == b.v2Identity.deviceId }
    }

    @Test
    fun removedDeviceLeavesTheRosterAndItsDeliveriesStop() {
        val a = SyncLab.main()
        val b = SyncLab.other("b")
        SyncLab.pair(a, b)
        // With b's clipboard consent off, the clip a sends stays queued, and pendingCount reaches
        // 1.
        b.settings.edit().putBoolean(ClipboardSyncConsent.KEY, false).commit()
        SyncLab.copy("留给 b")
        a.sendCurrentClipboard {}
        SyncLab.until { a.pendingCount == 1 }
        val root = syncTab().window.decorView
        SyncLab.views(root).first { it.contentDescription?.startsWith("Paired device，") == true }.performClick()
        SyncLab.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Removing b from the tab drops it from the roster, clears a's queue and adds b to the
        // revoked set.
        SyncLab.until { a.v2State.v2Link!!.roster.members.none { it.deviceId == b.v2Identity.deviceId } }
        assertEquals(0, a.pendingCount)
        assertTrue(b.v2Identity.deviceId in a.v2State.v2Link!!.roster.revoked)
    }
}
