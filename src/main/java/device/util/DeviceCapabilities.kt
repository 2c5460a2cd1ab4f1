/*
 * Thin wrappers that check whether a runtime permission is granted to the app and whether the
 * running platform API level is at least a given value.
 */
package device.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

internal object DeviceCapabilities {
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun isSdkAtLeast(sdkVersion: Int): Boolean =
        Build.VERSION.SDK_INT >= sdkVersion
}
