/*
 * Receives the system GATT callbacks and turns each one into a task posted to the bridge's
 * handler, so every effect on the bridge runs on that handler's thread in the order the callbacks
 * were posted. Byte arrays are copied before posting. Connection-state and MTU callbacks become
 * ConnectionStateTask, discovery and write completions become ServiceDiscoveryTask, reads become
 * CharacteristicReadTask and notifications become CharacteristicChangedTask. The older overloads
 * act only below API 33, so each event is handled once, whichever overload the system calls.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;

import java.util.Arrays;

/** Copies callback data and re-posts every GATT callback onto the bridge's handler. */
public final class GattCallbackRelay extends BluetoothGattCallback {
    /**
     * Supplies the handler that every task is posted to; every task gets this same bridge.
     */
    public final BleGattBridge bridge;

    public GattCallbackRelay(BleGattBridge bleGattBridge) {
        this.bridge = bleGattBridge;
    }
    
    @Override public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        // The task gets its own copy, so later changes to the caller's array cannot alter what is
        // emitted.
        byte[] copyOf = Arrays.copyOf(value, value.length);
        Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
        BleGattBridge bleGattBridge = this.bridge;
        Handler handler = bleGattBridge.handler;
        CharacteristicChangedTask characteristicChangedTask = new CharacteristicChangedTask(bluetoothGatt, bleGattBridge, bluetoothGattCharacteristic, copyOf, 0);
        handler.post(characteristicChangedTask);
    }

    @Override public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] value, int status) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        byte[] copyOf = Arrays.copyOf(value, value.length);
        Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
        BleGattBridge bleGattBridge = this.bridge;
        Handler handler = bleGattBridge.handler;
        CharacteristicReadTask characteristicReadTask = new CharacteristicReadTask(bluetoothGatt, bleGattBridge, status, bluetoothGattCharacteristic, copyOf, 0);
        handler.post(characteristicReadTask);
    }

    @Override public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        ServiceDiscoveryTask serviceDiscoveryTask;
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        BleGattBridge bleGattBridge = this.bridge;
        Handler handler = bleGattBridge.handler;
        // Mode 1 marks a characteristic write; there is no data to copy, only the status.
        serviceDiscoveryTask = new ServiceDiscoveryTask(status, 1, bluetoothGatt, bleGattBridge);
        handler.post(serviceDiscoveryTask);
    }
    
    @Override public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        BleGattBridge bleGattBridge = this.bridge;
        Handler handler = bleGattBridge.handler;
        // Argument order matters: newState becomes code and status becomes value, so swapping them
        // would make a status of 2 look like a connection.
        ConnectionStateTask connectionStateTask = new ConnectionStateTask(bluetoothGatt, bleGattBridge, this, newState, status, 0);
        handler.post(connectionStateTask);
    }
    
    @Override public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
        ServiceDiscoveryTask serviceDiscoveryTask;
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        Intrinsics.checkNotNullParameter(bluetoothGattDescriptor, "descriptor");
        BleGattBridge bleGattBridge = this.bridge;
        Handler handler = bleGattBridge.handler;
        // Descriptor writes use mode 2, so they take the same completion path as characteristic
        // writes.
        serviceDiscoveryTask = new ServiceDiscoveryTask(status, 2, bluetoothGatt, bleGattBridge);
        handler.post(serviceDiscoveryTask);
    }

    @Override public final void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        BleGattBridge bleGattBridge = this.bridge;
        Handler handler = bleGattBridge.handler;
        // This constructor takes code first, so status becomes the code and mtu the value, the
        // reverse of this callback's parameter order.
        ConnectionStateTask connectionStateTask = new ConnectionStateTask(status, mtu, bluetoothGatt, bleGattBridge);
        handler.post(connectionStateTask);
    }

    @Override public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        ServiceDiscoveryTask serviceDiscoveryTask;
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        BleGattBridge bleGattBridge = this.bridge;
        Handler handler = bleGattBridge.handler;
        // The three-argument constructor fixes mode 0, the discovery check.
        serviceDiscoveryTask = new ServiceDiscoveryTask(status, bluetoothGatt, bleGattBridge);
        handler.post(serviceDiscoveryTask);
    }

    @Override public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        // On API 33+ the overload that receives the value is called instead
        if (Build.VERSION.SDK_INT < 33) {
            byte[] value = bluetoothGattCharacteristic.getValue();
            // A null value means no data came with the callback, so no notification is posted.
            if (value != null) {
                byte[] copyOf = Arrays.copyOf(value, value.length);
                Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
                BleGattBridge bleGattBridge = this.bridge;
                Handler handler = bleGattBridge.handler;
                CharacteristicChangedTask characteristicChangedTask = new CharacteristicChangedTask(bluetoothGatt, bleGattBridge, bluetoothGattCharacteristic, copyOf, 1);
                handler.post(characteristicChangedTask);
            }
        }
    }

    @Override public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        byte[] data;
        Intrinsics.checkNotNullParameter(bluetoothGatt, "g");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        // Returns on 33+ because the overload that carries the value handles reads there, so a
        // read is never handled twice.
        if (Build.VERSION.SDK_INT >= 33) {
            return;
        }
        byte[] value = bluetoothGattCharacteristic.getValue();
        // Unlike a notification, a read with no value still posts its task, with an empty array,
        // because its status must reach the bridge to finish the operation.
        if (value != null) {
            data = Arrays.copyOf(value, value.length);
            Intrinsics.checkNotNullExpressionValue(data, "copyOf(...)");
        } else {
            data = new byte[0];
        }
        BleGattBridge bleGattBridge = this.bridge;
        Handler handler = bleGattBridge.handler;
        CharacteristicReadTask characteristicReadTask = new CharacteristicReadTask(bluetoothGatt, bleGattBridge, status, bluetoothGattCharacteristic, data, 1);
        handler.post(characteristicReadTask);
    }
}
