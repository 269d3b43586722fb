/*
 * Structure categories a lookup can filter by; ANY disables the filter.
 */
package com.alvarex.ime

enum class ComponentStructure { ANY, LEFT_RIGHT, TOP_BOTTOM, ENCLOSURE, OTHER }
