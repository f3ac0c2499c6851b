/*
 * Builds readable strings describing the device from Build fields and the default Bluetooth
 * adapter.
 */
package app.api

import android.bluetooth.BluetoothAdapter
import android.os.Build

object DeviceInfo {
private fun capitalizeFirst(name: String) : String {
return if (name.isEmpty())
""
else if (name[0] .isUpperCase())
name
else
Character.toUpperCase(name[0]).toString() + name.substring(1)
}

@JvmStatic
fun deviceName() : String {
val manufacturer = Build.MANUFACTURER
val model = Build.MODEL
// The manufacturer is not repeated when the model already starts with it; this check is
// case-sensitive.
var result = if (model.startsWith(manufacturer))
capitalizeFirst(model)
else
capitalizeFirst(manufacturer) + " " + model
val device: String? = Build.DEVICE
// The device code is appended in parentheses, with no space, only while the combined length stays
// under 47.
if (device != null && result.length + device.length < 47) {
result = result + "(" + device + ")"
}
return result
}

fun osVersion() : String {
return Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")"
}

fun bluetoothName() : String {
val unknown = "Unknown"
return try {
// Yields "Unknown" when there is no adapter, its name is null, or any exception is thrown.
return BluetoothAdapter.getDefaultAdapter()?.name ?: unknown
} catch (e: Exception) {
e.printStackTrace()
unknown
}
}
}
