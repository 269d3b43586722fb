package com.alvarex.ime

/** 一个键盘：id 是键盘标识，pages 是 (页ID, 页显示名)。 */
data class KeyboardDef(val id: String, val title: String, val pages: List<Pair<String, String>>)
