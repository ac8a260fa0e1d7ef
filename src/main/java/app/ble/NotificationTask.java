/*
 * Queue step that subscribes to a characteristic by enabling local notification delivery and
 * writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor. When notify is true,
 * success ends the connect: the timeout is removed, the pending result is taken once, a ready
 * event and the answer both carry defaultMtu and generation, and a status read is queued if a
 * status characteristic is known. Failures during a pending connect are reported through a posted
 * DelayedFailReporter.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import io.flutter.plugin.common.MethodChannel;

import maps.ChannelMaps;
import pairs.ChannelPair;
import support.DelayedFailReporter;

/** Enables notifications on a characteristic as a GATT operation; when flagged, its success completes the pending connect. */
public final class NotificationTask extends GattOperation {
    public final BleGattBridge manager;
    public final BluetoothGattCharacteristic characteristic;
    /**
     * notify does not choose whether notifications are enabled, since start always enables them;
     * it marks whether this step's success completes the connect.
     */
    public final boolean notify;

    public NotificationTask(String name, BleGattBridge manager, BluetoothGattCharacteristic characteristic, boolean notify) {
        super(name);
        this.manager = manager;
        this.characteristic = characteristic;
        this.notify = notify;
    }

    @Override
    public final void fail(String code, String message) {
        BleGattBridge bridge = this.manager;
        if (bridge.connectResult != null) {
            bridge.handler.post(new DelayedFailReporter(bridge, this.name, message, 17));
        }
    }

    @Override
    public final void succeed() {
        if (!this.notify) return;
        BleGattBridge bridge = this.manager;
        bridge.handler.removeCallbacks(bridge.connectTimeout);
        MethodChannel.Result pending = bridge.connectResult;
        if (pending == null) return;
        // connectResult is cleared before answering, so a later notify step that also succeeds
        // finds it null and sends no second ready event.
        bridge.connectResult = null;
        bridge.sendEvent(ChannelMaps.mapOf(
            new ChannelPair("type", "ready"),
            new ChannelPair("address", bridge.connectedAddress),
            new ChannelPair("mtu", bridge.defaultMtu),
            new ChannelPair("generation", bridge.generation)));
        pending.success(ChannelMaps.mapOf(
            new ChannelPair("mtu", bridge.defaultMtu),
            new ChannelPair("generation", bridge.generation)));
        if (bridge.statusCharacteristic != null) {
            // The status read is queued with a null result, so its failure surfaces as an error
            // event.
            bridge.enqueueOp(new ReadStatusOp(bridge, bridge.statusCharacteristic, null));
        }
    }

    @Override
    public final boolean start() {
        BluetoothGatt g = this.manager.gatt;
        if (g == null) return false;
        // Each refusal returns false before the next call. A characteristic without the descriptor
        // counts as a refused start.
        if (!g.setCharacteristicNotification(this.characteristic, true)) return false;
        BluetoothGattDescriptor descriptor = this.characteristic.getDescriptor(BleGattBridge.CLIENT_CONFIG_DESCRIPTOR);
        if (descriptor == null) return false;
        // On API 33 and up, writeDescriptor returns a status code where 0 is
        // BluetoothStatusCodes.SUCCESS; older levels set the value on the descriptor and use the
        // boolean overload.
        if (Build.VERSION.SDK_INT >= 33) {
            return g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return g.writeDescriptor(descriptor);
    }
}
