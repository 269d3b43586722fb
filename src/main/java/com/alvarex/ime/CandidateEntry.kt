/*
 * Candidate text with the page and in-page index it arrived at.
 */
package com.alvarex.ime

data class CandidateEntry(val text: String, val page: Int, val index: Int)
