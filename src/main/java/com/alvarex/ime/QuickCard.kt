/*
 * Holds one quick-action card: label, icon resource id, optional active flag, and action to run.
 */
package com.alvarex.ime

data class QuickCard(
    val label: String,
    val iconId: Int,
    val active: Boolean? = null,
    val keepOpen: Boolean = false,
    val action: () -> Unit,
)
