package com.valleno.mobileguardian

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valleno.mobileguardian.core.configuration.GuardianSettings
import com.valleno.mobileguardian.monitoring.ActivityHistory
import com.valleno.mobileguardian.monitoring.ActivityHistoryService
import com.valleno.mobileguardian.monitoring.LocalAlerts
import com.valleno.mobileguardian.monitoring.UsageReview
import com.valleno.mobileguardian.ui.theme.ActivityRecordingStatusView
import com.valleno.mobileguardian.ui.theme.GuardianPalette
import com.valleno.mobileguardian.ui.theme.GuardianUi

/**
 * Start and stop controls for activity recording. Starting needs no owner unlock; stopping asks
 * OwnerConfirmation, which passes at once when the owner lock is "none".
 */
class ActivityRecordingActivity : Activity() {
    private val app get() = application as GuardianApplication
    private val owner by lazy { OwnerConfirmation(this) }
    private var palette = GuardianPalette.light
    private var settings = GuardianSettings()
    private var session = 0L
    private var message = ""
    private var startOnOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.GuardianTheme)
        super.onCreate(savedInstanceState)
        // Only a fresh open starts; a recreated screen shows the state it finds.
        startOnOpen = savedInstanceState == null && intent.getBooleanExtra("start_on_open", false)
    }

    // Reloaded on every return, so usage access granted in Settings shows at once.
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        app.io.execute {
            val current = runCatching { app.database.settings() }.getOrDefault(GuardianSettings())
            val started = runCatching { ActivityHistory(this, app.database).started() }.getOrDefault(0L)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                settings = current; session = started
                val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                palette = if (settings.theme == "dark" || (settings.theme == "system" && night)) GuardianPalette.dark else GuardianPalette.light
                render()
                if (startOnOpen) { startOnOpen = false; start() }
            }
        }
    }

    private fun render() {
        val screen = RecordingPage(this, palette)
        fun text(value: String, size: Float = 16f) = screen.text(value, size)
        fun button(label: String, action: () -> Unit) = screen.button(label, action)
        button("Back") { finish() }
        text("Activity recording", 26f)
        screen.column.addView(ActivityRecordingStatusView(this, palette))
        if (message.isNotEmpty()) text(message)
        if (session == 0L) button("Start activity recording") { start() } else button("Stop activity recording") { stop() }
        if (!UsageReview(this).hasAccess()) button("Usage access: needed for activity recording") { openUsageAccess() }
        button("Activity history") { startActivity(Intent(this, ActivityHistoryActivity::class.java)) }
        text("Records the app openings Android reports while a visible notification shows the session timer. Tap labels and website addresses are not collected. Interruptions can leave gaps in history.", 14f)
        screen.show()
    }

    private fun show(text: String) { message = text; render() }

    private fun start() {
        // The notification permission is asked for only now, when a visible session starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
            return
        }
        // The permission can be granted while notifications are off in Settings; no session starts silently.
        if (!LocalAlerts.permitted(this)) {
            show("Enable notifications in Android Settings to keep recording visible."); return
        }
        if (!settings.recordHistory) { show("Local history is off. Turn on \"Keep local history\" in Settings to record app openings."); return }
        app.io.execute {
            val result = runCatching { ActivityHistory(this, app.database).start() }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                message = if (result.isFailure) "Recording could not start because local storage is unavailable." else try {
                    startForegroundService(Intent(this, ActivityHistoryService::class.java)); ""
                } catch (_: RuntimeException) {
                    "Android blocked the recording service. Keep this screen open and try again."
                }
                load()
                if (result.isSuccess && !UsageReview(this).hasAccess()) {
                    GuardianUi.dialog(this, palette).setTitle("Allow usage access")
                        .setMessage("Activity recording needs Android usage access to see which apps are opened. Choose Mobile Guardian in the list and allow access. Until then recording shows that it needs attention.")
                        .setPositiveButton("Open usage access settings") { _, _ -> openUsageAccess() }
                        .setNegativeButton("Not now", null).show()
                }
            }
        }
    }

    private fun openUsageAccess() {
        try {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:$packageName")))
        } catch (_: ActivityNotFoundException) {
            show("Open Android Settings > Usage access and allow Mobile Guardian.")
        }
    }

    private fun stop() {
        owner.confirm("Stop activity recording") {
            stopService(Intent(this, ActivityHistoryService::class.java))
            app.io.execute {
                val result = runCatching { ActivityHistory(this, app.database).stop() }
                runOnUiThread {
                    message = if (result.isSuccess) "Recording stopped." else "Recording stopped, but local storage could not be updated. Try Stop again."
                    if (!isFinishing && !isDestroyed) load()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != NOTIFICATIONS) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) start()
        else show("Notification permission was denied. Recording was not started, because its notification must stay visible. You can change this in Android Settings.")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (owner.result(requestCode, resultCode)) return
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        OwnerConfirmation.cancelFor(this)
        super.onDestroy()
    }

    private companion object { const val NOTIFICATIONS = 806 }
}

/** A padded column under the brand header, with the text and button rows of the recording screens. */
internal class RecordingPage(private val activity: Activity, private val palette: GuardianPalette) {
    val pad = (16 * activity.resources.displayMetrics.density).toInt()
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }

    init { GuardianUi.brandHeader(column, palette) }

    fun text(value: String, size: Float) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(if (size >= 22f) palette.text else palette.muted)
        setPadding(0, pad / 2, 0, pad / 2); column.addView(this)
    }

    fun button(label: String, action: () -> Unit) = Button(activity).apply {
        text = label; GuardianUi.button(this, palette); setOnClickListener { action() }
        column.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = pad / 2 })
    }

    fun show() {
        activity.setContentView(ScrollView(activity).apply { background = GuardianUi.background(palette); addView(column) })
        GuardianUi.systemBars(activity, palette)
    }
}
