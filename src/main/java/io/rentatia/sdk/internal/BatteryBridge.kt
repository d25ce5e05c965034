package io.rentatia.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.ranges.coerceIn
import uniffi.cr_android.CrChargingState
import uniffi.cr_android.CrShare

/**
 * Reports the device's charge level, charging state and temperature to the core.
 *
 * Android delivers battery state as a sticky broadcast, so a receiver stays registered until
 * [close] and forwards every reading.
 */
internal class BatteryBridge(context: Context, private val cr: CrShare) {
    private val appContext = context.applicationContext
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            report(intent)
        }
    }

    /**
     * A failed registration is swallowed and leaves registered false, so close() then does
     * nothing.
     */
    init {
        runCatching {
            val sticky = appContext.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            )
            registered = true
            // The intent that registerReceiver returns is the last sticky battery broadcast.
            // Reporting it gives the core a value right away instead of waiting for the next
            // change.
            sticky?.let { report(it) }
        }
    }

    /** Unregister the broadcast receiver. Safe to call more than once. */
    fun close() {
        if (registered) {
            runCatching { appContext.unregisterReceiver(receiver) }
            registered = false
        }
    }

    private fun report(intent: Intent) {
        // With no battery, level, charging state and temperature are all reported as unknown.
        if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) {
            cr.reportBattery(null, CrChargingState.UNKNOWN, null)
            return
        }
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A missing extra (-1) or a zero scale would make the division wrong, so the level is null
        // instead. Example: level 45, scale 50 gives 90.
        val levelPct = if (level >= 0 && scale > 0) {
            ((level * 100) / scale).coerceIn(0, 100).toUByte()
        } else {
            null
        }
        val chargingState = when (
            intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        ) {
            // A full battery is still on the charger, so it counts as charging.
            BatteryManager.BATTERY_STATUS_CHARGING,
            BatteryManager.BATTERY_STATUS_FULL,
            -> CrChargingState.CHARGING
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING,
            -> CrChargingState.DISCHARGING
            else -> CrChargingState.UNKNOWN
        }
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius; sentinel MIN_VALUE means absent.
        val raw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        // Example: 253 gives 25. The division truncates toward zero, and values below 0 or above
        // 255 are clamped to fit a UByte.
        val celsius = if (raw == Int.MIN_VALUE) null else (raw / 10).coerceIn(0, 255).toUByte()
        cr.reportBattery(levelPct, chargingState, celsius)
    }
}
