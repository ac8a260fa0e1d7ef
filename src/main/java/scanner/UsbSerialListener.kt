/*
 * Receives what the USB reader reads: data becomes a data event shaped like the write event, and a
 * read failure closes the port on the main thread and reports it as disconnected.
 */
package scanner

import android.util.Base64
import com.taltevik.taltevik_mobile.MainActivity
import java.nio.charset.StandardCharsets
import usb.UsbIoManager

/** kind is the tag that its creator passes. */
class UsbSerialListener(kind: Int, private val activity: MainActivity) : UsbIoManager.Listener {
    override fun onNewData(data: ByteArray) {
        activity.sendUsbEvent(dataEvent("deviceId", activity.connectedUsbDeviceId, data))
    }

    override fun onRunError(e: Exception) {
        activity.mainHandler.post {
            val deviceId = activity.connectedUsbDeviceId ?: return@post
            activity.closeUsb()
            activity.sendUsbEvent(
                mapOf(
                    "type" to "disconnected",
                    "deviceId" to deviceId,
                    "message" to e.message,
                    "timestamp" to System.currentTimeMillis()
                )
            )
        }
    }

    companion object {
        /** A data event for bytes read from the device that key/id name, as text, hex and base64. */
        @JvmStatic
        fun dataEvent(key: String, id: Any?, data: ByteArray): Map<String, Any?> = mapOf(
            "type" to "data",
            key to id,
            "text" to String(data, StandardCharsets.UTF_8),
            "hex" to data.joinToString(" ") { String.format("%02X", it) },
            "base64" to Base64.encodeToString(data, Base64.NO_WRAP),
            "size" to data.size,
            "timestamp" to System.currentTimeMillis()
        )
    }
}
