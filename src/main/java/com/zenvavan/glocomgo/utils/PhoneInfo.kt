/*
 * Reads SIM and line details from the platform TelephonyManager. Both public calls first pass
 * through hasPhoneHardware, and they return an empty string instead of throwing when there is
 * nothing to read.
 */
package com.zenvavan.glocomgo.utils

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.zenvavan.glocomgo.App
import java.util.Locale

object PhoneInfo {

    @JvmStatic
    fun getSimCountryCode(context: Context): String {
        if (!hasPhoneHardware(context)) {
            return ""
        }

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A null ISO code becomes empty; any other code is upper-cased, so "us" is returned and
        // logged as "US".
        val countryCode = (tm.simCountryIso ?: "").uppercase(Locale.getDefault())
        Logger.logInfo(App.TAG, "sim country code: $countryCode")
        return countryCode
    }

    @JvmStatic
    fun getPhoneNumber(context: Context?): String {
        if (context != null) {
            if (!hasPhoneHardware(context)) {
                return ""
            }
            val manager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var phoneNumber: String? = null
            // The permission checked depends on the SDK level. Without that permission line1Number
            // is never read, and the result stays empty.
            if (PermissionUtils.isPermissionGranted(
                    context,
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) Manifest.permission.READ_PHONE_NUMBERS else Manifest.permission.READ_PHONE_STATE
                )
            ) {
                phoneNumber = manager.line1Number
            }
            return phoneNumber ?: ""
        }
        return ""
    }

    private fun hasPhoneHardware(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

        return if (tm == null) {
            // no telephony service to ask, treat the device as having phone hardware
            true
        } else {
            // A device whose phone type is PHONE_TYPE_NONE counts as having no phone hardware, and
            // both public calls then return an empty string.
            tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
        }
    }
}
