/*
 * Turns USB broadcasts into events for the Flutter side and settles the permission request that
 * the activity left pending. The receiver reads and writes the activity's pendingUsbResult,
 * pendingUsbDeviceId and connectedUsbDeviceId fields directly. A permission broadcast answers the
 * pending result once and clears both pending fields. A detach closes the open device and cancels
 * a pending request for that device. An attach only reports the device. Every event map carries a
 * type and a millisecond timestamp and goes out through sendUsbEvent.
 */
package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.taltevik.taltevik_mobile.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import maps.ChannelMaps;
import pairs.ChannelPair;

/** Handles USB permission results and USB attach/detach broadcasts. */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public UsbPermissionReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent, or one with no action, is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return;

        // Switching on the action's hash picks a case cheaply, but each case still checks the full
        // string with equals, so a colliding hash falls through to break and does nothing.
        switch (action.hashCode()) {
            case -1210230632:
                if (action.equals("com.taltevik.taltevik_mobile.USB_PERMISSION")) {
                    UsbDevice device = MainActivity.getUsbDeviceExtra(intent);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // Both pending fields are read and then cleared before anything is answered,
                    // so a second permission broadcast finds nothing pending and the MethodChannel
                    // result is never answered twice from here.
                    MethodChannel.Result pending = activity.pendingUsbResult;
                    Integer pendingId = activity.pendingUsbDeviceId;
                    activity.pendingUsbResult = null;
                    activity.pendingUsbDeviceId = null;
                    if (pending != null) {
                        // The call is only granted or denied when the broadcast's device id equals
                        // the id recorded with the request. A null device, a null id or another
                        // device's id ends in permission_mismatch and sends no event. Unboxing
                        // pendingId cannot throw because it was checked for null first.
                        if (device != null && pendingId != null && device.getDeviceId() == pendingId) {
                            if (granted) {
                                // The pending call resolves first, and then an event describing
                                // the device and its probed driver follows for listeners.
                                pending.success(true);
                                Map<String, ?> event = ChannelMaps.mapOf(
                                    new ChannelPair("type", "permission"),
                                    new ChannelPair("device", activity.usbDeviceInfo(
                                        device, MainActivity.probeDevice(device))),
                                    new ChannelPair("granted", true),
                                    new ChannelPair("timestamp", System.currentTimeMillis()));
                                activity.sendUsbEvent(event);
                            } else {
                                // A denial fails the call with permission_denied and still
                                // broadcasts a permission event with granted set to false.
                                pending.error("permission_denied", "用户拒绝了 USB 访问权限", null);
                                activity.sendUsbEvent(ChannelMaps.mapOf(
                                    new ChannelPair("type", "permission"),
                                    new ChannelPair("device", activity.usbDeviceInfo(
                                        device, MainActivity.probeDevice(device))),
                                    new ChannelPair("granted", false),
                                    new ChannelPair("timestamp", System.currentTimeMillis())));
                            }
                        } else {
                            pending.error("permission_mismatch", "USB 授权返回设备不匹配", null);
                        }
                    }
                    return;
                }
                break;
            case -1608292967:
                if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    UsbDevice device = MainActivity.getUsbDeviceExtra(intent);
                    if (device == null) return;
                    int deviceId = device.getDeviceId();
                    // Only the device that is currently open is closed; detaching any other device
                    // skips closeUsb and the disconnected event.
                    if (activity.connectedUsbDeviceId != null
                            && deviceId == activity.connectedUsbDeviceId) {
                        activity.closeUsb();
                        activity.sendUsbEvent(ChannelMaps.mapOf(
                            new ChannelPair("type", "disconnected"),
                            new ChannelPair("deviceId", device.getDeviceId()),
                            new ChannelPair("timestamp", System.currentTimeMillis())));
                    }
                    // If the detached device is the one awaiting permission, the pending fields
                    // are cleared and the stored result is handed to a task posted on the main
                    // handler, so the request is not left open.
                    if (activity.pendingUsbDeviceId != null && deviceId == activity.pendingUsbDeviceId) {
                        MethodChannel.Result pending = activity.pendingUsbResult;
                        activity.pendingUsbDeviceId = null;
                        activity.pendingUsbResult = null;
                        if (pending != null) {
                            activity.mainHandler.post(() -> pending.error("device_detached", "等待授权的 USB 设备已拔出", null));
                        }
                    }
                    // The detached event is sent for every detached device, after any disconnected
                    // event, so listeners see disconnected before detached for the open device.
                    activity.sendUsbEvent(ChannelMaps.mapOf(
                        new ChannelPair("type", "detached"),
                        new ChannelPair("device", activity.usbDeviceInfo(
                            device, MainActivity.probeDevice(device))),
                        new ChannelPair("timestamp", System.currentTimeMillis())));
                    return;
                }
                break;
            case -2114103349:
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    UsbDevice device = MainActivity.getUsbDeviceExtra(intent);
                    // An attach broadcast without a device extra is dropped without an event.
                    if (device != null) {
                        activity.sendUsbEvent(ChannelMaps.mapOf(
                            new ChannelPair("type", "attached"),
                            new ChannelPair("device", activity.usbDeviceInfo(
                                device, MainActivity.probeDevice(device))),
                            new ChannelPair("timestamp", System.currentTimeMillis())));
                        return;
                    }
                    return;
                }
                break;
        }
    }
}
