/*
 * Reports the Bluetooth broadcasts that onCreate registers it for as Bluetooth events: ACL links
 * coming and going, bond changes and adapter state. When the connected device's link drops, or the
 * adapter turns off, the SPP connection is closed and reported as disconnected.
 */
package bridge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.taltevik.taltevik_mobile.MainActivity

class BluetoothStateReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Taken once before the branches, so every event from this broadcast carries the receive
        // time.
        val now = System.currentTimeMillis()
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                // A broadcast whose device extra cannot be read is dropped: no event and no
                // disconnect.
                val device = activity.getBluetoothDeviceExtra(intent) ?: return
                val connected = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
                activity.sendBluetoothEvent(
                    mapOf(
                        "type" to if (connected) "acl_connected" else "acl_disconnected",
                        "device" to activity.bluetoothDeviceInfo(device),
                        "timestamp" to now
                    )
                )
                // The acl_disconnected event goes out before the close, and only a drop of the
                // connected device's address closes the link; other devices' drops are just
                // reported.
                if (!connected && device.address == activity.connectedBluetoothAddress) {
                    activity.disconnectBluetooth(true)
                }
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val device = activity.getBluetoothDeviceExtra(intent) ?: return
                // Bond changes are only reported; even losing the connected device's bond leaves
                // the link open.
                activity.sendBluetoothEvent(
                    mapOf(
                        "type" to "bond_state",
                        "device" to activity.bluetoothDeviceInfo(device),
                        "bondState" to intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR),
                        "previousBondState" to
                            intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR),
                        "timestamp" to now
                    )
                )
            }
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra gives BluetoothAdapter.ERROR, which matches neither off state
                // below, so the event is sent but nothing is closed.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                activity.sendBluetoothEvent(
                    mapOf(
                        "type" to "adapter_state",
                        "state" to state,
                        "previousState" to intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR),
                        "timestamp" to now
                    )
                )
                // Reacts already at TURNING_OFF, before the adapter is fully off.
                if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    activity.disconnectBluetooth(true)
                }
            }
        }
    }
}
