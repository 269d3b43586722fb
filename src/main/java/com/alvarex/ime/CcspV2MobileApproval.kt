package com.alvarex.ime

import android.os.SystemClock
import java.util.UUID

/**
 * approvedAt uses elapsedRealtime, so wall-clock changes cannot stretch or shorten the two-minute
 * window.
 */
data class CcspV2MobileApproval(
    val administrator: UUID,
    val publicKey: ByteArray,
    val approvedAt: Long = SystemClock.elapsedRealtime(),
) {
    /* Valid for two minutes, and only for the same administrator and signing key. */
    fun allows(invitation: CcspV2Invitation): Boolean =
        SystemClock.elapsedRealtime() - approvedAt < 120_000 &&
            invitation.administrator == administrator &&
            invitation.signingSpki.contentEquals(publicKey)
}
