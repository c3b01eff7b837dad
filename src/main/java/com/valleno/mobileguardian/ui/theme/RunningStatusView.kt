/*
 * Shows a busy indicator: a rounded palette panel holding an indeterminate spinner tinted with the
 * accent, followed by a label. Everything is built once in init from the constructor arguments.
 * The spinner is hidden from accessibility while the label is a polite live region, so screen
 * readers announce changes to its text rather than the animation.
 */
package com.valleno.mobileguardian.ui.theme

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class RunningStatusView @JvmOverloads constructor(
    context: Context,
    palette: GuardianPalette = GuardianPalette.light,
    label: String = "",
) : LinearLayout(context) {
    init {
        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GuardianUi.panel(context, palette)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        addView(ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(palette.accent)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(24), dp(24)))
        addView(TextView(context).apply {
            text = label
            textSize = 16f
            setTextColor(palette.text)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(12)
        })
    }
}
