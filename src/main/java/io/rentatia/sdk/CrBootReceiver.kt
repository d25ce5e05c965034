package io.rentatia.sdk

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Restarts [RentaTiaService] after boot when start on boot is enabled (this receiver's component
 * state) and the service was sharing when the device went down.
 */
class CrBootReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
    if (isEnabled(context) && wasSharing(context)) RentaTiaService.start(context)
  }

  companion object {
    private const val PREFS = "rentatia_boot"
    private const val KEY_SHARING = "sharing"

    private fun component(ctx: Context) = ComponentName(ctx.applicationContext, CrBootReceiver::class.java)

    /** Enables or disables this receiver's component. */
    @JvmStatic
    fun setEnabled(ctx: Context, on: Boolean) {
      ctx.packageManager.setComponentEnabledSetting(
        component(ctx),
        if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP,
      )
    }

    /** Whether this receiver's component is enabled; the default state is the manifest's. */
    @JvmStatic
    fun isEnabled(ctx: Context): Boolean {
      val pm = ctx.packageManager
      return when (pm.getComponentEnabledSetting(component(ctx))) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
          pm.getReceiverInfo(component(ctx), PackageManager.MATCH_DISABLED_COMPONENTS).enabled
        else -> false
      }
    }

    /** Records whether RentaTiaService is sharing. */
    @JvmStatic
    fun noteSharing(ctx: Context, on: Boolean) {
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHARING, on).apply()
    }

    private fun wasSharing(ctx: Context): Boolean =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SHARING, false)
  }
}
