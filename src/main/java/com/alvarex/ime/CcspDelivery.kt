/*
 * Holds one CcspEvent together with a list of target strings.
 */
package com.alvarex.ime

data class CcspDelivery(val event: CcspEvent, val targets: List<String>)
