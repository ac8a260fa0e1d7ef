/*
 * Reads the connected Bluetooth SPP socket until it fails or is interrupted; each chunk becomes a
 * data event carrying this link's address. When the socket that fails is still the current one
 * (the remote end closed it or the link dropped), the activity disconnects on the main thread and
 * reports it.
 */
package bluetooth

import android.bluetooth.BluetoothSocket
import com.taltevik.taltevik_mobile.MainActivity
import java.io.IOException
import scanner.UsbSerialListener

class ConnectThread(
    private val activity: MainActivity,
    private val socket: BluetoothSocket
) : Thread("bt-spp-read") {
    // The link's address is published before its reader is made.
    private val address = activity.connectedBluetoothAddress

    init {
        isDaemon = true
    }

    override fun run() {
        val buffer = ByteArray(1024)
        try {
            val input = socket.inputStream
            while (!isInterrupted) {
                val length = input.read(buffer)
                if (length < 0) throw IOException("蓝牙连接已断开")
                if (length > 0) {
                    activity.sendBluetoothEvent(
                        UsbSerialListener.dataEvent("address", address, buffer.copyOf(length))
                    )
                }
            }
        } catch (e: IOException) {
            activity.mainHandler.post {
                if (activity.bluetoothSocket === socket) activity.disconnectBluetooth(true)
            }
        }
    }
}
