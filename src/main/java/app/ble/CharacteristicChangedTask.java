/*
 * Delivers a notified characteristic value on the bridge's handler thread. If the gatt is still
 * the bridge's current one, the UUID and the value copied by GattCallbackRelay go to
 * BleGattBridge.onCharacteristicData. Unlike a read, a notification passes nothing on to finish a
 * queued operation. Mode 0 comes from the callback that carries the value and the other mode from
 * the older one; both branches act the same.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public final class CharacteristicChangedTask implements Runnable {
    public final int mode;
    public final BluetoothGatt gatt;
    public final BleGattBridge bridge;
    public final BluetoothGattCharacteristic characteristic;
    public final byte[] value;

    public CharacteristicChangedTask(BluetoothGatt bluetoothGatt, BleGattBridge bleGattBridge, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, int mode) {
        this.mode = mode;
        gatt = bluetoothGatt;
        bridge = bleGattBridge;
        characteristic = bluetoothGattCharacteristic;
        this.value = value;
    }
    
    @Override public final void run() {
        switch (mode) {
            case 0:
                BleGattBridge bleGattBridge = bridge;
                // Notifications from a replaced or closed gatt are dropped.
                if (Intrinsics.areEqual(gatt, bleGattBridge.gatt)) {
                    UUID uuid = characteristic.getUuid();
                    Intrinsics.checkNotNullExpressionValue(uuid, "getUuid(...)");
                    bleGattBridge.onCharacteristicData(uuid, value);
                }
                return;
            default:
                BleGattBridge legacyBridge = bridge;
                if (Intrinsics.areEqual(gatt, legacyBridge.gatt)) {
                    UUID legacyUuid = characteristic.getUuid();
                    Intrinsics.checkNotNullExpressionValue(legacyUuid, "getUuid(...)");
                    legacyBridge.onCharacteristicData(legacyUuid, value);
                }
                return;
        }
    }
}
