/*
 * Runs an owner-only action after confirmation tied to one activity, chosen by the stored lock
 * mode: at once, after a Guardian password dialog, or after the Android credential or strong
 * biometric prompt. The action waits in pending until that path ends, and runs only if
 * app.ownerAccessGeneration still equals the value captured when the challenge began.
 * challengeSequence silences callbacks from superseded prompts. A companion WeakHashMap keeps the
 * latest instance per activity for cancelFor(). Before Android 11 the activity must pass its
 * result to result() to finish.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import java.util.WeakHashMap

class OwnerConfirmation(private val activity: Activity) {
    private var signal: CancellationSignal? = null
    /**
     * Non-null means a challenge is open; confirm calls then return true and drop the new action.
     */
    private var pending: (() -> Unit)? = null
    private var passwordDialog: AlertDialog? = null
    /**
     * Set only on the intent path, so result() ignores a REQUEST result this instance did not
     * start.
     */
    private var awaitingCredentialResult = false
    /**
     * Captured at challenge start; any later bump of the app value makes success drop the action.
     */
    private var generation = 0L
    /**
     * Bumped per system challenge and by cancel(); a prompt callback holding an older value is
     * ignored.
     */
    internal var challengeSequence = 0L
    /**
     * Re-registered in the confirm methods, so cancelFor() reaches this activity's latest
     * instance.
     */
    init { challenges[activity] = this }

    private val app get() = activity.application as GuardianApplication
    /**
     * Without a live, attached window, callers return false and nothing runs.
     */
    private fun usableHost() = !activity.isFinishing && !activity.isDestroyed &&
		activity.window.decorView.isAttachedToWindow

    /**
     * True means the action ran, a challenge started, or one was already open. An unset or other
     * mode falls through to the system path.
     */
    fun confirm(description: String, action: () -> Unit): Boolean {
        if (!usableHost()) return false
        challenges[activity] = this
        if (pending != null) return true
        if (OwnerLockStore(activity).mode() == "none") { action(); return true }
        if (OwnerLockStore(activity).mode() == "password") return password(description, action)
        return confirmSystem(description, action)
    }

    fun confirmSystem(description: String, action: () -> Unit): Boolean {
        if (!usableHost()) return false
        challenges[activity] = this
        if (pending != null) return true
        val km = activity.getSystemService(KeyguardManager::class.java)
        // Neither prompt can confirm without a secure lock, so nothing changes.
        if (!km.isDeviceSecure) { message("Set an Android screen lock first, or register a Guardian password."); return false }
        generation = app.ownerAccessGeneration
	val currentChallenge = ++challengeSequence
        pending = action
        // Claims the app-wide owner slot that complete() and cancel() release.
        app.ownerAuthenticationOwner = this
        try {
            // Android 11 and later use BiometricPrompt with device credential or strong biometric.
            // Earlier versions launch the confirm-credential screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                signal = CancellationSignal()
                val prompt = BiometricPrompt.Builder(activity)
                    .setTitle("Confirm Guardian owner").setDescription(description)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL or
                        BiometricManager.Authenticators.BIOMETRIC_STRONG).build()
                // Callbacks from a superseded challenge are ignored.
                prompt.authenticate(signal!!, activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (currentChallenge == challengeSequence) complete(true)
                    }; override fun onAuthenticationError(code: Int, error: CharSequence) { if (currentChallenge == challengeSequence) { complete(false); message(error.toString()) } }
                })
            } else {
                @Suppress("DEPRECATION")
                val intent = km.createConfirmDeviceCredentialIntent("Confirm Guardian owner", description)
					?: error("Android owner confirmation unavailable")
                awaitingCredentialResult = true
                @Suppress("DEPRECATION") activity.startActivityForResult(intent, REQUEST)
            }
            return true
        } catch (_: RuntimeException) {
            // With no owner activity visible, failing to start also relocks.
            complete(false); message("Android confirmation unavailable. No change made."); return false
        }
    }

    /**
     * Leaves the owner slot and challengeSequence untouched. passwordDialog alone marks the live
     * challenge.
     */
    private fun password(description: String, action: () -> Unit): Boolean {
        pending = action; generation = app.ownerAccessGeneration
        val input = EditText(activity).apply { hint = "Guardian password"; inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            filters = arrayOf(InputFilter.LengthFilter(GuardianPassword.MAX_LENGTH))
            // Keeps the typed text out of saved state and autofill.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS }
        val dialog = AlertDialog.Builder(activity).setTitle("Confirm Guardian owner").setMessage(description).setView(input)
            .setPositiveButton("Unlock", null).setNegativeButton("Cancel", null).create()
        passwordDialog = dialog
        dialog.setOnDismissListener {
            input.text.clear()
            // Drops pending only while this dialog is still the current one.
            if (passwordDialog == dialog) { pending = null; passwordDialog = null }
        }
	try { dialog.show() } catch (_: WindowManager.BadTokenException) { pending = null; passwordDialog = null; return false }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            if (passwordDialog == dialog) { pending = null; passwordDialog = null }; dialog.dismiss()
        }
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val store = OwnerLockStore(activity)
            // Rounds up: 4200 ms left shows "5 seconds".
            if (store.waitMillis() > 0) { input.error = "Try again in ${(store.waitMillis() + 999) / 1000} seconds."; return@setOnClickListener }
            // The copy can be zeroed after verifying. The field is cleared at once.
            val chars = CharArray(input.length()) { input.text[it] }
            input.text.clear()
            // Stops parallel verifications until the result returns.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            app.io.execute {
                // Derivation runs off the main thread, and any exception counts as a wrong
                // password.
                val result = runCatching { store.verify(chars) }.getOrDefault(false)
                chars.fill('\u0000')
                activity.runOnUiThread {
                    // The result is dropped if the activity or this dialog is no longer current.
                    if (activity.isDestroyed || activity.isFinishing || !dialog.isShowing ||
						passwordDialog != dialog) return@runOnUiThread
                    // A generation bump during verification rejects even a correct password.
                    if (result && generation == app.ownerAccessGeneration) {
                        // Captured before dismiss(), whose listener nulls pending.
                        val callback = pending; pending = null; dialog.dismiss(); callback?.invoke()
                    } else {
                        input.error = "Password not accepted. Check the password or wait before retrying."
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    }
                }
            }
        }
        return true
    }

    /**
     * On failure with no owner activity visible, relocks and bumps the generation, voiding every
     * open challenge. Success needs an unchanged generation and a live activity.
     */
    internal fun complete(success: Boolean) {
        if (app.ownerAuthenticationOwner === this) app.ownerAuthenticationOwner = null
        val callback = pending; pending = null; signal = null
        if (!success && app.ownerVisibleActivities == 0) {
            app.ownerUnlocked = false
            app.ownerAccessGeneration++
        }
        if (success && generation == app.ownerAccessGeneration &&
			!activity.isDestroyed && !activity.isFinishing) callback?.invoke()
    }

    /**
     * A stale result with our code still returns true, so the caller treats it as handled.
     */
    fun result(request: Int, result: Int): Boolean {
        if (request != REQUEST) return false
        if (!awaitingCredentialResult) return true
        awaitingCredentialResult = false
        complete(result == Activity.RESULT_OK)
        return true
    }
    fun cancel() {
        val wasAuthenticating = app.ownerAuthenticationOwner === this
		challengeSequence++
        awaitingCredentialResult = false; signal?.cancel(); pending = null; passwordDialog?.dismiss()
        if (app.ownerAuthenticationOwner === this) app.ownerAuthenticationOwner = null
        // Relocks only if this instance held the system owner slot.
        if (wasAuthenticating && app.ownerVisibleActivities == 0) { app.ownerUnlocked = false; app.ownerAccessGeneration++ }
    }
    internal fun message(text: String) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
    companion object { private const val REQUEST = 918
		private val challenges = WeakHashMap<Activity, OwnerConfirmation>()
		/**
		 * Removes the mapping first, so the next confirm re-registers.
		 */
		fun cancelFor(activity: Activity) { challenges.remove(activity)?.cancel() } }
}
