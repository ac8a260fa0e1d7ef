/*
 * Reads the open USB serial port on its own thread until stop(), handing each chunk to the
 * listener. A read timeout is not an error; any other read failure ends reading and goes to the
 * listener once. Failures after stop(), as when closeUsb closes the port under the reader, are
 * not reported.
 */
package usb

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.taltevik.taltevik_mobile.MainActivity
import util.BackgroundTasks

class UsbIoManager(private val port: UsbSerialPort, private val listener: Listener) {
    interface Listener {
        fun onNewData(data: ByteArray)

        fun onRunError(e: Exception)
    }

    @Volatile
    private var running = false

    fun start() {
        running = true
        BackgroundTasks.start("usb-serial-read") { readLoop() }
    }

    fun stop() {
        running = false
    }

    private fun readLoop() {
        val buffer = ByteArray(4096)
        while (running) {
            try {
                val length = port.read(buffer, READ_TIMEOUT_MS)
                if (length > 0 && running) {
                    listener.onNewData(buffer.copyOf(length))
                }
            } catch (e: Exception) {
                if (!running) return
                if (MainActivity.isTimeoutError(e)) continue
                running = false
                listener.onRunError(e)
            }
        }
    }

    private companion object {
        const val READ_TIMEOUT_MS = 200
    }
}
