/*
 * A queued GATT operation that writes a byte array to a characteristic and answers a Flutter
 * method call. start issues the write on the bridge's current gatt and reports whether it was
 * started. succeed answers true and fail answers with an error, both through the same Result,
 * which Flutter expects to be answered once.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import io.flutter.plugin.common.MethodChannel;

public final class WriteCommand extends GattOperation {
    public final byte[] data;
    public final MethodChannel.Result result;
    public final BleGattBridge bridge;
    public final BluetoothGattCharacteristic characteristic;

    public WriteCommand(BleGattBridge bleGattBridge, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data, MethodChannel.Result result) {
        super("写指令");
        this.bridge = bleGattBridge;
        this.characteristic = bluetoothGattCharacteristic;
        this.data = data;
        this.result = result;
    }

    /**
     * The error carries no details object, only the code and message.
     */
    @Override public final void fail(String code, String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.result.error(code, message, null);
    }

    /**
     * Returns false when there is no gatt, when the API 33 write returns a non-zero status, or
     * when the legacy writeCharacteristic refuses the request.
     */
    @Override public final boolean start() {
        int write;
        BleGattBridge bleGattBridge = this.bridge;
        BluetoothGatt bluetoothGatt = bleGattBridge.gatt;
        if (bluetoothGatt == null) {
            return false;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = this.characteristic;
        byte[] bytes = this.data;
        if (Build.VERSION.SDK_INT >= 33) {
            // On 33+ the bytes go with the call and 0 means the request was accepted; the
            // characteristic object itself is not changed here.
            write = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (write != BluetoothStatusCodes.SUCCESS) {
                return false;
            }
        } else {
            bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // The legacy API sends whatever value the characteristic holds, so setValue must come
            // before writeCharacteristic.
            bluetoothGattCharacteristic.setValue(bytes);
            return bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        }
        return true;
    }

    @Override public final void succeed() {
        this.result.success(Boolean.TRUE);
    }
}
