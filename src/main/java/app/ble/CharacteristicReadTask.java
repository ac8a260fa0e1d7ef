/*
 * Completes a characteristic read on the bridge's handler thread. If the gatt is still current and
 * the status is 0, the characteristic's UUID and the copied value go out through
 * BleGattBridge.onCharacteristicData. The status is then always passed to
 * BleGattBridge.onOperationFinished, the same call that write completions use. Mode 0 comes
 * from the read callback that carries the value and the other mode from the older one; both take
 * the same steps.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public final class CharacteristicReadTask implements Runnable {
    public final int mode;
    public final BluetoothGatt gatt;
    public final BleGattBridge bridge;
    public final int status;
    public final BluetoothGattCharacteristic characteristic;
    public final byte[] value;

    public CharacteristicReadTask(BluetoothGatt bluetoothGatt, BleGattBridge bleGattBridge, int status, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, int mode) {
        this.mode = mode;
        gatt = bluetoothGatt;
        bridge = bleGattBridge;
        this.status = status;
        characteristic = bluetoothGattCharacteristic;
        this.value = value;
    }
    
    @Override public final void run() {
        switch (mode) {
            case 0:
                BluetoothGatt bluetoothGatt = this.gatt;
                BleGattBridge bleGattBridge = bridge;
                // Reads from a gatt that is no longer current are ignored entirely: nothing is
                // emitted and the status is not passed on.
                if (Intrinsics.areEqual(bluetoothGatt, bleGattBridge.gatt)) {
                    int i = this.status;
                    if (i == BluetoothGatt.GATT_SUCCESS) {
                        UUID uuid = characteristic.getUuid();
                        Intrinsics.checkNotNullExpressionValue(uuid, "getUuid(...)");
                        bleGattBridge.onCharacteristicData(uuid, value);
                    }
                    // Passed on even when the read failed, so a failed read still finishes the
                    // pending operation instead of leaving it waiting.
                    bleGattBridge.onOperationFinished(i, bluetoothGatt);
                    return;
                }
                return;
            default:
                BluetoothGatt legacyGatt = this.gatt;
                BleGattBridge legacyBridge = bridge;
                if (Intrinsics.areEqual(legacyGatt, legacyBridge.gatt)) {
                    int legacyStatus = this.status;
                    // On the legacy path the value can be an empty array when the characteristic
                    // held none; it is emitted as is.
                    if (legacyStatus == BluetoothGatt.GATT_SUCCESS) {
                        UUID legacyUuid = characteristic.getUuid();
                        Intrinsics.checkNotNullExpressionValue(legacyUuid, "getUuid(...)");
                        legacyBridge.onCharacteristicData(legacyUuid, value);
                    }
                    legacyBridge.onOperationFinished(legacyStatus, legacyGatt);
                    return;
                }
                return;
        }
    }
}
