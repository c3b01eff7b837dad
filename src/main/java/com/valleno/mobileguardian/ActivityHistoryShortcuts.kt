/*
 * Gives three ways to open the activity history screen: repeated shakes detected by the
 * accelerometer, a double press of volume-down, or a pinned launcher shortcut that starts
 * MainActivity with the OPEN_HISTORY action. resume arms one mode by name, and it calls pause
 * first, so the sensor listener and counters are always reset before a new mode starts. The host
 * activity must pass its key events to key for the volume mode to work. The opened flag allows at
 * most one history launch until the next pause.
 */
package com.valleno.mobileguardian

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.KeyEvent

class ActivityHistoryShortcuts(private val activity: Activity) : SensorEventListener {
    private val sensors = activity.getSystemService(SensorManager::class.java)
    /**
     * Mode name from choices; only "shake" and "key" are acted on here, while "screen", "none" and
     * null arm nothing.
     */
    private var choice: String? = null
    private var opened = false
    private var peaks = 0
    private var lastPeak = 0L
    private var lastKey = 0L

    fun resume(value: String?) {
        pause()
        this.choice = value
        if (value == "shake") sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun pause() {
        sensors.unregisterListener(this); choice = null; peaks = 0; lastPeak = 0; lastKey = 0; opened = false
    }

    /**
     * The opened latch stops repeated shakes or presses from stacking history activities, and the
     * lifecycle checks avoid starting one from a dying activity.
     */
    private fun open() { if (!opened && !activity.isFinishing && !activity.isDestroyed) { opened = true; activity.startActivity(Intent(activity, ActivityHistoryActivity::class.java)) } }

    // Two volume-down presses within 450 ms open the history.
    fun key(event: KeyEvent): Boolean {
        // Only the first down event of a fresh volume-down press counts, because held-key repeats
        // would otherwise look like a double press.
        if (choice != "key" || event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN || event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
        val now = event.eventTime
        // Presses at 1000 and 1300 ms are 300 apart, so the history opens; lastKey is reset so a
        // third press starts a new pair, and a gap of 0 is not counted.
        if (lastKey != 0L && now - lastKey in 1..450) { lastKey = 0; open(); return false }
        // Returning false in every case lets the system still change the volume.
        lastKey = now; return false
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (choice != "shake" || opened) return
        // Squared acceleration in units of g; 6.25 corresponds to 2.5 g.
        val gForceSquared = (event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]) / (SensorManager.STANDARD_GRAVITY * SensorManager.STANDARD_GRAVITY)
        val peak = !(gForceSquared < 6.25f)
        // Sensor timestamps are in nanoseconds, so this converts to milliseconds.
        val now = event.timestamp / 1_000_000
        // Peaks closer than 200 ms are ignored as one jolt, and each counted peak within 1.5 s of
        // the last continues the chain. Peaks at 0, 300 and 700 ms count 1, 2, 3 and open the
        // history, while a gap over 1.5 s restarts the count at 1.
        if (peak && now - lastPeak >= 200) { peaks = if (now - lastPeak <= 1_500) peaks + 1 else 1; lastPeak = now; if (peaks >= 3) open() }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        const val OPEN_HISTORY = "com.valleno.mobileguardian.OPEN_ACTIVITY_HISTORY"
        val choices = listOf("shake", "key", "screen", "none")
        fun supportsShake(context: Context) = context.getSystemService(SensorManager::class.java)
            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null

        /**
         * Returns a message for the user, never throws for an unsupported launcher, and a true
         * result only means the pin request was accepted for the launcher to handle.
         */
        fun pin(activity: Activity): String {
            val manager = activity.getSystemService(ShortcutManager::class.java)
            if (!manager.isRequestPinShortcutSupported) {
                return "This launcher cannot add a home shortcut. Use Review app path / activity history inside Guardian."
            }
            val shortcut = ShortcutInfo.Builder(activity, "activity-history")
                .setShortLabel("Activity history")
                .setIcon(Icon.createWithResource(activity, R.drawable.ic_action_history))
                .setIntent(Intent(activity, MainActivity::class.java).setAction(OPEN_HISTORY))
                .build()
            return if (manager.requestPinShortcut(shortcut, null)) {
                "Shortcut requested. Confirm with your launcher if prompted; this does not confirm it was added."
            } else "The launcher declined the request. Use the history button inside Guardian."
        }
    }
}
