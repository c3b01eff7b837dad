/*
 * Holds process-wide state: a single-thread executor, a lazily opened database, volatile
 * monitoring snapshots and the owner lock state. In onCreate it restores the last capture stop
 * note. It also counts started and stopped activities, relocking and bumping the access generation
 * when the app is left or the screen turns off. claimMonitor and releaseMonitor share the instance
 * lock, so only one named owner holds the monitor at a time.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.valleno.mobileguardian.data.database.GuardianDatabase
import com.valleno.mobileguardian.monitoring.CounterSnapshot
import com.valleno.mobileguardian.monitoring.LiveConnection
import com.valleno.mobileguardian.monitoring.VpnSnapshot
import com.valleno.mobileguardian.network.Finding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class GuardianApplication : Application() {
    /**
     * Runs submitted tasks one at a time, in submission order, on a single background thread.
     */
    val io: ExecutorService = Executors.newSingleThreadExecutor()
    val monitorStateLock = Any()
    val historyEpoch = AtomicLong()
    private var monitorOwner: String? = null
    @Volatile var counterSnapshot = CounterSnapshot()
    /**
     * Starts true, so the monitor counts as stopped until something clears the flag.
     */
    @Volatile var monitorStopRequested = true
    @Volatile var suppressMonitorHistory = false
    @Volatile var vpnSnapshot = VpnSnapshot()
    @Volatile var liveConnections: List<LiveConnection> = emptyList()
    @Volatile var liveDns: List<String> = emptyList()
    @Volatile var ephemeralFindings: List<Finding> = emptyList()
    @Volatile var ephemeralObservations: List<String> = emptyList()
    @Volatile var activityHistoryServiceRunning = false
    @Volatile var activityHistoryCaptureHealthy = false
    @Volatile var activityHistoryNote = "Background recorder has not started in this process."

    /**
     * Opened on first access rather than during onCreate.
     */
    val database by lazy { GuardianDatabase(this) }

    override fun onCreate() {
        super.onCreate()
        // A stop reason saved by an earlier run is shown in the VPN note; copy keeps the
        // snapshot's other fields unchanged.
        val lastStop = getSharedPreferences("capture_status", MODE_PRIVATE)
            .getString("last_stop", null)
        if (lastStop != null) {
            vpnSnapshot = vpnSnapshot.copy(note = "Previous capture: $lastStop")
        }
        val visibilityTracker = OwnerVisibilityTracker()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                visibilityTracker.started(activity)
                // Mirrors the tracker's count after every start so other code can read it from the
                // application.
                ownerVisibleActivities = visibilityTracker.count
            }

            override fun onActivityStopped(activity: Activity) {
                // The tracker is told whether this stop comes from a configuration change or
                // owner-driven recreation. It is also told whether authentication or a home
                // transition is in progress, and these decide whether the owner group was left.
                val changingConfiguration = activity.isChangingConfigurations ||
                    activity is OwnerProtectedActivity && activity.ownerRecreationActive
                val leftOwnerGroup = visibilityTracker.stopped(
                    activity,
                    changingConfiguration,
                    ownerAuthenticationActive,
                    ownerHomeTransitionActive
                )
                ownerVisibleActivities = visibilityTracker.count
                // Leaving the app locks it again and invalidates earlier unlocks.
                if (leftOwnerGroup) {
                    ownerUnlocked = false
                    ownerAccessGeneration += 1
                }
            }

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) = Unit

            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })

        // Turning the screen off locks the app.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ownerUnlocked = false
                // Also closes any home-transition window, so a later stop is not excused as one.
                ownerHomeTransitionUntil = 0L
                ownerAccessGeneration += 1
            }
        }
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // From API 33 the receiver is registered as not exported, so other apps cannot send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Grants the monitor only when nobody holds it. For example, claimMonitor("a") returns true,
     * then claimMonitor("b") returns false until releaseMonitor("a") runs.
     */
    fun claimMonitor(owner: String): Boolean = synchronized(this) {
        if (monitorOwner == null) {
            monitorOwner = owner
            true
        } else {
            false
        }
    }

    /**
     * Locks the same instance as claimMonitor; a release by a non-holder is ignored.
     */
    @Synchronized
    fun releaseMonitor(owner: String) {
        if (monitorOwner == owner) monitorOwner = null
    }

    /**
     * True until elapsedRealtime passes the stored deadline; the default of 0 means no window is
     * open.
     */
    val ownerHomeTransitionActive: Boolean
        get() = SystemClock.elapsedRealtime() < ownerHomeTransitionUntil

    /**
     * Any non-null owner object marks authentication as running.
     */
    val ownerAuthenticationActive: Boolean
        get() = ownerAuthenticationOwner != null

    var ownerUnlocked = false
    var ownerVisibleActivities = 0
    var ownerAuthenticationOwner: Any? = null
    var ownerAccessGeneration = 0L
    var ownerHomeTransitionUntil = 0L
    @Volatile var ruleRevision = 0L
}
