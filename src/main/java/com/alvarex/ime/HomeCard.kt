/*
 * Holds the data for one home-screen card and its open action.
 */
package com.alvarex.ime

data class HomeCard(
    val title: String,
    val summary: String,
    val icon: Int,
    val tint: Int,
    val open: () -> Unit,
)
