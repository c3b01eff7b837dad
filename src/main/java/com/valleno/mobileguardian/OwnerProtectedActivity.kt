package com.valleno.mobileguardian

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi

/**
 * Base of the owner screens. Until the policies are agreed, an owner lock is chosen and the owner
 * has unlocked, it shows that step instead of the screen; ownerContentReady stays false and the
 * subclass builds nothing. Each step ends in recreate(), so the screen is built only by onCreate.
 */
open class OwnerProtectedActivity : Activity() {
    private val ownerApp get() = application as GuardianApplication
    private var unlockOwner: OwnerConfirmation? = null
    // The step shown instead of the content: "agreement", "access", "locked", or null for none.
    private var ownerStep: String? = null
    private var ownerAccessOpened = false
    var ownerContentReady = false
        private set
    /**
     * Set before an owner-driven recreate(); GuardianApplication then does not count the stop as
     * leaving. The new instance starts with false.
     */
    var ownerRecreationActive = false
        private set
    /**
     * True on a fresh start and after an owner step was shown instead of the screen, where the
     * saved state holds no content of the screen to restore.
     */
    var ownerFreshStart = true
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ownerFreshStart = savedInstanceState?.getBoolean("owner_step_shown") != false
        ownerStep = currentStep()
        when (ownerStep) {
            null -> ownerContentReady = true
            "agreement" -> PolicyAgreement.show(this) { recreateForOwner() }
            "access" -> {
                showStep("Choose an owner lock", "Choose how Guardian's private screens are protected: your Android screen lock, a Guardian password, or no password.",
                    "Choose owner lock") { openOwnerAccess() }
                // Opened once per screen; a recreation keeps it from opening a second one.
                if (savedInstanceState?.getBoolean("owner_access_opened") != true) openOwnerAccess()
            }
            else -> showStep("Guardian is locked", if (OwnerLockStore(this).mode() == "system")
                "Confirm with your Android screen lock to open Guardian." else "Enter your Guardian password to open Guardian.",
                "Unlock Guardian") { unlock() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Relocked while away, or a step finished on another screen: rebuild behind the new step.
        if (!ownerRecreationActive && currentStep() != ownerStep) recreateForOwner()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("owner_access_opened", ownerAccessOpened)
        outState.putBoolean("owner_step_shown", ownerStep != null)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("SDK Activity result handling")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Android's credential screen answers the unlock below API 30.
        unlockOwner?.result(requestCode, resultCode)
    }

    override fun onDestroy() {
        OwnerConfirmation.cancelFor(this)
        super.onDestroy()
    }

    private fun currentStep(): String? {
        val store = OwnerLockStore(this)
        return when {
            !PolicyAgreement.accepted(this) -> "agreement"
            !store.configured() -> "access"
            // Without a password there is nothing to unlock.
            store.mode() == "none" -> { ownerApp.ownerUnlocked = true; null }
            !ownerApp.ownerUnlocked -> "locked"
            else -> null
        }
    }

    private fun openOwnerAccess() {
        ownerAccessOpened = true
        startActivity(Intent(this, OwnerAccessActivity::class.java))
    }

    private fun unlock() {
        val owner = unlockOwner ?: OwnerConfirmation(this).also { unlockOwner = it }
        owner.confirm("Unlock Mobile Guardian") {
            ownerApp.ownerUnlocked = true
            recreateForOwner()
        }
    }

    private fun recreateForOwner() {
        ownerRecreationActive = true
        recreate()
    }

    private fun showStep(title: String, message: String, action: String, onAction: () -> Unit) {
        val palette = GuardianUi.paletteFor(this)
        val page = ownerPage(this, palette, title, message)
        page.addView(Button(this).apply {
            text = action
            GuardianUi.button(this, palette, primary = true)
            setOnClickListener { onAction() }
        })
        // Recovery help opens without the password.
        page.addView(Button(this).apply {
            text = "Open recovery help"
            GuardianUi.button(this, palette)
            setOnClickListener { startActivity(Intent(this@OwnerProtectedActivity, RecoveryActivity::class.java)) }
        })
    }

    internal companion object {
        /** Sets a scrolling column with the brand header, a title and a message as the content. */
        fun ownerPage(activity: Activity, palette: GuardianPalette, title: String, message: String): LinearLayout {
            val pad = (20 * activity.resources.displayMetrics.density).toInt()
            val page = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
            }
            GuardianUi.brandHeader(page, palette)
            page.addView(TextView(activity).apply { text = title; textSize = 24f; setTextColor(palette.text) })
            page.addView(TextView(activity).apply {
                text = message; textSize = 16f; setTextColor(palette.muted); setPadding(0, pad / 2, 0, pad / 2)
            })
            activity.setContentView(ScrollView(activity).apply {
                isFillViewport = true
                fitsSystemWindows = true
                background = GuardianUi.background(palette)
                addView(page)
            })
            GuardianUi.systemBars(activity, palette)
            return page
        }
    }
}
