/*
 * Shows whether activity recording is off, running or needs attention, refreshing once a second
 * while the view is attached and visible. A self-rescheduling runnable on the main looper hands
 * each read of settings and service flags to the application's io executor. It then posts the
 * result back to update the label, chronometer and detail text on the main thread. The reading
 * flag keeps at most one background read in flight, and session holds the last start time so the
 * chronometer base resets only when it changes. Attach, visibility and detach callbacks start and
 * stop the loop.
 */
package com.valleno.mobileguardian.ui.theme

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.TextView
import com.valleno.mobileguardian.GuardianApplication
import com.valleno.mobileguardian.monitoring.ActivityHistory

class ActivityRecordingStatusView(context: Context, palette: GuardianPalette) : LinearLayout(context) {
    private val app get() = context.applicationContext as GuardianApplication
    private val handler = Handler(Looper.getMainLooper())
    private val label = TextView(context).apply { textSize = 22f; setTextColor(palette.text); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
    private val timer = Chronometer(context).apply { textSize = 28f; setTextColor(palette.accent); format = "Session elapsed: %s"; visibility = View.GONE }
    private val detail = TextView(context).apply { textSize = 15f; setTextColor(palette.muted) }
    private var session = 0L
    private var reading = false
    /**
     * Each tick reposts itself after one second even while a read is still pending; reading makes
     * those ticks skip starting a second read.
     */
    private val update = object : Runnable {
        override fun run() {
            // Returning here without reposting ends the loop; onAttachedToWindow or
            // onWindowVisibilityChanged starts it again.
            if (!isAttachedToWindow || windowVisibility != VISIBLE) return
            if (!reading) {
                reading = true
                app.io.execute {
                    val result = runCatching {
                        val repository = app.database
                        // A start of 0 stands for recording off, which is also used when history
                        // recording is disabled in settings.
                        val start = if (repository.settings().recordHistory) ActivityHistory(context, repository).started() else 0L
                        start to (app.activityHistoryServiceRunning && app.activityHistoryCaptureHealthy)
                    }
                    handler.post {
                        // Cleared before the visibility check, so a read that finishes while
                        // hidden does not block the next one.
                        reading = false
                        if (!isAttachedToWindow || windowVisibility != VISIBLE) return@post
                        val state = result.getOrNull()
                        if (state != null) {
                            val (start, active) = state
                            if (start != session) {
                                session = start
                                // start is a wall-clock time, while Chronometer counts from an
                                // elapsedRealtime base, so the base is moved back by the elapsed
                                // wall time. A start 90000 ms ago gives base = now − 90000 and a
                                // display of 01:30; a start in the future is clamped to 0 and
                                // shows 00:00.
                                timer.base = if (start == 0L) SystemClock.elapsedRealtime() else SystemClock.elapsedRealtime() - (System.currentTimeMillis() - start).coerceAtLeast(0L)
                            }
                            val text = when {
                                start == 0L -> "Recording is off"
                                active -> "● Recording is running"
                                else -> "Recording is starting or needs attention"
                            }
                            // Compared first so the polite live region announces only real status
                            // changes, not every tick.
                            if (label.text.toString() != text) label.text = text
                            timer.visibility = if (start == 0L || !active) View.GONE else View.VISIBLE
                            if (start != 0L && active) timer.start() else timer.stop()
                            detail.text = when {
                                start == 0L -> "Tap Start to record. Owner verification is needed to stop when password or Android protection is enabled."
                                !active -> app.activityHistoryNote
                                else -> "You can leave this screen. The notification also shows the session timer. Interruptions can leave gaps in history."
                            }
                        }
                        if (result.exceptionOrNull() != null) {
                            // Set once, so the polite live region does not announce the failure every tick.
                            if (label.text.toString() != "Recording status unavailable") label.text = "Recording status unavailable"
                            timer.stop()
                            timer.visibility = View.GONE
                            detail.text = "Open recording controls and retry."
                        }
                    }
                }
            }
            handler.postDelayed(this, 1_000)
        }
    }
    init {
        orientation = VERTICAL
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(palette.surface)
        addView(label)
        addView(timer)
        addView(detail)
        label.text = "Checking recording status…"
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        handler.removeCallbacks(update)
        handler.post(update)
    }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (!isAttachedToWindow) return
        handler.removeCallbacks(update)
        if (visibility == View.VISIBLE) handler.post(update) else timer.stop()
    }
    override fun onDetachedFromWindow() {
        handler.removeCallbacks(update)
        timer.stop()
        super.onDetachedFromWindow()
    }
}
