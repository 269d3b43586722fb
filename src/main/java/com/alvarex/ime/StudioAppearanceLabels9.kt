package com.alvarex.ime

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function reference to [StudioAppearance.dpText]. */
internal class StudioAppearanceLabels9(bound: Any?) :
    FunctionReferenceImpl(1, bound, StudioAppearance::class.java, "dpText", "dpText(F)Ljava/lang/String;", 0),
    (Float) -> String {
    /**
     * Throws ClassCastException when the bound receiver is not a StudioAppearance.
     */
    override fun invoke(p1: Float): String = (receiver as StudioAppearance).dpText(p1)
}
