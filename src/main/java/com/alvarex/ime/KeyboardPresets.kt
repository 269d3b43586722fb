package com.alvarex.ime

/**
 * Built-in layout presets. Each keyboard/page combination is described as rows of
 * [KeySlot]s; slots starting with "@" (e.g. "@L0", "@N1") are placeholders filled in
 * by the caller.
 */
object KeyboardPresets {

    // Numbers-page style: "full" = operator + digit grid; "row" = ASCII number row.
    const val NUMBERS_FULL = "full"
    const val NUMBERS_ROW = "row"
    /**
     * Read on each rows() call through the default argument, so setting it affects later calls.
     * With null, ".simple" keyboards get NUMBERS_ROW and all others get NUMBERS_FULL.
     */
    @Volatile var numberStyleOverride: String? = null

    // Style used for the "english" keyboard (and the non-letter pages of "stroke").
    const val STYLE_DEFAULT = "default"
    const val STYLE_SIMPLE = "simple"
    /**
     * Read on each call, so a change applies the next time rows are built. Only STYLE_SIMPLE
     * changes the shape; any other value gives the default one.
     */
    @Volatile var englishStyle: String = STYLE_DEFAULT

    private fun row(vararg cells: Pair<String, Float>): List<KeySlot> =
        cells.map { (text, w) -> KeySlot(text, w) }

    private fun w(text: String, weight: Float): Pair<String, Float> = text to weight

    /**
     * Shape of a keyboard: ids ending in ".simple" use the simple shape, everything
     * else the default one.
     */
    fun styleOf(keyboard: String) =
        if (keyboard.endsWith(".simple")) STYLE_SIMPLE else STYLE_DEFAULT

    /**
     * How the numbers page is laid out for [keyboard]: simple keyboards get the number
     * row unless [legacyGrid] is true; all others get the full grid.
     */
    fun defaultNumberStyle(keyboard: String, legacyGrid: Boolean?): String =
        if (styleOf(keyboard) == STYLE_SIMPLE && legacyGrid != true) NUMBERS_ROW else NUMBERS_FULL

    /**
     * Base rows for [keyboard] and [page] ("letters" | "numbers" | "symbols").
     * Unknown [preset]s fall back to "alvarex". [numberStyle] only matters for the
     * qwerty numbers page: [NUMBERS_ROW] = ASCII number row, [NUMBERS_FULL] = operator
     * + digit grid. Defaults to [numberStyleOverride], else the auto-picked shape.
     */
    fun rows(
        keyboard: String,
        page: String,
        preset: String,
        numberStyle: String = numberStyleOverride ?: defaultNumberStyle(keyboard, null)
    ): List<List<KeySlot>> {
        // After this, p is always one of the four known presets. "alvarex" has no branch of its
        // own below, so it takes every else case.
        val p = if (preset in setOf("alvarex", "baidu", "sogou", "xunfei")) preset else "alvarex"
        // Matched on exact ids only. Other ".simple" ids fall to the default qwerty, though
        // defaultNumberStyle still gives them the number row. "nine" always gets the full grid and
        // ignores numberStyle.
        return when (keyboard) {
            "english" -> qwerty(englishStyle, page, p, numberStyle)

            "stroke" -> if (page == "letters") stroke(p) else qwerty(englishStyle, page, p, numberStyle)

            "qwerty.simple" -> qwerty(STYLE_SIMPLE, page, p, numberStyle)

            "nine" -> when (page) {
                "numbers" -> numbersFull(p, nineStyle = true)
                "symbols" -> symbolsRow(STYLE_DEFAULT)
                else -> nine(p)
            }

            // Everything else uses the default qwerty layout
            else -> qwerty(STYLE_DEFAULT, page, p, numberStyle)
        }
    }

