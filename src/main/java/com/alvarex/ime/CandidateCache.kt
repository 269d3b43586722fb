/*
 * Keeps candidates in arrival order across consecutive pages and skips any text already seen.
 * replace restarts at any page number.
 */
package com.alvarex.ime

/** Input-order candidate cache for numbered pagination. */
class CandidateCache {
  val entries = mutableListOf<CandidateEntry>()
  private val seen = mutableSetOf<String>()
  var lastPage = 0
    private set

  fun replace(page: Int, words: List<String>, more: Boolean) {
    entries.clear()
    seen.clear()
    // Setting lastPage one below lets append's continuity check accept this page.
    lastPage = page - 1
    append(page, words, more)
  }

  fun append(page: Int, words: List<String>, more: Boolean): Boolean {
    // An out-of-order or repeated page returns false and changes nothing.
    if (page != lastPage + 1) return false
    words.forEachIndexed { index, text ->
      if (seen.add(text)) entries += CandidateEntry(text, page, index)
    }
    lastPage = page
    hasMore = more
    return true
  }

  var hasMore = false
    private set
}
