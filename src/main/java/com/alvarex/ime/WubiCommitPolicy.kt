/*
 * Checks typed Wubi codes and decides when a candidate commits on its own. A code is one to four
 * keys from a to y, and z is allowed only as a wildcard. A four-key code commits only when it has
 * exactly one distinct non-blank exact candidate. A fifth key typed after a full code commits the
 * first candidate.
 */
package com.alvarex.ime

object WubiCommitPolicy {
    private const val KEYS = "abcdefghijklmnopqrstuvwxy"

    /**
     * "abcz" passes only when wildcard is on, and "abcde" fails on its length.
     */
    fun isCode(code: String, wildcard: Boolean = false): Boolean =
        code.length in 1 until 5 && code.all { it in KEYS || (wildcard && it == 'z') }

    /**
     * Prefix match where a wildcard z matches any character: with wildcard on, "az" matches
     * "abcd".
     */
    fun matches(candidate: String, input: String, wildcard: Boolean): Boolean =
        isCode(input, wildcard) && input.length <= candidate.length &&
            input.indices.all { candidate[it] == input[it] || (wildcard && input[it] == 'z') }

    fun fourth(code: String, exact: List<String>, enabled: Boolean): String? =
        if (!enabled || code.length != 4 || !isCode(code)) {
            null
        } else {
            // Blanks and duplicates are dropped before counting, so ["a","a",""] commits "a",
            // while two different entries give null.
            exact.filter(String::isNotBlank).distinct().singleOrNull()
        }

    fun fifth(
        code: String,
        nextKey: String,
        first: String?,
        enabled: Boolean,
        wildcard: Boolean = false,
    ): String? =
        if (first != null && enabled && code.length == 4 && isCode(code, wildcard) &&
            nextKey.length == 1 && isCode(nextKey, wildcard) && first.isNotBlank()
        ) {
            first
        } else {
            null
        }
}
