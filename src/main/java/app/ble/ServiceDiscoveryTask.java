/*
 * Runs on the bridge's handler after a GATT callback. Mode 0 checks the result of service
 * discovery and looks up the service and three characteristics from the UUIDs the bridge holds. On
 * success it stores two of them on the bridge and queues the bonding and notification setup
 * operations. A missing piece ends the connect through failConnect, each with its own error code.
 * Modes 1 and 2 come from write and descriptor-write callbacks and pass their status to
 * BleGattBridge.onOperationFinished.
 */
package app.ble;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/** Mode 0 handles service discovery; the other modes finish the pending GATT operation. */
public final class ServiceDiscoveryTask implements Runnable {
    public final int mode;
    public final BleGattBridge bridge;
    public final BluetoothGatt gatt;
    public final int status;

    /**
     * Mode 1 comes from characteristic writes and mode 2 from descriptor writes; status is the raw
     * GATT status of that callback.
     */
    public ServiceDiscoveryTask(int status, int mode, BluetoothGatt bluetoothGatt, BleGattBridge bleGattBridge) {
        this.mode = mode;
        bridge = bleGattBridge;
        gatt = bluetoothGatt;
        this.status = status;
    }

    /**
     * Used only for onServicesDiscovered, so the mode is fixed at 0, the discovery check.
     */
    public ServiceDiscoveryTask(int status, BluetoothGatt bluetoothGatt, BleGattBridge bleGattBridge) {
        mode = 0;
        gatt = bluetoothGatt;
        bridge = bleGattBridge;
        this.status = status;
    }
    
    @Override public final void run() {
        BleGattBridge bleGattBridge;
        switch (mode) {
            case 0:
                bleGattBridge = bridge;
                // A null or different gatt means this callback belongs to a connection that has
                // been closed or replaced, so it is dropped without touching the bridge.
                if (bleGattBridge.gatt == null || !Intrinsics.areEqual(gatt, bleGattBridge.gatt)) {
                    return;
                }
                int i = status;
                // Any status other than 0 (GATT_SUCCESS) fails the connect, and the raw code goes
                // into the message; for example, status 133 gives a message that ends with 133.
                if (i != BluetoothGatt.GATT_SUCCESS) {
                    bleGattBridge.failConnect(
                        "discover_failed",
                        "服务发现失败（状态码 " + i + "）"
                    );
                    return;
                }
                UUID serviceUuid = bleGattBridge.serviceUuid;
                UUID cmdUuid = bleGattBridge.cmdUuid;
                UUID statusUuid = bleGattBridge.statusUuid;
                UUID recordUuid = bleGattBridge.recordUuid;
                // All four UUIDs must be set before the discovery result is used; a single null
                // ends the connect with bad_args.
                if (serviceUuid == null || cmdUuid == null || statusUuid == null || recordUuid == null) {
                    bleGattBridge.failConnect("bad_args", "缺少 GATT UUID");
                    return;
                }
                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service == null) {
                    bleGattBridge.failConnect(
                        "service_missing",
                        "未找到外挂盒主服务，请确认设备是 AWA 外挂盒"
                    );
                    return;
                }
                BluetoothGattCharacteristic cmdCharacteristic = service.getCharacteristic(cmdUuid);
                BluetoothGattCharacteristic statusCharacteristic = service.getCharacteristic(statusUuid);
                BluetoothGattCharacteristic recordCharacteristic = service.getCharacteristic(recordUuid);
                // All three characteristics must exist, and this check runs before anything is
                // stored, so a partial set never reaches the bridge.
                if (cmdCharacteristic == null || statusCharacteristic == null || recordCharacteristic == null) {
                    bleGattBridge.failConnect(
                        "characteristic_missing",
                        "外挂盒特征值不完整，请升级固件"
                    );
                    return;
                }
                bleGattBridge.cmdCharacteristic = cmdCharacteristic;
                bleGattBridge.statusCharacteristic = statusCharacteristic;
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                    bleGattBridge.enqueueOp(new BondRequestTask(bleGattBridge, statusCharacteristic));
                }
                bleGattBridge.enqueueOp(new NotificationTask("STATUS 通知", bleGattBridge, statusCharacteristic, false));
                bleGattBridge.enqueueOp(new NotificationTask("RECORD 通知", bleGattBridge, recordCharacteristic, true));
                return;
            // Write and descriptor-write completions take the same path: the raw status, gatt and
            // bridge are handed on unchanged.
            case 1:
                bleGattBridge = bridge;
                bleGattBridge.onOperationFinished(status, gatt);
                return;
            default:
                bleGattBridge = bridge;
                bleGattBridge.onOperationFinished(status, gatt);
                return;
        }
    }
}
