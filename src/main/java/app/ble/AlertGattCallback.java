/*
 * Receives Bluetooth stack callbacks for the alert GATT connection, which arrive on a binder
 * thread, and re-posts each one to the locator's mainHandler, so nothing is processed inline.
 * Service discovery and write results go to GattWriteRunnable with kinds 0 and 1, and connection
 * state changes go to ConnectionStateTask.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

/** Continues standard alert GATT callbacks on the main thread. */
public final class AlertGattCallback extends BluetoothGattCallback {
    public final AssetBleLocator manager;

    public AlertGattCallback(AssetBleLocator manager) {
        this.manager = manager;
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        this.manager.mainHandler.post(new GattWriteRunnable(g, this.manager, status, 1));
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        AssetBleLocator manager = this.manager;
        manager.mainHandler.post(new ConnectionStateTask(g, manager, this, newState, status, 2));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt g, int status) {
        this.manager.mainHandler.post(new GattWriteRunnable(g, this.manager, status, 0));
    }
}
