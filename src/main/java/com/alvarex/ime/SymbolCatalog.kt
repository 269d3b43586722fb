/*
 * Holds fixed symbol categories and answers free-text lookups over them. Each symbol gets one
 * lowercase search string built from the symbol itself, its Chinese name, its pinyin with spaces
 * removed, its pinyin initials and its Unicode character names. Search keeps the symbols whose
 * string contains every query term. The names map and categories are built in the constructor,
 * while the index is built lazily on the first search, and callers reuse a softly cached instance
 * through get.
 */
package com.alvarex.ime

import java.lang.ref.SoftReference
import java.util.Locale

/**
 * 符号库：按分类列出符号，并按中文名、拼音、拼音首字母和 Unicode 名称构建搜索索引。
 *
 * 搜索索引在首次使用时才构建；目录实例用 SoftReference 缓存，内存紧张时会被回收。
 */
class SymbolCatalog private constructor() {

    class Category(val key: String, val title: String, val symbols: List<String>)

    /**
     * This order sets the order of search results, because the index walks these categories in
     * sequence.
     */
    val categories: List<Category> = listOf(
        Category("common", "", split("")),
        Category("chinese", "", split("")),
        Category("english", "", split("")),
        Category("math", "", split("")),
        Category("bracket", "", split("")),
        Category("arrow", "", split("")),
        Category("number", "", split("")),
        Category("unit", "", split("")),
        Category("currency", "", split("")),
        Category("greek", "", split("")),
        Category("box", "", split("")),
        Category("special", "", split("")),
    )

    // 符号 → (中文名, 拼音)；一个条目可同时登记多个符号。
    private val names: Map<String, Pair<String, String>> = buildMap {
        /**
         * Every piece produced from symbols maps to the same name pair, and a later call for the
         * same piece replaces the earlier pair because put overwrites.
         */
        fun n(symbols: String, zh: String, py: String) {
            symbols.split(*charArrayOf()).forEach { put(it, zh to py) }
        }
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("{ }", "花括号 大括号", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "jian ge hao dian")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "jian hao heng gang")
        n("=", "", "")
        n("/", "", "")
        n("\\", "", "")
        n("|", "", "")
        n("_", "", "")
        /**
         * Only the first word of the Chinese name becomes the label, so label would show 尖括号 here,
         * while search still matches 小于 and 大于.
         */
        n("< >", "尖括号 小于 大于", "")
        n("", "", "")
        n("$", "", "")
        n("", "", "ou yuan")
        n("", "", "ying bang")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "cheng hao")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "zheng fu")
        n("", "", "")
        n("", "", "wu qiong")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "bing ji")
        n("", "", "")
        n("", "", "kong ji")
        n("", "", "")
        n("", "", "")
        n("", "", "ping xing")
        n("", "", "")
        n("", "", "ping fang li fang")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "括号中文数字", "")
        n("", "", "xing xing wu jiao xing")
        n("", "", "yuan quan")
        n("", "", "ling xing")
        n("", "", "fang kuai zheng fang xing")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "zhu ce shang biao")
        n("", "", "shang biao")
        n("", "", "")
        n("", "", "nan xiong")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "fang pian")
        n("", "", "")
        n("", "", "tai yang qing")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "")
        n("", "", "zhi biao fu kuang xian")
    }

    /**
     * Returns symbols in index order, and a blank or whitespace-only query yields an empty list
     * rather than every symbol.
     */
    fun search(query: String): List<String> {
        val terms = query.trim().lowercase(Locale.ROOT).split(*charArrayOf()).filter { it.isNotBlank() }
        if (terms.isEmpty()) return emptyList()
        // Terms are joined with AND and tested as plain substrings. Because pinyin is stored
        // without spaces, the entry with pinyin ou yuan carries ouyuan in its text, so a query of
        // ouyu matches it.
        return index.filter { (_, hay) -> terms.all { it in hay } }.map { it.first }
    }
    /**
     * Falls back to the symbol itself when it has no name entry.
     */
    fun label(symbol: String): String = names[symbol]?.first?.substringBefore(' ') ?: symbol

    /** 首次使用时构建的搜索索引：符号 → 小写的检索文本（符号、中文名、拼音、首字母、Unicode 名称）。 */
    private val index: List<Pair<String, String>> by lazy {
        // distinct keeps only the first occurrence of a symbol listed in several categories, so it
        // appears at most once in results.
        categories.flatMap { it.symbols }.distinct().map { symbol ->
            val (zh, py) = names[symbol] ?: ("" to "")
            val initials = py.split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString("") { it.take(1) }
            val unicodeNames = symbol.codePoints().toArray().joinToString(" ") {
                // Character.getName returns null for unassigned code points and throws for invalid
                // ones; both cases become an empty part.
                runCatching { Character.getName(it) }.getOrNull() ?: ""
            }
            // Lowercasing with Locale.ROOT matches how search lowercases the query, so uppercase
            // Unicode names still compare case-insensitively.
            symbol to listOf(symbol, zh, py.replace(" ", ""), initials, unicodeNames)
                .joinToString(" ").lowercase(Locale.ROOT)
        }
    }

    companion object {
        /** 释放后下次使用会重新创建目录并重建索引。 */
        @Volatile private var cached: SoftReference<SymbolCatalog>? = null

        private fun split(source: String): List<String> {
            return buildList { source.split(*charArrayOf()).forEach { if (it.isNotEmpty()) add(it) } }
        }

        fun get(): SymbolCatalog {
            // If the collector has cleared the reference, a fresh catalog is built, and its index
            // is rebuilt on the next search.
            cached?.get()?.let { return it }
            val catalog = SymbolCatalog()
            cached = SoftReference(catalog)
            return catalog
        }
    }
}
