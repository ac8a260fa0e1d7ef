/*
 * Drives the last two steps of the alert connect on the main thread. After service discovery it
 * writes the alert level to the Immediate Alert characteristic; after the write callback it either
 * finishes the connect or fails it. AlertGattCallback posts these tasks, so gatt, pendingPayload,
 * pendingConnectResult and the connect timeout on AssetBleLocator are handled from that handler's
 * thread. Every failure goes through failConnect. Success cancels the timeout, clears the pending
 * state, closes GATT and answers true.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import io.flutter.plugin.common.MethodChannel;

/** Handles service discovery and characteristic write results of the alert GATT connection on the main thread. */
public final class GattWriteRunnable implements Runnable {
    public final int kind;   // 0 = onServicesDiscovered（发现服务后写响铃），1 = onCharacteristicWrite（写入结束）
    public final BluetoothGatt gatt;
    public final AssetBleLocator manager;
    public final int status;

    public GattWriteRunnable(BluetoothGatt gatt, AssetBleLocator manager, int status, int kind) {
        this.kind = kind;
        this.gatt = gatt;
        this.manager = manager;
        this.status = status;
    }

    @Override
    public final void run() {
        AssetBleLocator m = this.manager;
        // 仅处理当前连接的回调；旧句柄的晚到回调直接丢弃。
        if (!this.gatt.equals(m.gatt)) return;
        switch (this.kind) {
            case 0: {
                if (this.status != BluetoothGatt.GATT_SUCCESS) {
                    m.failConnect("discover_failed",
                        "寻物标签服务发现失败（" + this.status + "）");
                    return;
                }
                BluetoothGattService service = this.gatt.getService(AssetBleLocator.SERVICE_UUID);
                // A missing service and a missing characteristic both end as service_missing.
                BluetoothGattCharacteristic characteristic = service != null
                    ? service.getCharacteristic(AssetBleLocator.CHARACTERISTIC_UUID)
                    : null;
                if (characteristic == null) {
                    m.failConnect("service_missing",
                        "未找到 Immediate Alert (0x1802 / 0x2A06) 寻物特征值");
                    return;
                }
                byte[] payload = m.pendingPayload;
                if (payload == null) {
                    payload = new byte[]{2};  // 兜底：高响铃级别
                }
                // Write-without-response is chosen whenever the characteristic advertises it, and
                // the acknowledged default write is used otherwise. For example, properties 0x0C
                // include PROPERTY_WRITE_NO_RESPONSE (0x04) and select WRITE_TYPE_NO_RESPONSE,
                // while 0x08 alone selects WRITE_TYPE_DEFAULT.
                int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                boolean written;
                // API 33 added a writeCharacteristic overload that takes the value and returns a
                // status code. Older levels need the write type and value set on the
                // characteristic before the boolean call.
                if (Build.VERSION.SDK_INT >= 33) {
                    written = this.gatt.writeCharacteristic(characteristic, payload, writeType)
                        == BluetoothStatusCodes.SUCCESS;
                } else {
                    characteristic.setWriteType(writeType);
                    characteristic.setValue(payload);
                    written = this.gatt.writeCharacteristic(characteristic);
                }
                // A refused request brings no write callback, so the connect is failed at once.
                if (!written) {
                    m.failConnect("write_failed", "下发寻物响铃指令失败");
                }
                return;
            }
            default: {
                // Success removes the connect timeout first, so it cannot fire on a call that is
                // already answered. The result field is cleared before closeGatt, and the caller
                // is answered only after the connection is closed.
                if (this.status == BluetoothGatt.GATT_SUCCESS) {
                    m.mainHandler.removeCallbacks(m.connectTimeoutTask);
                    MethodChannel.Result result = m.pendingConnectResult;
                    m.pendingConnectResult = null;
                    m.pendingPayload = null;
                    m.closeGatt();
                    if (result != null) {
                        result.success(true);
                    }
                    return;
                }
                // A write callback with any non-success status fails the connect, with the GATT
                // status shown in the message.
                m.failConnect("write_failed",
                    "写入响铃特征值失败（GATT " + this.status + "）");
                return;
            }
        }
    }
}
