/*
 * One lookup result: the character, its reading as stored in the table, and its structure.
 */
package com.alvarex.ime

data class ComponentMatch(
    val character: String,
    val reading: String,
    val structure: ComponentStructure,
)
