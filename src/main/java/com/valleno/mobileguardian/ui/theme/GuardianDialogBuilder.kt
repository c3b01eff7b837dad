/*
 * Builds alert dialogs that follow a GuardianPalette. The constructor picks the platform's dark or
 * light Material alert theme, and create() adds a show listener so the restyling runs once the
 * dialog's views exist. On show, style() sets the background, recolours all text, styles and
 * stacks the visible buttons, and wraps any list adapter in ActionChoices so that every row is
 * decorated when it is bound.
 */
package com.valleno.mobileguardian.ui.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView

class GuardianDialogBuilder(
    private val activity: Activity,
    private val palette: GuardianPalette,
) : AlertDialog.Builder(
    activity,
    if (palette == GuardianPalette.dark) {
        /**
         * Data class equality compares values, so any palette with the same five colours as the
         * dark preset also gets the dark theme.
         */
        android.R.style.Theme_Material_Dialog_Alert
    } else {
        android.R.style.Theme_Material_Light_Dialog_Alert
    },
) {
    // Truncates toward zero: 3 dp at density 1.5 gives 4.5, which becomes 4 px.
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    // Styling waits for the show listener because the dialog's buttons and list view are not ready
    // straight after create().
    override fun create(): AlertDialog = super.create().also { dialog ->
        dialog.setOnShowListener { style(dialog) }
    }

    private fun style(dialog: AlertDialog) {
        dialog.window?.setBackgroundDrawable(GuardianUi.panel(activity, palette))
        dialog.window?.decorView?.styleColors()
        // This order sets the column's top-to-bottom order (negative, neutral, positive). Hidden
        // buttons are left out of both the styling and the stacking.
        val buttons = listOf(
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL,
            AlertDialog.BUTTON_POSITIVE,
        ).mapNotNull { which ->
            dialog.getButton(which)
                ?.takeIf { it.visibility == View.VISIBLE }
                ?.let { which to it }
        }
        // Runs after styleColors(), so GuardianUi.button can set the button text colour over the
        // palette text colour applied there.
        buttons.forEach { (which, button) ->
            GuardianUi.button(button, palette, primary = which == AlertDialog.BUTTON_POSITIVE)
        }
        // Stack the buttons vertically when they all share one parent.
        val parent = buttons.firstOrNull()?.second?.parent as? ViewGroup
        // With no visible buttons, parent is null and nothing is stacked. If the buttons sit in
        // different parents, they keep their original layout.
        if (parent != null && buttons.all { it.second.parent == parent }) {
            val column = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(4), dp(8), dp(8))
            }
            // Removes every child of the shared parent, hidden buttons included. The visible
            // buttons must leave it before column.addView, because a view that still has a parent
            // cannot be added elsewhere.
            parent.removeAllViews()
            buttons.forEach { (_, button) ->
                column.addView(
                    button,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(8) },
                )
            }
            parent.addView(column, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        // Dialogs without a list, or with a list that has no adapter, stop here once the buttons
        // are styled.
        val list = dialog.listView ?: return
        val adapter = list.adapter ?: return
        // The checked position is read before the swap because setting a new adapter clears the
        // list's checked state. When nothing is checked the value is -1, and the state is not
        // restored.
        val checked = list.checkedItemPosition
        list.setBackgroundColor(palette.surface)
        list.adapter = ActionChoices(adapter, activity, palette)
        if (checked >= 0) list.setItemChecked(checked, true)
    }

    // Walks the whole view tree and colours every TextView, including titles, messages and
    // buttons.
    private fun View.styleColors() {
        if (this is TextView) setTextColor(palette.text)
        if (this is ViewGroup) {
            for (index in 0 until childCount) getChildAt(index).styleColors()
        }
    }

    // Forwards every adapter query to the wrapped adapter, so counts, ids, view types and enabled
    // state stay the same. Only getView adds styling.
    private class ActionChoices(
        private val delegate: ListAdapter,
        private val context: Context,
        private val palette: GuardianPalette,
    ) : BaseAdapter() {
        override fun getCount(): Int = delegate.count
        override fun getItem(position: Int): Any? = delegate.getItem(position)
        override fun getItemId(position: Int): Long = delegate.getItemId(position)
        override fun hasStableIds(): Boolean = delegate.hasStableIds()
        override fun areAllItemsEnabled(): Boolean = delegate.areAllItemsEnabled()
        override fun isEnabled(position: Int): Boolean = delegate.isEnabled(position)
        override fun getItemViewType(position: Int): Int = delegate.getItemViewType(position)
        override fun getViewTypeCount(): Int = delegate.viewTypeCount

        /**
         * Decoration runs on every bind, including recycled convertViews, so each row gets its
         * styling again.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            delegate.getView(position, convertView, parent).also { it.decorate() }

        private fun View.decorate() {
            when (this) {
                is TextView -> {
                    // A checked row's text uses the accent colour; all other states fall back to
                    // the text colour.
                    setTextColor(ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(palette.accent, palette.text),
                    ))
                    textSize = 16f
                    minimumHeight = dp(56)
                    setPaddingRelative(dp(16), dp(10), dp(16), dp(10))
                    // The icon is chosen from the row's text. The !! throws if no drawable is
                    // found. mutate() keeps the tint from changing other users of the same
                    // drawable.
                    val icon = context.getDrawable(GuardianActionIcons.icon(text))!!.mutate()
                        .apply {
                            setTint(palette.accent)
                            // Explicit bounds are required because setCompoundDrawablesRelative
                            // does not apply the intrinsic size.
                            setBounds(0, 0, dp(24), dp(24))
                        }
                    setCompoundDrawablesRelative(icon, null, null, null)
                    compoundDrawablePadding = dp(12)
                    if (this is CheckedTextView) checkMarkTintList = ColorStateList.valueOf(palette.accent)
                }
                is ViewGroup -> for (index in 0 until childCount) getChildAt(index).decorate()
            }
        }

        private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
    }
}
