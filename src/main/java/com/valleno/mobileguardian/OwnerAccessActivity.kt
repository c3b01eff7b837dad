package com.valleno.mobileguardian

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.valleno.mobileguardian.ui.theme.GuardianUi

/**
 * Chooses how the owner screens are protected: Android screen lock, a Guardian password, or none.
 * Opened with "manage_owner_lock" it changes an existing lock, after the owner confirms.
 */
class OwnerAccessActivity : Activity() {
    private val store by lazy { OwnerLockStore(this) }
    private val owner by lazy { OwnerConfirmation(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.GuardianTheme)
        super.onCreate(savedInstanceState)
        if (!intent.getBooleanExtra("manage_owner_lock", false)) { showChoices(); return }
        val palette = GuardianUi.paletteFor(this)
        val page = OwnerProtectedActivity.ownerPage(this, palette, "Owner lock & password",
            "Confirm it is you before changing how Guardian is protected.")
        page.addView(Button(this).apply {
            text = "Confirm owner"
            GuardianUi.button(this, palette)
            setOnClickListener { confirmOwner() }
        })
        // The challenge needs the window attached, so it starts after the first layout.
        window.decorView.post { confirmOwner() }
    }

    @Deprecated("SDK Activity result handling")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        owner.result(requestCode, resultCode)
    }

    override fun onDestroy() {
        OwnerConfirmation.cancelFor(this)
        super.onDestroy()
    }

    private fun confirmOwner() = owner.confirm("Change the owner lock") { showChoices() }

    private fun showChoices() {
        val palette = GuardianUi.paletteFor(this)
        val current = when (store.mode()) {
            "system" -> "\n\nNow: Android screen lock."
            "password" -> "\n\nNow: Guardian password."
            "none" -> "\n\nNow: no password."
            else -> ""
        }
        val page = OwnerProtectedActivity.ownerPage(this, palette, "Owner lock",
            "Guardian's private screens open only after the owner confirms. Recovery help always opens without it.$current")
        val status = TextView(this).apply { setTextColor(palette.text) }
        fun button(label: String, action: () -> Unit) = Button(this).apply {
            text = label
            GuardianUi.button(this, palette)
            setOnClickListener { action() }
            page.addView(this)
        }
        button("Use Android screen lock") {
            if (!getSystemService(KeyguardManager::class.java).isDeviceSecure) {
                status.text = "Set an Android screen lock first, or register a Guardian password."
            } else save(status) { store.useSystem() }
        }
        page.addView(TextView(this).apply {
            text = "Guardian password: ${GuardianPassword.MIN_LENGTH}–${GuardianPassword.MAX_LENGTH} characters, entered twice."
            textSize = 16f
            setTextColor(palette.text)
            setPadding(0, 24, 0, 8)
        })
        fun field(hint: String) = EditText(this).apply {
            this.hint = hint
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(GuardianPassword.MAX_LENGTH))
            setTextColor(palette.text)
            setHintTextColor(palette.muted)
        }
        val password = field("Guardian password")
        val repeat = field("Enter the password again")
        var shown = false
        val toggle = ImageButton(this).apply {
            setImageResource(R.drawable.ic_password_show)
            contentDescription = "Show password"
            setColorFilter(palette.accent)
            background = null
        }
        fun show(visible: Boolean) {
            shown = visible
            val type = InputType.TYPE_CLASS_TEXT or if (visible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else InputType.TYPE_TEXT_VARIATION_PASSWORD
            listOf(password, repeat).forEach { it.inputType = type; it.setSelection(it.length()) }
            toggle.setImageResource(if (visible) R.drawable.ic_password_hide else R.drawable.ic_password_show)
            toggle.contentDescription = if (visible) "Hide password" else "Show password"
        }
        toggle.setOnClickListener { show(!shown) }
        page.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(password, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(toggle)
        })
        page.addView(repeat)
        button("Suggest a password") {
            // Shown, so the owner can write it down before saving.
            val suggestion = GuardianPassword.generate()
            password.setText(suggestion, 0, suggestion.size)
            repeat.setText(suggestion, 0, suggestion.size)
            suggestion.fill('\u0000')
            show(true)
        }
        val register = button("Save Guardian password") {}
        register.setOnClickListener {
            val first = CharArray(password.length()) { password.text[it] }
            val second = CharArray(repeat.length()) { repeat.text[it] }
            val matches = first.contentEquals(second)
            second.fill('\u0000')
            when {
                !GuardianPassword.validLength(first.size) -> { first.fill('\u0000'); status.text = "Use ${GuardianPassword.MIN_LENGTH}–${GuardianPassword.MAX_LENGTH} characters." }
                !matches -> { first.fill('\u0000'); status.text = "The two passwords differ. Enter the same password twice." }
                else -> {
                    password.text.clear(); repeat.text.clear()
                    register.isEnabled = false
                    status.text = "Saving the password\u2026"
                    // The key derivation takes a moment, so it runs off the main thread.
                    val app = application as GuardianApplication
                    app.io.execute {
                        val saved = runCatching { store.register(first) }.isSuccess
                        first.fill('\u0000')
                        runOnUiThread {
                            if (isDestroyed) return@runOnUiThread
                            if (saved) done() else {
                                register.isEnabled = true
                                status.text = "Could not save the password. No change made."
                            }
                        }
                    }
                }
            }
        }
        button("Use without password") { save(status) { store.useWithoutPassword() } }
        page.addView(status)
    }

    private fun save(status: TextView, change: () -> Unit) {
        if (runCatching(change).isSuccess) done() else status.text = "Could not save the owner lock. No change made."
    }

    private fun done() {
        Toast.makeText(this, "Owner lock saved.", Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
    }
}