    // ---- qwerty ----
    private fun qwerty(style: String, page: String, preset: String, numberStyle: String): List<List<KeySlot>> {
        if (page == "numbers") {
            // Any value other than NUMBERS_ROW, including an unknown string, gives the full grid.
            return if (numberStyle == NUMBERS_ROW) numbersRow(style) else numbersFull(preset, nineStyle = false)
        }
        if (page == "symbols") return symbolsRow(style)
        // Any page other than "numbers" or "symbols" gets the letters rows.
        return listOf(
            row(w("@L0", 1f)),
            row(w("@L1", 1f)),
            thirdRow(preset),
            bottom(style, preset)
        )
    }

    /**
     * Every preset currently gets the same third row.
     */
    private fun thirdRow(preset: String): List<KeySlot> =
        when (preset) {
            else -> row(w("SHIFT", 1.5f), w("@L2", 1f), w("DEL", 1.5f))
        }

    private fun bottom(style: String, preset: String): List<KeySlot> {
        // The simple rows add up to 100 (12+12+13+43+20). Only the key order differs between
        // presets.
        return if (style == STYLE_SIMPLE) when (preset) {
            "sogou" -> row(w("123", 12f), w("EMOJI", 12f), w("LANG", 13f), w("SPACE", 43f), w("ENTER", 20f))
            "baidu" -> row(w("123", 12f), w("EMOJI", 12f), w("SPACE", 43f), w("LANG", 13f), w("ENTER", 20f))
            "xunfei" -> row(w("123", 12f), w("LANG", 13f), w("SPACE", 43f), w("EMOJI", 12f), w("ENTER", 20f))
            else -> row(w("123", 12f), w("EMOJI", 12f), w("LANG", 13f), w("SPACE", 43f), w("ENTER", 20f))
        } else when (preset) {
            "sogou" -> row(w("SYM", 11f), w("123", 11f), w("EMOJI", 10f), w("，", 10f), w("SPACE", 26f), w("。", 10f), w("LANG", 11f), w("ENTER", 17f))
            "baidu" -> row(w("SYM", 11f), w("123", 11f), w("，", 10f), w("SPACE", 34f), w("。", 10f), w("LANG", 11f), w("ENTER", 17f))
            "xunfei" -> row(w("SYM", 11f), w("123", 11f), w("，", 10f), w("SPACE", 30f), w("。", 10f), w("EMOJI", 10f), w("LANG", 11f), w("ENTER", 17f))
            else -> row(w("123", 12f), w("SYM", 12f), w("EMOJI", 12f), w("SPACE", 37f), w("LANG", 12f), w("ENTER", 19f))
        }
    }

    // ---- numbers row ----
    // 1234567890 / -/:;()¥&@" / #+= . , ? ! ' DEL / bottom row.
    private fun numbersRow(style: String): List<List<KeySlot>> {
        // Each character of the string becomes its own key.
        val r1 = "1234567890".map { KeySlot(it.toString()) }
        // The escaped quote makes a single key, so this row has ten keys like the digit row.
        val r2 = "-/:;()¥&@\"".map { KeySlot(it.toString()) }
        // 1.5 + 5×1.4 + 1.5 = 10, the same total as the ten single keys in each row above.
        val r3 = row(w("#+=", 1.5f)) +
                ".,?!'".map { KeySlot(it.toString(), 1.4f) } +
                KeySlot("DEL", 1.5f)
        // 12+13+55+20 = 100.
        val bottom = row(
            w("ABC", 12f), w("LANG", 13f), w("SPACE", 55f), w("ENTER", 20f)
        )
        return listOf(r1, r2, r3, bottom)
    }

    // ---- symbols row ----
    // []{}#%^*+= / _\|~<>€£¥… / 123 . , ? ! ' DEL / bottom row.
    private fun symbolsRow(style: String): List<List<KeySlot>> {
        val r1 = "[]{}#%^*+=".map { KeySlot(it.toString()) }
        // "\\" is one backslash key, so this row also has ten keys.
        val r2 = "_\\|~<>€£¥…".map { KeySlot(it.toString()) }
        val r3 = row(w("123", 1.5f)) +
                ".,?!'".map { KeySlot(it.toString(), 1.4f) } +
                KeySlot("DEL", 1.5f)
        val bottom = row(
            w("ABC", 12f), w("LANG", 13f), w("SPACE", 55f), w("ENTER", 20f)
        )
        return listOf(r1, r2, r3, bottom)
    }

