/*
 * Results of SpaceGesture.direction; Waiting means no threshold has been crossed yet.
 */
package com.alvarex.ime

enum class SpaceDirection { Waiting, Up, Cursor, Cancel }
