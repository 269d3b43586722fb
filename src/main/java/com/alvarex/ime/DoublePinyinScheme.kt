/*
 * Lists double-pinyin layouts, each with an id, a display label, an optional native index and a
 * key-to-finals map parsed from a space-separated layout string. hint turns a pressed key,
 * including the digits of the nine-key pad, into the text shown on it. tableMode builds a mode
 * name from the id and the 9- or 26-key choice.
 */
package com.alvarex.ime

enum class DoublePinyinScheme(
    val id: String,
    val label: String,
    val nativeIndex: Int?,
    layout: String
) {
    XIAOHE("xiaohe", "小鹤双拼", 0, "b:in c:ao d:ai f:en g:eng h:ang i:ch j:an k:ing/uai " +
        "l:iang/uang m:ian n:iao o:uo p:ie q:iu r:uan/er s:ong/iong t:üe u:sh v:zh/ü/ui " +
        "w:ei x:ia/ua y:un z:ou"),
    ZIRANMA("ziranma", "自然码双拼", 1, "b:ou c:iao d:iang/uang f:en g:eng h:ang i:ch j:an " +
        "k:ao l:ai m:ian n:in o:uo p:un q:iu r:uan/er s:ong/iong t:üe u:sh v:zh/ü/ui " +
        "w:ia/ua x:ie y:ing/uai z:ei"),
    MICROSOFT("microsoft", "微软双拼", 2, ";:ing b:ou c:iao d:iang/uang f:en g:eng h:ang " +
        "i:ch j:an k:ao l:ai m:ian n:in o:零/uo p:un q:iu r:uan/er s:ong/iong t:üe u:sh " +
        "v:zh/ui/üe w:ia/ua x:ie y:ü/uai z:ei"),
    ABC("abc", "智能 ABC 双拼", null, "a:zh b:ou c:in/uai d:ia/ua e:ch f:en g:eng h:ang " +
        "j:an k:ao l:ai m:ui/üe n:un o:零/uo p:uan q:ei r:iu/er s:ong/iong t:iang/uang " +
        "v:sh/ü w:ian x:ie y:ing z:iao"),
    PYJJ("pyjj", "拼音加加双拼", null, "b:ia/ua c:uan d:ao f:an g:ang h:iang/uang i:sh " +
        "j:ian k:iao l:in m:ie n:iu o:零/uo p:ou q:ing/er r:en s:ai t:eng u:ch " +
        "v:zh/ü/ui w:ei x:uai/üe y:ong/iong z:un"),
    SITONG("sitong", "四通双拼", null, ";:ing a:zh b:ia/ua c:uan d:ao f:an g:ang " +
        "h:iang/uang i:sh j:ian k:iao l:in m:ie n:iu o:零/uo p:ou q:er r:en s:ai " +
        "t:eng u:ch v:ui/üe w:ei x:ü/uai y:ong/iong z:un");

    /**
     * The first character of each token becomes the key and the text after the first colon becomes
     * its hint, so "k:ing/uai" maps 'k' to "ing/uai". If a key appeared twice, its last token
     * would win.
     */
    private val hints = layout.split(' ').associate { it.first() to it.substringAfter(':') }
    private val digitLetters = listOf("abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz")

    val usesSemicolon: Boolean get() = hints.containsKey(';')
    fun tableMode(nineKey: Boolean) = "double-pinyin-$id-${if (nineKey) 9 else 26}"

    fun hint(key: Char): String {
        // The '1' key shows the semicolon hint. For schemes without a semicolon entry, that hint
        // is empty.
        if (key == '1') return hints[';'].orEmpty()
        // Digits 2 to 9 stand for the phone-pad letter groups. Hints are joined with slashes and
        // letters without a hint are skipped, so in XIAOHE '2' gives "in/ao" from b and c.
        if (key in '2'..'9') return digitLetters[key - '2'].mapNotNull { hints[it] }.joinToString("/")
        // Letters are lowercased first, so upper- and lower-case keys give the same hint.
        return hints[key.lowercaseChar()].orEmpty()
    }
}
