/*
 * Queue step that reads the status characteristic. With a caller's result it answers true on
 * success and passes the error on failure. Queued internally with a null result, success is silent
 * and failure becomes an error event through emitError. The value read is never returned from
 * here.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import io.flutter.plugin.common.MethodChannel;

/** Reads the status characteristic as a GATT operation. */
public final class ReadStatusOp extends GattOperation {
    public final BleGattBridge manager;
    public final BluetoothGattCharacteristic characteristic;
    /** Result to answer; null when queued internally, in which case failures go out as error events. */
    public final MethodChannel.Result result;

    public ReadStatusOp(BleGattBridge manager, BluetoothGattCharacteristic characteristic, MethodChannel.Result result) {
        super("读状态");
        this.manager = manager;
        this.characteristic = characteristic;
        this.result = result;
    }

    @Override
    public final void fail(String code, String message) {
        MethodChannel.Result pending = this.result;
        if (pending != null) {
            pending.error(code, message, null);
        } else {
            this.manager.emitError(code, message);
        }
    }

    @Override
    public final void succeed() {
        MethodChannel.Result pending = this.result;
        if (pending != null) {
            pending.success(true);
        }
    }

    @Override
    public final boolean start() {
        BluetoothGatt g = this.manager.gatt;
        // Returns false when there is no gatt and also when the stack refuses the read.
        return g != null && g.readCharacteristic(this.characteristic);
    }
}
