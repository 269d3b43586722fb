/*
 * Opaque ARGB accent colors. toInt() turns each Long literal into its signed Int color.
 */
package com.alvarex.ime

object CardTints {
  const val INPUT = 0xFF0E7C86.toInt()
  const val KEYS = 0xFFE08A2E.toInt()
  const val CLIPBOARD = 0xFF4DAA5A.toInt()
  const val VOICE = 0xFFE8501E.toInt()
  const val MANAGE = 0xFF546E7A.toInt()
  const val GESTURE = 0xFF7C5CBF.toInt()
  const val MORE = 0xFFD6336C.toInt()
  const val LOOK = 0xFF3878D8.toInt()
}
