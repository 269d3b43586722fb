package com.alvarex.ime

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function reference to [StudioAppearance.signed]. */
internal class StudioAppearanceBackground10(bound: Any?) :
    FunctionReferenceImpl(1, bound, StudioAppearance::class.java, "signed", "signed(F)Ljava/lang/String;", 0),
    (Float) -> String {
    /**
     * Throws ClassCastException when the bound receiver is not a StudioAppearance.
     */
    override fun invoke(p1: Float): String = (receiver as StudioAppearance).signed(p1)
}
