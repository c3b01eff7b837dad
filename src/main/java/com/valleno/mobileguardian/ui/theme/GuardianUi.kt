/*
 * Builds the app's look in code from a GuardianPalette: gradient and rounded panel drawables,
 * fully restyled buttons and switches, a brand header row, dialog builders and system bar colours.
 * Every drawable comes from the private shape helper, and every size goes through dp, so corners,
 * strokes and paddings scale with screen density. systemBars stores the palette as a tag on the
 * window's decor view. paletteFor reads that tag back before falling back to the night-mode
 * setting, so a dialog uses that palette only when systemBars has already run on the same
 * activity. Button styling derives fill, stroke, text and icon colours from the button's own text
 * through GuardianActionIcons.
 */
package com.valleno.mobileguardian.ui.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.valleno.mobileguardian.R

internal object GuardianUi {
    /**
     * Converts dp to pixels by truncating. For example, 8 dp at density 2.75 gives 22 px, and
     * small values can become 0 on densities below 1.
     */
    private fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Dark mode is detected by equality with the shared dark palette, so any other palette
     * instance counts as light.
     */
    private fun GuardianPalette.isDark(): Boolean = this == GuardianPalette.dark

    /**
     * Mixes two colours channel by channel: amount 0 gives first, 1 gives second, and alpha is
     * dropped. For example, first (0,0,0), second (200,100,50) and amount 0.65 give (130,65,32),
     * with 32.5 truncated.
     */
    private fun blend(first: Int, second: Int, amount: Float): Int {
        val inverse = 1f - amount
        return Color.rgb(
            (Color.red(first) * inverse + Color.red(second) * amount).toInt(),
            (Color.green(first) * inverse + Color.green(second) * amount).toInt(),
            (Color.blue(first) * inverse + Color.blue(second) * amount).toInt(),
        )
    }

    private fun GuardianPalette.border(): Int =
        if (isDark()) Color.rgb(45, 73, 88) else Color.rgb(194, 214, 221)

