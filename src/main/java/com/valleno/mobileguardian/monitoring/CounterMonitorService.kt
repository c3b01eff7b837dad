package com.valleno.mobileguardian.monitoring

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.TrafficStats
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.valleno.mobileguardian.GuardianApplication
import com.valleno.mobileguardian.MainActivity
import com.valleno.mobileguardian.R
import com.valleno.mobileguardian.network.CounterAccumulator
import com.valleno.mobileguardian.ui.navigation.Destination

/**
 * Limited monitoring: samples Android's device-wide byte counters, nothing per connection.
 * Started with action "start", stopped with stopService.
 */
class CounterMonitorService : Service() {
    private val guardian get() = application as GuardianApplication
    private val handler = Handler(Looper.getMainLooper())
    private val accumulator = CounterAccumulator()
    private var claimed = false
    private var started = 0L
    private var startedElapsed = 0L

    private val tick = object : Runnable {
        override fun run() {
            // Set by the app before stopService, so no sample is published after a stop request.
            if (guardian.monitorStopRequested) {
                stopSelf()
                return
            }
            sample()
            handler.postDelayed(this, SAMPLE_INTERVAL)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android expects the notification soon after startForegroundService, even for a start
        // that is then refused.
        startForeground(NOTIFICATION_ID, monitoringNotification(NOTIFICATION_ID, "Aggregate counters are running", "Only device-wide byte totals are measured. Stop from Start."))
        // A repeated start keeps the running session; a second claim would fail anyway.
        if (claimed) return START_NOT_STICKY
        if (intent?.action != "start") {
            stopSelf()
            return START_NOT_STICKY
        }
        // VPN capture holds the same claim, so the two never run together.
        if (!guardian.claimMonitor(OWNER)) {
            guardian.counterSnapshot = guardian.counterSnapshot.copy(
                note = "Not started: another monitoring session is running. Stop VPN capture first."
            )
            stopSelf()
            return START_NOT_STICKY
        }
        claimed = true
        guardian.monitorStopRequested = false
        // A new session may save its summary again after an earlier clear.
        guardian.suppressMonitorHistory = false
        started = System.currentTimeMillis()
        startedElapsed = SystemClock.elapsedRealtime()
        // The first sample is the baseline; totals grow from the next one.
        tick.run()
        return START_NOT_STICKY
    }

    private fun sample() {
        val valid = accumulator.sample(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes())
        synchronized(guardian.monitorStateLock) {
            guardian.counterSnapshot = CounterSnapshot(
                true, started, SystemClock.elapsedRealtime() - startedElapsed,
                accumulator.received, accumulator.sent, accumulator.resets,
                if (valid) "Sampling Android's aggregate byte counters every ${SAMPLE_INTERVAL / 1000} seconds."
                else "Android did not report aggregate counters in the last sample; that interval is not counted."
            )
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        if (claimed) {
            val summary = "Aggregate counter session of ${(SystemClock.elapsedRealtime() - startedElapsed) / 1000}s: " +
                "received ${accumulator.received} bytes, sent ${accumulator.sent} bytes, " +
                "${accumulator.resets} counter resets. Aggregate totals only, not connection monitoring."
            // The last sampled values stay; a clear that reset the snapshot is not undone here.
            synchronized(guardian.monitorStateLock) {
                guardian.counterSnapshot = guardian.counterSnapshot.copy(
                    running = false, note = "Stopped. Totals cover the sampled session only."
                )
            }
            // event() itself skips the write when history is off.
            if (!guardian.suppressMonitorHistory) {
                guardian.io.execute {
                    runCatching { guardian.database.reviews.event("counter_session", summary) }
                }
            }
            guardian.releaseMonitor(OWNER)
            claimed = false
        }
        super.onDestroy()
    }

    private companion object {
        const val OWNER = "counters"
        const val NOTIFICATION_ID = 4102
        const val SAMPLE_INTERVAL = 2_000L
    }
}

/** The ongoing notification of a monitoring session; it opens the Start page, where it stops. */
internal fun Service.monitoringNotification(id: Int, title: String, text: String): Notification {
    getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel("monitoring", "Monitoring sessions", NotificationManager.IMPORTANCE_LOW)
    )
    val open = PendingIntent.getActivity(
        this, id,
        Intent(this, MainActivity::class.java).putExtra("destination", Destination.START.name),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    return Notification.Builder(this, "monitoring")
        .setSmallIcon(R.drawable.ic_guardian_tile)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(open)
        .setOngoing(true)
        .build()
}
