/* Waits for the SDP answer of one device: on its ACTION_UUID it sets the flag and releases the latch. */
package bridge

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class UuidReceiver(
    private val device: BluetoothDevice,
    private val uuidReceived: Ref.BooleanRef,
    private val latch: CountDownLatch
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_UUID) return
        val sender = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        if (sender?.address != device.address) return
        uuidReceived.element = true
        latch.countDown()
    }
}
