/*
 * Shows a first-run screen where the user must open and agree to two bundled policy texts, and
 * remembers that agreement. `accepted` compares a SHA-256 hash of both asset texts with the hash
 * saved by `accept`, so editing either text makes the saved agreement stop matching. `show` builds
 * the whole screen in code. It fills one vertical box with text, two checkbox rows and buttons. It
 * wraps the box in an inset-aware scroll view. `onAccepted` runs only after the hash has been
 * written.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.valleno.mobileguardian.ui.theme.GuardianUi

import java.security.MessageDigest

object PolicyAgreement {
    /**
     * Index 0 is the terms and index 1 is the privacy text, and `show` relies on that order.
     * Reordering, renaming or adding files changes the revision hash and resets every stored
     * agreement.
     */
    private val files = listOf("guardian-terms.txt", "guardian-privacy.txt")

    /**
     * Reads the entire asset into memory. Opening a missing asset throws, and each caller catches
     * that in its own way.
     */
    private fun document(context: Context, name: String): String =
        context.assets.open(name).bufferedReader().use { it.readText() }

    // Hash of all policy texts, so a stored acceptance no longer matches once a document changes.
    private fun revision(context: Context): String {
        // The texts are joined with a newline and hashed together. Each of the 32 digest bytes
        // becomes two lowercase hex digits, and Java formats a negative byte unsigned, so -1
        // becomes "ff". The result is always 64 characters.
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = files.joinToString("\n") { document(context, it) }.toByteArray()
        return digest.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * Any failure, such as an unreadable asset, gives false. A missing stored revision is null and
     * never equals a hash. In both cases the agreement screen is shown again.
     */
    fun accepted(context: Context): Boolean = runCatching {
        context.getSharedPreferences("policy_agreement", Activity.MODE_PRIVATE)
            .getString("revision", null) == revision(context)
    }.getOrDefault(false)

    /**
     * `commit` writes synchronously and returns false on failure. `check` turns that into an
     * `IllegalStateException`, which the continue button catches and reports.
     */
    fun accept(context: Context) {
        check(context.getSharedPreferences("policy_agreement", Activity.MODE_PRIVATE)
            .edit()
            .putString("revision", revision(context))
            .putLong("accepted_at", System.currentTimeMillis())
            .commit())
    }

    fun show(activity: Activity, onAccepted: () -> Unit) {
        val p = GuardianUi.paletteFor(activity)
        // 20dp in pixels. At density 2.0 this is 40px, and text rows get half of it (20px) above
        // and below.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            background = GuardianUi.background(p)
        }
        fun text(value: String, title: Boolean = false) = TextView(activity).apply {
            text = value
            textSize = if (title) 24f else 16f
            setTextColor(p.text)
            setPadding(0, pad / 2, 0, pad / 2)
        }
        // If the asset cannot be read, no dialog opens. Instead a message is appended to the main
        // screen, once for every tap.
        fun showRead(title: String, name: String) {
            val contents = runCatching { document(activity, name) }.getOrNull()
            if (contents == null) {
                box.addView(text("Policy could not be opened. Close and retry; acceptance is unavailable until the documents can be loaded."))
                return
            }
            val view = TextView(activity).apply {
                text = contents
                textSize = 16f
                setTextIsSelectable(true)
                setPadding(pad, pad, pad, pad)
            }
            GuardianUi.dialog(activity, p).setTitle(title)
                .setView(ScrollView(activity).apply { addView(view) })
                .setPositiveButton("Close", null)
                .show()
        }
        fun button(label: String, action: () -> Unit) = Button(activity).apply {
            text = label
            GuardianUi.button(this, p)
            setOnClickListener { action() }
            box.addView(this)
        }
        fun row(title: String, description: String, name: String): CheckBox {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                background = GuardianUi.panel(activity, p)
                clipToOutline = true
                val inset = (8 * activity.resources.displayMetrics.density).toInt()
                setPadding(inset, inset, inset, inset)
            }
            val agreement = CheckBox(activity).apply {
                isChecked = false
                contentDescription = description
                buttonTintList = ColorStateList.valueOf(p.accent)
                // The 48dp by 56dp minimum keeps the bare checkbox large enough to tap.
                minWidth = (48 * activity.resources.displayMetrics.density).toInt()
                minHeight = (56 * activity.resources.displayMetrics.density).toInt()
            }
            row.addView(agreement, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(Button(activity).apply {
                text = title
                GuardianUi.button(this, p)
                // Keeps the accent's RGB and forces alpha to 0x22. For example, 0xFF3366CC becomes
                // 0x223366CC, a faint ripple over a transparent base.
                background = RippleDrawable(
                    ColorStateList.valueOf((p.accent and 0xffffff) or 0x22000000),
                    ColorDrawable(android.graphics.Color.TRANSPARENT),
                    null,
                )
                setPaddingRelative((8 * activity.resources.displayMetrics.density).toInt(), paddingTop, paddingEnd, paddingBottom)
                // The dialog title drops the prefix, so "Read Privacy Policy" becomes "Privacy
                // Policy".
                setOnClickListener { showRead(title.removePrefix("Read "), name) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            box.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = (8 * activity.resources.displayMetrics.density).toInt()
            })
            return agreement
        }

        GuardianUi.brandHeader(box, p)
        box.addView(text("Terms & Privacy", true))
        box.addView(text("Before using Mobile Guardian, read the Terms and Conditions and Privacy Policy. This applies whether you choose a password or not."))
        box.addView(text("Read each policy, then check both boxes to continue."))
        val terms = row(
            "Read Terms and Conditions",
            "I agree to the Terms and Conditions",
            files[0],
        )
        val privacy = row(
            "Read Privacy Policy",
            "I acknowledge the Privacy Policy",
            files[1],
        )
        box.addView(text("By checking both boxes, you agree to the Terms and Conditions and acknowledge the Privacy Policy."))
        box.addView(text("Recording and online research still require their own consent. Acceptance does not enable recording, grant Android permissions or enroll you in a paid service."))
        val status = TextView(activity).apply { setTextColor(p.text) }
        // The click handler checks both boxes again rather than relying only on the enabled state.
        // A failed save leaves the screen open, shows a retry message and never calls
        // `onAccepted`.
        val continueButton = button("Agree & continue") {
            if (terms.isChecked && privacy.isChecked) {
                if (runCatching { accept(activity) }.isSuccess) onAccepted()
                else status.text = "Could not save acceptance. Please retry."
            }
        }
        // The button starts disabled because both boxes start unchecked. The two listeners below
        // recompute its state on every toggle.
        continueButton.isEnabled = false
        val updateState = {
            continueButton.isEnabled = terms.isChecked && privacy.isChecked
        }
        terms.setOnCheckedChangeListener { _, _ -> updateState() }
        privacy.setOnCheckedChangeListener { _, _ -> updateState() }
        box.addView(status)
        // Declining reports a cancelled result to the caller and closes the activity, and nothing
        // is stored.
        button("Not now — close app") { activity.setResult(Activity.RESULT_CANCELED); activity.finish() }
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            addView(box)
            // On API 30 and above, padding comes from the system bars plus the display cutout.
            // Older versions use the deprecated window insets. The insets are returned unconsumed,
            // so child views still receive them.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    @Suppress("DEPRECATION") view.setPadding(
                        insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight, insets.systemWindowInsetBottom,
                    )
                }
                insets
            }
        }
        activity.setContentView(scroll)
        GuardianUi.systemBars(activity, p)
    }
}