    // ---- number grid (operators styled by preset) ----
    private fun numbersFull(preset: String, nineStyle: Boolean): List<List<KeySlot>> {
        // Operators differ per preset; the digit grid is shared
        val ops = when (preset) {
            "sogou" -> listOf("%", "-", "+", "/")
            "xunfei" -> listOf("+", "-", "×", "÷")
            else -> listOf("+", "-", "*", "/")
        }
        // ops must hold four entries. ops[3] sits in the bottom row between ABC and SYM.
        return listOf(
            row(w(ops[0], 1f), w("1", 1.4f), w("2", 1.4f), w("3", 1.4f), w("DEL", 1.2f)),
            row(w(ops[1], 1f), w("4", 1.4f), w("5", 1.4f), w("6", 1.4f), w(".", 1.2f)),
            row(w(ops[2], 1f), w("7", 1.4f), w("8", 1.4f), w("9", 1.4f), w("@", 1.2f)),
            row(
                w("ABC", 1.2f), w(ops[3], 1f), w("SYM", 1f),
                w("0", 1.4f), w("SPACE", 1.4f), w("ENTER", 1.2f)
            )
        )
    }

    private fun nine(preset: String): List<List<KeySlot>> {
        return when (preset) {
            // Punctuation column on the left, DEL / CLEAR / ！ on the right
            "sogou" -> listOf(
                row(w("，", 1f), w("@N0", 1f), w("DEL", 1f)),
                row(w("。", 1f), w("@N1", 1f), w("CLEAR", 1f)),
                row(w("？", 1f), w("@N2", 1f), w("！", 1f)),
                row(w("SYM", 1f), w("123", 1f), w("EMOJI", 1f), w("SPACE", 2f), w("LANG", 1f), w("ENTER", 1.2f))
            )
            // Like sogou, with 0 on the right and no EMOJI in the bottom row
            "baidu" -> listOf(
                row(w("，", 1f), w("@N0", 1f), w("DEL", 1f)),
                row(w("。", 1f), w("@N1", 1f), w("CLEAR", 1f)),
                row(w("？", 1f), w("@N2", 1f), w("0", 1f)),
                row(w("SYM", 1f), w("123", 1f), w("SPACE", 2f), w("LANG", 1f), w("ENTER", 1f))
            )
            // ！ and @ on the third row, EMOJI after SPACE
            "xunfei" -> listOf(
                row(w("，", 1f), w("@N0", 1f), w("DEL", 1f)),
                row(w("。", 1f), w("@N1", 1f), w("CLEAR", 1f)),
                row(w("！", 1f), w("@N2", 1f), w("@", 1f)),
                row(w("SYM", 1f), w("123", 1f), w("SPACE", 2f), w("EMOJI", 1f), w("LANG", 1f), w("ENTER", 1.2f))
            )
            // Default: @N0 / @N1 / @N2 / 123 | 九键符号 | EMOJI | LANG | SPACE | DEL | ENTER
            else -> listOf(
                row(w("@N0", 1f)),
                row(w("@N1", 1f)),
                row(w("@N2", 1f)),
                row(
                    w("123", 1f), w("九键符号", 1f), w("EMOJI", 1f), w("LANG", 1f),
                    w("SPACE", 2f), w("DEL", 1f), w("ENTER", 1f)
                )
            )
        }
    }

    // ---- stroke letters ----
    private fun stroke(preset: String): List<List<KeySlot>> {
        // Same layout for every preset
        return listOf(
            row(w("一", 1f), w("丨", 1f), w("丿", 1f)),
            row(w("丶", 1f), w("乛", 1f)),
            row(w("，", 1f), w("。", 1f), w("?", 1f), w("!", 1f)),
            row(w("123", 1f), w("EMOJI", 1f), w("LANG", 1f), w("SPACE", 2f), w("DEL", 1f), w("ENTER", 1f))
        )
    }
}
