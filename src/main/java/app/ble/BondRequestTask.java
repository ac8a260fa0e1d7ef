/*
 * Queue step that starts a characteristic read on the bridge's gatt as the secure pairing
 * handshake; succeed does nothing. A failure only matters while a connect is pending, in which
 * case a DelayedFailReporter carrying the message is posted; otherwise the failure is dropped.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import support.DelayedFailReporter;

/** Reads a characteristic as the secure pairing handshake step of the GATT operation queue. */
public final class BondRequestTask extends GattOperation {
    public final BleGattBridge manager;
    public final BluetoothGattCharacteristic characteristic;

    public BondRequestTask(BleGattBridge manager, BluetoothGattCharacteristic characteristic) {
        super("安全配对握手");
        this.manager = manager;
        this.characteristic = characteristic;
    }

    @Override
    public final void fail(String code, String message) {
        BleGattBridge bridge = this.manager;
        if (bridge.connectResult != null) {
            bridge.handler.post(new DelayedFailReporter(bridge, this.name, message, 25));
        }
    }

    @Override
    public final void succeed() {
    }

    @Override
    public final boolean start() {
        BluetoothGatt g = this.manager.gatt;
        // With no gatt, start returns false, so a lost connection counts as a refused start.
        if (g != null) return g.readCharacteristic(this.characteristic);
        return false;
    }
}