    /**
     * The three-stop diagonal gradient starts and ends on the background colour, with a 65% blend
     * toward surface in the middle.
     */
    fun background(palette: GuardianPalette): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(palette.background, blend(palette.background, palette.surface, 0.65f), palette.background),
    )

    fun panel(context: Context, palette: GuardianPalette): GradientDrawable =
        context.shape(palette.surface, palette.border(), 20)

    /**
     * This is the single factory for the rounded rectangles used across the file. The stroke is 1
     * dp but never below 1 px, since dp(1) truncates to 0 at densities under 1.
     */
    private fun Context.shape(
        fill: Int,
        stroke: Int,
        radiusDp: Int,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radiusDp).toFloat()
        setStroke(dp(1).coerceAtLeast(1), stroke)
    }

    fun button(
        view: Button,
        palette: GuardianPalette,
        primary: Boolean = false,
        compact: Boolean = false,
        navigation: Boolean = false,
    ) {
        val context = view.context
        val dark = palette.isDark()
        val danger = GuardianActionIcons.danger(view.text)
        // A button counts as prominent when the caller asks for it, or when GuardianActionIcons
        // classes its text as primary, except on navigation buttons.
        val prominent = primary || (!navigation && GuardianActionIcons.primary(view.text))
        val dangerAccent = if (dark) Color.rgb(255, 184, 200) else Color.rgb(160, 34, 64)
        // Danger is checked before prominence in each colour choice below, so a button matched by
        // both is styled as danger.
        val fill = when {
            danger -> if (primary) Color.rgb(160, 34, 64) else if (dark) Color.rgb(59, 29, 43) else Color.rgb(255, 239, 243)
            prominent -> palette.accent
            else -> palette.surface
        }
        val contentColor = when {
            danger -> if (primary) Color.WHITE else dangerAccent
            !prominent -> palette.text
            dark -> palette.background
            else -> Color.WHITE
        }
        val stroke = when {
            danger -> if (dark) Color.rgb(133, 75, 92) else Color.rgb(225, 171, 184)
            prominent -> palette.accent
            navigation -> Color.TRANSPARENT
            else -> palette.border()
        }
        // StateListDrawable uses the first entry whose states match. Disabled is therefore checked
        // before focused and selected, and the empty catch-all must come last.
        val stateBackground = StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                context.shape(blend(palette.background, palette.surface, 0.5f), palette.border(), 16),
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                context.shape(fill, palette.accent, 16),
            )
            addState(
                intArrayOf(android.R.attr.state_selected),
                context.shape(blend(palette.surface, palette.accent, 0.18f), palette.accent, 16),
            )
            addState(intArrayOf(), context.shape(fill, stroke, 16))
        }
        val iconTint = when {
            danger || prominent -> contentColor
            navigation -> palette.muted
            else -> palette.accent
        }
        // mutate keeps the tint from spreading to other drawables loaded from the same resource.
        // The !! throws if the resource yields null. The tint entries follow the same order as the
        // text colours below: disabled, then selected, then default.
        val icon = context.getDrawable(GuardianActionIcons.icon(view.text))!!.mutate().apply {
            setTintList(ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(),
                ),
                intArrayOf(palette.muted, if (navigation) palette.accent else iconTint, iconTint),
            ))
        }

        // Only full-size, non-navigation buttons get the tiled icon.
        val quickCardIcon = !navigation && !compact
        val iconDrawable: Drawable = if (quickCardIcon) {
            // Full-size buttons show the icon on a rounded tile.
            val tile = when {
                danger -> if (dark) Color.rgb(82, 37, 52) else Color.rgb(255, 221, 231)
                prominent -> blend(fill, contentColor, 0.13f)
                !dark -> Color.rgb(222, 247, 243)
                else -> Color.rgb(22, 61, 73)
            }
            // Layer 0 is the tile and layer 1 is the icon, inset 8 dp on each side, so inside the
            // 36 dp bounds the icon draws at 20 dp.
            LayerDrawable(arrayOf(context.shape(tile, tile, 10), icon)).apply {
                val inset = context.dp(8)
                setLayerInset(1, inset, inset, inset, inset)
                setBounds(0, 0, context.dp(36), context.dp(36))
            }
        } else {
            // setCompoundDrawablesRelative uses the drawables' current bounds, so the bounds must
            // be set before that call.
            icon.setBounds(
                0,
                0,
                context.dp(if (navigation) 23 else 19),
                context.dp(if (navigation) 23 else 19),
            )
            icon
        }
        // Labels starting with "back" put the icon before the text; other non-navigation buttons
        // put it after the text.
        val iconLeft = GuardianActionIcons.label(view.text).startsWith("back")
        view.apply {
            isAllCaps = false
            minHeight = context.dp(
                when {
                    navigation -> 68
                    compact -> 48
                    else -> 64
                },
            )
            // TextView.minHeight and View.minimumHeight each enforce their own minimum, so both
            // are set. The widths are zeroed so theme defaults impose no minimum width.
            minimumHeight = minHeight
            minWidth = 0
            minimumWidth = 0
            textSize = when {
                navigation -> 12f
                compact -> 14f
                else -> 16f
            }
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            letterSpacing = 0.01f
            gravity = Gravity.CENTER_VERTICAL or (if (quickCardIcon) Gravity.START else Gravity.CENTER_HORIZONTAL)
            val horizontalPadding = context.dp(
                when {
                    navigation -> 5
                    compact -> 10
                    else -> 16
                },
            )
            val verticalPadding = context.dp(if (navigation) 8 else 12)
            setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            setTextColor(ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(),
                ),
                intArrayOf(palette.muted, if (prominent || danger) contentColor else palette.accent, contentColor),
            ))
            // Navigation buttons place the icon above the text; other buttons put it at the start
            // for back labels and at the end otherwise.
            setCompoundDrawablesRelative(
                if (iconLeft && !navigation) iconDrawable else null,
                if (navigation) iconDrawable else null,
                if (navigation || iconLeft) null else iconDrawable,
                null,
            )
            compoundDrawablePadding = context.dp(if (navigation) 4 else 12)
            // The background tint is cleared so a theme tint does not recolour the state
            // drawables.
            backgroundTintList = null
            // The ripple is the accent at alpha 45 of 255, about 18% opacity. It is masked by a
            // white rounded shape so the ripple keeps the 16 dp corners of the state background.
            background = RippleDrawable(
                ColorStateList.valueOf(
                    Color.argb(45, Color.red(palette.accent), Color.green(palette.accent), Color.blue(palette.accent)),
                ),
                stateBackground,
                context.shape(Color.WHITE, Color.WHITE, 16),
            )
            // Removing the state animator and the elevation keeps the button flat, with no default
            // pressed-state shadow.
            stateListAnimator = null
            elevation = 0f
        }
    }

    /**
     * A palette stored by systemBars takes precedence. Otherwise the night bits of uiMode choose
     * between the shared dark and light palettes.
     */
    fun paletteFor(activity: Activity): GuardianPalette =
        activity.window.decorView.getTag(R.id.guardian_palette) as? GuardianPalette
            ?: if (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                GuardianPalette.dark
            } else {
                GuardianPalette.light
            }

    /**
     * The default palette is resolved at call time, so it reflects any tag that systemBars has set
     * by then.
     */
    fun dialog(
        activity: Activity,
        palette: GuardianPalette = paletteFor(activity),
    ): AlertDialog.Builder = GuardianDialogBuilder(activity, palette)

    /**
     * Restyles a switch as a panel row. As with buttons, its icon is chosen from the switch text;
     * it is tinted accent and given 24 dp bounds for setCompoundDrawablesRelative. The thumb and
     * track lists put the checked state first so it wins over the catch-all.
     */
    fun toggle(view: Switch, palette: GuardianPalette) {
        view.textSize = 16f
        view.setTextColor(palette.text)
        view.minHeight = view.context.dp(64)
        view.setPaddingRelative(
            view.context.dp(16),
            view.context.dp(12),
            view.context.dp(12),
            view.context.dp(12),
        )
        view.background = panel(view.context, palette)
        val icon = view.context.getDrawable(GuardianActionIcons.icon(view.text))!!
            .mutate()
            .apply {
                setTint(palette.accent)
                setBounds(0, 0, view.context.dp(24), view.context.dp(24))
            }
        view.setCompoundDrawablesRelative(icon, null, null, null)
        view.compoundDrawablePadding = view.context.dp(12)
        view.thumbTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(palette.accent, palette.muted),
        )
        view.trackTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(blend(palette.surface, palette.accent, 0.5f), palette.border()),
        )
    }

    /**
     * Appends a row to parent: a 52 dp logo tile with 6 dp padding, hidden from accessibility,
     * then a two-line text column. The column's zero width and weight 1 make it take the remaining
     * width.
     */
    fun brandHeader(parent: LinearLayout, palette: GuardianPalette) {
        val context = parent.context
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.guardian_brand_logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
                background = context.shape(Color.rgb(234, 248, 247), Color.rgb(234, 248, 247), 14)
                setPadding(context.dp(6), context.dp(6), context.dp(6), context.dp(6))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(context.dp(52), context.dp(52)),
        )
        val identity = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        identity.addView(TextView(context).apply {
            text = "BRIGHTFIELD"
            textSize = 11f
            letterSpacing = 0.12f
            setTextColor(palette.accent)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        })
        identity.addView(TextView(context).apply {
            text = "Mobile Guardian"
            textSize = 18f
            setTextColor(palette.text)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        })
        header.addView(
            identity,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = context.dp(12) },
        )
        parent.addView(
            header,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = context.dp(4)
                bottomMargin = context.dp(14)
            },
        )
    }

    /**
     * This must run before paletteFor or dialog can see the palette, because the palette is only
     * stored here, as the decor view tag.
     */
    fun systemBars(activity: Activity, palette: GuardianPalette) {
        activity.window.decorView.setTag(R.id.guardian_palette, palette)
        val dark = palette.isDark()
        // On API 29 and later, turning off contrast enforcement lets the navigation bar show the
        // exact background colour rather than a system scrim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.window.isNavigationBarContrastEnforced = false
        }
        activity.window.navigationBarColor = palette.background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            // The mask covers both light flags, so a dark palette clears them and a light palette
            // sets them. When insetsController is null, the bar appearance is left unchanged.
            activity.window.insetsController?.setSystemBarsAppearance(
                if (!dark) lightBars else 0,
                lightBars,
            )
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = if (!dark) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                0
            }
        }
    }
}
