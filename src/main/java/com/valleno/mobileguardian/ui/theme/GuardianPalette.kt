/*
 * Holds five ARGB colours for one visual theme and provides two presets, dark and light. Colours
 * are built with Color.rgb, so every preset colour is fully opaque.
 */
package com.valleno.mobileguardian.ui.theme

import android.graphics.Color

data class GuardianPalette(
    val background: Int,
    val surface: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
) {
    companion object {
        /**
         * GuardianDialogBuilder compares a palette against this preset to choose the dark dialog
         * theme.
         */
        val dark = GuardianPalette(
            background = Color.rgb(7, 21, 34),
            surface = Color.rgb(17, 40, 56),
            text = Color.rgb(239, 247, 252),
            muted = Color.rgb(180, 202, 216),
            accent = Color.rgb(92, 224, 207),
        )

        val light = GuardianPalette(
            background = Color.rgb(237, 245, 247),
            surface = Color.WHITE,
            text = Color.rgb(16, 44, 61),
            muted = Color.rgb(67, 93, 108),
            accent = Color.rgb(0, 107, 104),
        )
    }
}
