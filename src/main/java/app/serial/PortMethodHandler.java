/*
 * Routes calls from a Flutter method channel to the hosting MainActivity, serving either USB
 * serial operations or Bluetooth serial operations depending on the mode given at construction.
 * Each call is dispatched on its method name, its arguments are read with defaults, and
 * preconditions are checked in a fixed order, each failure answering with an error code. Work is
 * then handed to the activity, which owns all connection state: the open USB port and connection,
 * the pending permission results, the Bluetooth socket and the connect-in-progress flag. Most
 * calls answer at once. USB permission requests and Bluetooth permission requests on newer Android
 * versions leave their result stored on the activity, and Bluetooth connects pass it to a
 * background task, so the reply comes later.
 */
package app.serial;

import functions.DeviceListFilter;

import util.BackgroundTasks;
import androidx.core.app.ActivityCompat;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import usb.UsbIoManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.taltevik.taltevik_mobile.MainActivity;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Handles the USB serial channel (mode 0) and the Bluetooth SPP channel (any other mode). */
public final class PortMethodHandler implements MethodChannel.MethodCallHandler {
    /**
     * Selects the command set. 0 serves USB serial calls, and every other value, negative ones
     * included, serves the Bluetooth calls.
     */
    public final int mode;
    /**
     * Shared activity whose fields hold the live connection and pending-request state. Calls made
     * through different handlers on the same activity therefore see and change the same state.
     */
    public final MainActivity activity;

    /**
     * Stores both values without checks. A null activity surfaces only when the first call touches
     * it.
     */
    public PortMethodHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Both branches null-check call and result first, then switch on call.method. Each case is
     * picked by the name's hash and then confirmed with equals, so a name that shares a hash but
     * differs in text falls out of the switch to notImplemented, as does a null method name. Every
     * path ends in exactly one reply or in handing the result elsewhere, and each then returns.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only the literal 0 takes the USB branch. Any other int reaches default, the Bluetooth
        // branch.
        switch (mode) {
            case 0:
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(result, "result");
            // Local alias of the shared activity. Every read and write below goes to its fields,
            // not to state held in this handler.
            MainActivity mainActivity = this.activity;
            String str = call.method;
            if (str != null) {
                switch (str.hashCode()) {
                    case -1846492484:
                        if (str.equals("writeHex")) {
                            // A missing hex argument is treated as an empty string rather than an
                            // error, so the outcome depends only on what hexToBytes returns for
                            // it.
                            String str2 = (String) call.argument("hex");
                            if (str2 == null) {
                                str2 = "";
                            }
                            byte[] bHexToBytes = MainActivity.hexToBytes(str2);
                            // A null from hexToBytes is the only signal of a malformed string and
                            // becomes bad_args. Otherwise writeUsb takes both the bytes and the
                            // result and does the replying.
                            if (bHexToBytes != null) {
                                mainActivity.writeUsb(bHexToBytes, result);
                                return;
                            } else {
                                result.error("bad_args", "HEX 字符串格式不正确", null);
                                return;
                            }
                        }
                        break;
                    case -1406334548:
                        if (str.equals("writeText")) {
                            String str3 = (String) call.argument("text");
                            if (str3 == null) {
                                str3 = "";
                            }
                            // appendCrlf defaults to false. For example, text "AT" with appendCrlf
                            // true becomes "AT\r\n" and is encoded as the 4 UTF-8 bytes 0x41 0x54
                            // 0x0D 0x0A before writeUsb takes over the reply.
                            Boolean bool = (Boolean) call.argument("appendCrlf");
                            byte[] bytes = ((bool != null ? bool.booleanValue() : false) ? str3.concat("\r\n") : str3).getBytes(StandardCharsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            mainActivity.writeUsb(bytes, result);
                            return;
                        }
                        break;
                    case -633942488:
                        if (str.equals("supportsUsbHost")) {
                            // Answers from the package manager's feature list only. It opens
                            // nothing and does not consult usbManager.
                            result.success(Boolean.valueOf(mainActivity.getPackageManager().hasSystemFeature("android.hardware.usb.host")));
                            return;
                        }
                        break;
                    case -504758805:
                        if (str.equals("openPort")) {
                            // Every serial setting has a default, so a call with only deviceId
                            // opens port 0 at 9600 baud, 8 data bits, 1 stop bit, parity value 0,
                            // with DTR and RTS both false. Only deviceId is required. Its absence
                            // is checked after all the reads.
                            Integer num = (Integer) call.argument("deviceId");
                            Integer num2 = (Integer) call.argument("portIndex");
                            int iIntValue = num2 != null ? num2.intValue() : 0;
                            Integer num3 = (Integer) call.argument("baudRate");
                            int iIntValue2 = num3 != null ? num3.intValue() : 9600;
                            Integer num4 = (Integer) call.argument("dataBits");
                            int iIntValue3 = num4 != null ? num4.intValue() : 8;
                            Integer num5 = (Integer) call.argument("stopBits");
                            int iIntValue4 = num5 != null ? num5.intValue() : 1;
                            Integer num6 = (Integer) call.argument("parity");
                            int iIntValue5 = num6 != null ? num6.intValue() : 0;
                            Boolean bool2 = (Boolean) call.argument("dtr");
                            boolean zBooleanValue = bool2 != null ? bool2.booleanValue() : false;
                            Boolean bool3 = (Boolean) call.argument("rts");
                            boolean zBooleanValue2 = bool3 != null ? bool3.booleanValue() : false;
                            // Checks run in this order: deviceId present, device found, permission
                            // held, driver matched, port index valid. The first failure decides
                            // the error code, and none of them touches the current connection.
                            if (num == null) {
                                result.error("bad_args", "缺少 deviceId", null);
                                return;
                            }
                            UsbDevice usbDeviceFindUsbDeviceById = mainActivity.findUsbDeviceById(num);
                            if (usbDeviceFindUsbDeviceById == null) {
                                result.error("not_found", "未找到指定 USB 设备", null);
                                return;
                            }
                            UsbManager usbManager = mainActivity.usbManager;
                            if (usbManager == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                // throw null ends the branch even if the throwing call were to
                                // return, so usbManager is non-null below. The same pattern guards
                                // every usbManager read in this file.
                                throw null;
                            }
                            // Permission is not requested here. The caller must first run
                            // requestPermission, or receive permission_denied.
                            if (!usbManager.hasPermission(usbDeviceFindUsbDeviceById)) {
                                result.error("permission_denied", "尚未获得该设备的 USB 权限", null);
                                return;
                            }
                            // A null driver means no serial driver matched this device, reported
                            // as unsupported before any port is opened.
                            UsbSerialDriver usbDriver = MainActivity.probeDevice(usbDeviceFindUsbDeviceById);
                            if (usbDriver == null) {
                                result.error("unsupported", "当前 USB 设备没有匹配到串口驱动", null);
                                return;
                            }
                            // The index must lie in 0 to size - 1. For a driver with 2 ports, 0
                            // and 1 pass and 2 or -1 give bad_args.
                            if (iIntValue < 0 || iIntValue >= usbDriver.getPorts().size()) {
                                result.error("bad_args", "portIndex 超出范围", null);
                                return;
                            }
                            // Any existing USB port is closed before the new one opens, so only
                            // one port is held at a time. This happens only after all the checks
                            // pass, so a rejected call leaves the old connection untouched.
                            mainActivity.closeUsb();
                            UsbDeviceConnection usbDeviceConnectionOpenDevice = null;
                            UsbSerialPort usbSerialPort = null;
                            try {
                                UsbManager usbManager2 = mainActivity.usbManager;
                                if (usbManager2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                    throw null;
                                }
                                // openDevice returning null is turned into an exception, so it
                                // goes through the same cleanup and open_failed reply as a failure
                                // in open or setParameters.
                                usbDeviceConnectionOpenDevice = usbManager2.openDevice(usbDeviceFindUsbDeviceById);
                                if (usbDeviceConnectionOpenDevice == null) {
                                    throw new IllegalStateException("无法打开 USB 设备");
                                }
                                usbSerialPort = usbDriver.getPorts().get(iIntValue);
                                Intrinsics.checkNotNull(usbSerialPort);
                                // Order matters. The port is opened on the connection, then
                                // configured, then its control lines are set, and only then does
                                // the reader start. Any throw along the way jumps to the catch
                                // with whatever has been opened so far.
                                usbSerialPort.open(usbDeviceConnectionOpenDevice);
                                usbSerialPort.setParameters(iIntValue2, iIntValue3, iIntValue4, iIntValue5);
                                usbSerialPort.setDTR(zBooleanValue);
                                usbSerialPort.setRTS(zBooleanValue2);
                                // The reader is built with the activity's usbSerialListener and
                                // started before the activity's fields are assigned. Incoming data
                                // is handed to that listener.
                                UsbIoManager portReader = new UsbIoManager(usbSerialPort, mainActivity.usbSerialListener);
                                portReader.start();
                                // The activity's connection state is published only after every
                                // step has succeeded. So usbPort, which getConnectionState reads,
                                // is never set to a half-opened port by this call.
                                mainActivity.usbConnection = usbDeviceConnectionOpenDevice;
                                mainActivity.usbPort = usbSerialPort;
                                mainActivity.connectedUsbDeviceId = usbDeviceFindUsbDeviceById.getDeviceId();
                                mainActivity.usbIoManager = portReader;
                                // The connected event carries the device info, the chosen
                                // configuration and a millisecond timestamp. It is sent before the
                                // call's own reply, which repeats the same settings in a flat map
                                // with connected true.
                                mainActivity.sendUsbEvent(MapsKt.mapOf(new Pair("type", "connected"), new Pair("device", mainActivity.usbDeviceInfo(usbDeviceFindUsbDeviceById, usbDriver)), new Pair("config", MapsKt.mapOf(new Pair("portIndex", Integer.valueOf(iIntValue)), new Pair("baudRate", Integer.valueOf(iIntValue2)), new Pair("dataBits", Integer.valueOf(iIntValue3)), new Pair("stopBits", Integer.valueOf(iIntValue4)), new Pair("parity", Integer.valueOf(iIntValue5)), new Pair("dtr", Boolean.valueOf(zBooleanValue)), new Pair("rts", Boolean.valueOf(zBooleanValue2)))), new Pair("timestamp", Long.valueOf(System.currentTimeMillis()))));
                                result.success(MapsKt.mapOf(new Pair("connected", Boolean.TRUE), new Pair("device", mainActivity.usbDeviceInfo(usbDeviceFindUsbDeviceById, usbDriver)), new Pair("portIndex", Integer.valueOf(iIntValue)), new Pair("baudRate", Integer.valueOf(iIntValue2)), new Pair("dataBits", Integer.valueOf(iIntValue3)), new Pair("stopBits", Integer.valueOf(iIntValue4)), new Pair("parity", Integer.valueOf(iIntValue5)), new Pair("dtr", Boolean.valueOf(zBooleanValue)), new Pair("rts", Boolean.valueOf(zBooleanValue2))));
                                return;
                            } catch (Exception e) {
                                // Cleanup releases the port, then the connection, in reverse order
                                // of opening. Each close has its own catch that discards the
                                // error, so a failing port close still lets the connection close,
                                // and closeUsb and the error reply still run.
                                if (usbSerialPort != null) {
                                    try {
                                        usbSerialPort.close();
                                    } catch (Throwable th) {
                                        ResultKt.createFailure(th);
                                    }
                                }
                                if (usbDeviceConnectionOpenDevice != null) {
                                    try {
                                        usbDeviceConnectionOpenDevice.close();
                                    } catch (Throwable th) {
                                        ResultKt.createFailure(th);
                                    }
                                }
                                // closeUsb runs again so the activity's state is reset after a
                                // failed open, in addition to the closes of the local port and
                                // connection above. The exception message becomes the open_failed
                                // detail and may be null.
                                mainActivity.closeUsb();
                                result.error("open_failed", e.getMessage(), null);
                                return;
                            }
                        }
                        break;
                    case -482595175:
                        if (str.equals("closePort")) {
                            // Replies true once closeUsb returns, whether or not a port was open.
                            mainActivity.closeUsb();
                            result.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 257409565:
                        if (str.equals("getConnectionState")) {
                            // connected is true exactly when usbPort is set, and deviceId is
                            // whatever connectedUsbDeviceId currently holds on the activity.
                            result.success(MapsKt.mapOf(new Pair("connected", Boolean.valueOf(mainActivity.usbPort != null)), new Pair("deviceId", mainActivity.connectedUsbDeviceId)));
                            return;
                        }
                        break;
                    case 746581438:
                        if (str.equals("requestPermission")) {
                            // The deviceId and device lookups match openPort's, with the same
                            // error codes for a missing id or an unknown device.
                            Integer num7 = (Integer) call.argument("deviceId");
                            if (num7 == null) {
                                result.error("bad_args", "缺少 deviceId", null);
                                return;
                            }
                            UsbDevice usbDeviceFindUsbDeviceById2 = mainActivity.findUsbDeviceById(num7);
                            if (usbDeviceFindUsbDeviceById2 == null) {
                                result.error("not_found", "未找到指定 USB 设备", null);
                                return;
                            }
                            UsbManager usbManager3 = mainActivity.usbManager;
                            if (usbManager3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                throw null;
                            }
                            // A device that already has permission is answered true at once, with
                            // no pending state recorded.
                            if (usbManager3.hasPermission(usbDeviceFindUsbDeviceById2)) {
                                result.success(Boolean.TRUE);
                                return;
                            }
                            // Only one USB permission request can wait at a time. A second one
                            // gets busy, even when it is for a different device, until the stored
                            // result is cleared.
                            if (mainActivity.pendingUsbResult != null) {
                                result.error("busy", "已有 USB 授权请求正在处理", null);
                                return;
                            }
                            // The id and result are stored before requestPermission is called, so
                            // they are already in place when the permission outcome arrives.
                            mainActivity.pendingUsbDeviceId = num7;
                            mainActivity.pendingUsbResult = result;
                            UsbManager usbManager4 = mainActivity.usbManager;
                            if (usbManager4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                throw null;
                            }
                            // No reply is sent here. The result stays in pendingUsbResult, with
                            // pendingUsbDeviceId, and is answered later, outside this handler.
                            usbManager4.requestPermission(usbDeviceFindUsbDeviceById2, mainActivity.usbPermissionIntent);
                            return;
                        }
                        break;
                    case 896424228:
                        if (str.equals("setControlLines")) {
                            // Both lines default to false when absent. For example, a call with
                            // only dtr true sets DTR on and RTS off.
                            Boolean bool4 = (Boolean) call.argument("dtr");
                            boolean zBooleanValue3 = bool4 != null ? bool4.booleanValue() : false;
                            Boolean bool5 = (Boolean) call.argument("rts");
                            boolean zBooleanValue4 = bool5 != null ? bool5.booleanValue() : false;
                            // Only the port published by a successful openPort is used. Without
                            // one, the call is not_open.
                            UsbSerialPort usbSerialPort2 = mainActivity.usbPort;
                            if (usbSerialPort2 == null) {
                                result.error("not_open", "串口未连接", null);
                                return;
                            }
                            // If setDTR succeeds and setRTS throws, DTR stays changed while the
                            // reply is control_error with the exception message.
                            try {
                                usbSerialPort2.setDTR(zBooleanValue3);
                                usbSerialPort2.setRTS(zBooleanValue4);
                                result.success(MapsKt.mapOf(new Pair("dtr", Boolean.valueOf(zBooleanValue3)), new Pair("rts", Boolean.valueOf(zBooleanValue4))));
                                return;
                            } catch (Exception e3) {
                                result.error("control_error", e3.getMessage(), null);
                                return;
                            }
                        }
                        break;
                    case 1871857247:
                        if (str.equals("listDevices")) {
                            // Lists USB devices without needing permission or an open port.
                            // Devices that pass the filter are listed even when no serial driver
                            // matches them.
                            UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
                            UsbManager usbManager5 = mainActivity.usbManager;
                            if (usbManager5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                throw null;
                            }
                            Collection<UsbDevice> collectionValues = usbManager5.getDeviceList().values();
                            Intrinsics.checkNotNullExpressionValue(collectionValues, "<get-values>(...)");
                            // The filter instance created with argument 2 decides which attached
                            // devices are listed. Its rule lives in DeviceListFilter.
                            Iterable iterableN = CollectionsKt.filter(collectionValues, new DeviceListFilter(2));
                            // The list is presized to the filtered collection's size, or 10 when
                            // that size is unknown. Presizing affects only allocation, never the
                            // result.
                            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterableN, 10));
                            Iterator it = iterableN.iterator();
                            while (it.hasNext()) {
                                UsbDevice usbDevice = (UsbDevice) it.next();
                                // The driver may be null for a device with no matching serial
                                // driver. The device is still listed, with that null driver passed
                                // to usbDeviceInfo.
                                UsbSerialDriver usbDeviceProbeDevice = defaultProber.probeDevice(usbDevice);
                                Intrinsics.checkNotNull(usbDevice);
                                arrayList.add(mainActivity.usbDeviceInfo(usbDevice, usbDeviceProbeDevice));
                            }
                            // The reply is a list of per-device info entries in the device map's
                            // iteration order. With no matching devices, it is an empty list.
                            result.success(arrayList);
                            return;
                        }
                        break;
                }
            }
            // Reached when the method name is null or matches none of the USB cases, including
            // Bluetooth-only names such as connect.
            result.notImplemented();
            return;
        // The Bluetooth branch has the same structure as the USB one, but writes and state go
        // through the activity's Bluetooth members.
        default:
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(result, "result");
            MainActivity mainActivity2 = this.activity;
            String str4 = call.method;
            if (str4 != null) {
                switch (str4.hashCode()) {
                    case -1846492484:
                        if (str4.equals("writeHex")) {
                            String str5 = (String) call.argument("hex");
                            if (str5 == null) {
                                str5 = "";
                            }
                            // Same hex handling as the USB branch, except the bytes go to
                            // writeBluetooth, which also takes over the reply.
                            byte[] bHexToBytes2 = MainActivity.hexToBytes(str5);
                            if (bHexToBytes2 != null) {
                                mainActivity2.writeBluetooth(bHexToBytes2, result);
                                return;
                            } else {
                                result.error("bad_args", "HEX 字符串格式不正确", null);
                                return;
                            }
                        }
                        break;
                    case -1650172419:
                        if (str4.equals("isBluetoothEnabled")) {
                            Object objA;
                            try {
                                // Never answers with an error. A missing adapter gives false, and
                                // so does any throwable raised while reading the adapter or its
                                // state.
                                BluetoothAdapter enabledAdapter = mainActivity2.getBluetoothAdapter();
                                objA = Boolean.valueOf(enabledAdapter != null && enabledAdapter.isEnabled());
                            } catch (Throwable th) {
                                // Any throwable while checking is caught and becomes false
                                // rather than an error reply.
                                objA = ResultKt.createFailure(th);
                            }
                            // A failure marker is mapped to false. Otherwise the Boolean computed
                            // above is sent unchanged.
                            result.success(objA instanceof Result.Failure ? Boolean.FALSE : objA);
                            return;
                        }
                        break;
                    case -1406334548:
                        if (str4.equals("writeText")) {
                            String str6 = (String) call.argument("text");
                            if (str6 == null) {
                                str6 = "";
                            }
                            Boolean bool7 = (Boolean) call.argument("appendCrlf");
                            // Same encoding as the USB writeText: UTF-8, with optional CRLF,
                            // default false, appended before encoding.
                            byte[] bytes2 = ((bool7 != null ? bool7.booleanValue() : false) ? str6.concat("\r\n") : str6).getBytes(StandardCharsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
                            mainActivity2.writeBluetooth(bytes2, result);
                            return;
                        }
                        break;
                    case -524257616:
                        if (str4.equals("hasBluetoothPermissions")) {
                            // Reports the activity's current permission check only. It requests
                            // nothing.
                            result.success(Boolean.valueOf(mainActivity2.hasBluetoothPermissions()));
                            return;
                        }
                        break;
                    case 257409565:
                        if (str4.equals("getConnectionState")) {
                            BluetoothSocket bluetoothSocket = mainActivity2.bluetoothSocket;
                            // connected needs both a socket and isConnected. A socket that exists
                            // but has dropped reports false, while address is sent as currently
                            // stored.
                            result.success(MapsKt.mapOf(new Pair("connected", Boolean.valueOf(bluetoothSocket != null && bluetoothSocket.isConnected())), new Pair("address", mainActivity2.connectedBluetoothAddress)));
                            return;
                        }
                        break;
                    case 530405532:
                        if (str4.equals("disconnect")) {
                            // The true argument is passed to disconnectBluetooth, and the reply is
                            // true once that call returns, whether or not a link existed.
                            mainActivity2.disconnectBluetooth(true);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        break;
                    case 579962024:
                        if (str4.equals("supportsBluetoothClassic")) {
                            // Answers from the package manager's feature list only, without
                            // touching the adapter.
                            result.success(Boolean.valueOf(mainActivity2.getPackageManager().hasSystemFeature("android.hardware.bluetooth")));
                            return;
                        }
                        break;
                    case 951351530:
                        if (str4.equals("connect")) {
                            // Checks run in order: permissions, adapter present, adapter enabled,
                            // no connect pending, then address, UUID and device lookup. Each
                            // failure answers at once with its own code.
                            if (mainActivity2.hasBluetoothPermissions()) {
                                BluetoothAdapter bluetoothAdapter = mainActivity2.getBluetoothAdapter();
                                if (bluetoothAdapter == null) {
                                    result.error("unsupported", "当前设备不支持蓝牙", null);
                                    return;
                                }
                                if (!bluetoothAdapter.isEnabled()) {
                                    result.error("disabled", "蓝牙未开启", null);
                                    return;
                                }
                                // connectPending is true while a Bluetooth connect is in progress, and
                                // a concurrent connect is refused.
                                if (mainActivity2.connectPending) {
                                    result.error("busy", "蓝牙串口正在连接中", null);
                                    return;
                                }
                                String str7 = (String) call.argument("address");
                                String str8 = (String) call.argument("uuid");
                                // A missing uuid argument falls back to this fixed UUID. An
                                // explicit string is parsed later and rejected as bad_args if
                                // malformed.
                                String string = str8 == null ? "00001101-0000-1000-8000-00805F9B34FB" : str8;
                                Boolean bool8 = (Boolean) call.argument("insecureFallback");
                                // Defaults are insecureFallback true, preferInsecureConnection
                                // false and skipUuidAttempts false. The flags are read here and
                                // only passed on to the connect task.
                                boolean zBooleanValue5 = bool8 != null ? bool8.booleanValue() : true;
                                Boolean bool9 = (Boolean) call.argument("preferInsecureConnection");
                                boolean zBooleanValue6 = bool9 != null ? bool9.booleanValue() : false;
                                Boolean bool10 = (Boolean) call.argument("skipUuidAttempts");
                                boolean zBooleanValue7 = bool10 != null ? bool10.booleanValue() : false;
                                // A missing list becomes empty. Each element is read as a Number
                                // and truncated to int. For example, [3, 0, -1, 5] keeps [3, 5],
                                // in the original order and with duplicates kept.
                                List list = (List) call.argument("rfcommChannels");
                                if (list == null) {
                                    list = CollectionsKt.emptyList();
                                }
                                // Keep only positive RFCOMM channel numbers
                                ArrayList channelValues = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                                for (Object channel : list) {
                                    channelValues.add(Integer.valueOf(((Number) channel).intValue()));
                                }
                                ArrayList positiveChannels = new ArrayList();
                                for (Object channel : channelValues) {
                                    if (((Number) channel).intValue() > 0) {
                                        positiveChannels.add(channel);
                                    }
                                }
                                // Frozen copy of the kept channels, passed to the task as its
                                // primary channel list.
                                List primaryChannels = CollectionsKt.toList(positiveChannels);
                                // Filtered the same way as rfcommChannels, into a second list the
                                // task receives separately. Both lists are built before the
                                // address is checked, so they are parsed even for a call that then
                                // fails with bad_args.
                                List list2 = (List) call.argument("fallbackRfcommChannelsWhenUuidsMissing");
                                if (list2 == null) {
                                    list2 = CollectionsKt.emptyList();
                                }
                                ArrayList fallbackValues = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
                                for (Object channel : list2) {
                                    fallbackValues.add(Integer.valueOf(((Number) channel).intValue()));
                                }
                                ArrayList positiveFallbackChannels = new ArrayList();
                                for (Object channel : fallbackValues) {
                                    if (((Number) channel).intValue() > 0) {
                                        positiveFallbackChannels.add(channel);
                                    }
                                }
                                List fallbackChannels = CollectionsKt.toList(positiveFallbackChannels);
                                // A null, empty or whitespace-only address skips everything below
                                // and gets bad_args.
                                if (str7 != null && !StringsKt.isBlank(str7)) {
                                    UUID uuidFromString;
                                    try {
                                        // The UUID is validated only after the address passes, so
                                        // a call missing both reports the missing address.
                                        uuidFromString = UUID.fromString(string);
                                    } catch (IllegalArgumentException e4) {
                                        result.error("bad_args", "UUID 格式不正确", null);
                                        return;
                                    }
                                    BluetoothDevice bluetoothDevice = null;
                                    BluetoothAdapter bluetoothAdapter2 = mainActivity2.getBluetoothAdapter();
                                    if (bluetoothAdapter2 != null) {
                                        // Bonded devices are searched first, comparing addresses
                                        // with exact string equality, so the first bonded device
                                        // whose address equals the argument is used.
                                        Iterator<BluetoothDevice> it2 = bluetoothAdapter2.getBondedDevices().iterator();
                                        while (true) {
                                            if (!it2.hasNext()) {
                                                break;
                                            }
                                            BluetoothDevice next = it2.next();
                                            if (Intrinsics.areEqual(next.getAddress(), str7)) {
                                                bluetoothDevice = next;
                                                break;
                                            }
                                        }
                                        BluetoothDevice bluetoothDevice2 = bluetoothDevice;
                                        // If no bonded device matches, the adapter builds a device
                                        // object for the address instead, so an unbonded address
                                        // can still be connected.
                                        if (bluetoothDevice2 == null) {
                                            Object objA2;
                                            try {
                                                // getRemoteDevice rejects malformed addresses by
                                                // throwing. That failure is caught and turned into
                                                // null, which leads to not_found.
                                                objA2 = bluetoothAdapter2.getRemoteDevice(str7);
                                            } catch (Throwable th) {
                                                objA2 = ResultKt.createFailure(th);
                                            }
                                            if (objA2 instanceof Result.Failure) {
                                                objA2 = null;
                                            }
                                            bluetoothDevice = (BluetoothDevice) objA2;
                                        } else {
                                            bluetoothDevice = bluetoothDevice2;
                                        }
                                    }
                                    // Also reached when the adapter read here comes back null,
                                    // since the lookup above is skipped and the device stays null.
                                    if (bluetoothDevice == null) {
                                        result.error("not_found", "未找到指定蓝牙设备", null);
                                        return;
                                    }
                                    // Set before the background connect starts, so a second
                                    // connect arriving meanwhile is rejected with busy by the
                                    // connectPending check above. The result is passed to the task and
                                    // is not answered in this method.
                                    mainActivity2.connectPending = true;
                                    // The connecting event carries the device info, the parsed
                                    // UUID in canonical text form, and a millisecond timestamp. It
                                    // is sent before the background task starts.
                                    mainActivity2.sendBluetoothEvent(MapsKt.mapOf(new Pair("type", "connecting"), new Pair("device", mainActivity2.bluetoothDeviceInfo(bluetoothDevice)), new Pair("uuid", uuidFromString.toString()), new Pair("timestamp", Long.valueOf(System.currentTimeMillis()))));
                                    // Runs under the name "bt-spp-connect". The task gets the
                                    // adapter checked earlier, the activity, the resolved device,
                                    // both channel lists, the three flags and the parsed UUID.
                                    BackgroundTasks.start("bt-spp-connect", new BluetoothConnectTask(bluetoothAdapter, mainActivity2, bluetoothDevice, primaryChannels, fallbackChannels, zBooleanValue7, uuidFromString, zBooleanValue6, zBooleanValue5, result));
                                    return;
                                }
                                result.error("bad_args", "缺少蓝牙设备地址", null);
                                return;
                            }
                            result.error("permission_denied", "缺少蓝牙权限", null);
                            return;
                        }
                        break;
                    case 1259031077:
                        if (str4.equals("requestBluetoothPermissions")) {
                            // Already granted means true at once, with nothing stored.
                            if (mainActivity2.hasBluetoothPermissions()) {
                                result.success(Boolean.TRUE);
                                return;
                            }
                            // Like the USB case, only one Bluetooth permission request may wait. A
                            // second one gets busy while the stored result is set.
                            if (mainActivity2.pendingBluetoothPermissionResult != null) {
                                result.error("busy", "已有蓝牙权限请求正在处理", null);
                                return;
                            }
                            mainActivity2.pendingBluetoothPermissionResult = result;
                            // From API 31 on, the two runtime permissions are requested with
                            // request code 43112, and the stored result waits for the outcome
                            // delivered to the activity.
                            if (Build.VERSION.SDK_INT >= 31) {
                                ActivityCompat.requestPermissions(mainActivity2, new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, 43112);
                                return;
                            } else {
                                // Below API 31 no runtime request is made. The call answers true
                                // and clears the stored result at once, so the busy guard is not
                                // left set.
                                result.success(Boolean.TRUE);
                                mainActivity2.pendingBluetoothPermissionResult = null;
                                return;
                            }
                        }
                        break;
                    case 1350023133:
                        if (str4.equals("listBondedDevices")) {
                            // The permission check comes first. Without permission, the reply is
                            // permission_denied, not an empty list.
                            if (mainActivity2.hasBluetoothPermissions()) {
                                BluetoothAdapter bluetoothAdapter3 = mainActivity2.getBluetoothAdapter();
                                List list3;
                                // A missing adapter, or permission no longer held at this second
                                // check, gives an empty list instead of an error.
                                if (bluetoothAdapter3 == null || !mainActivity2.hasBluetoothPermissions()) {
                                    list3 = CollectionsKt.emptyList();
                                } else {
                                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter3.getBondedDevices();
                                    Intrinsics.checkNotNullExpressionValue(bondedDevices, "getBondedDevices(...)");
                                    // The filter instance built from the activity decides which
                                    // bonded devices are listed. Its rule lives in
                                    // DeviceListFilter.
                                    Iterable iterableN2 = CollectionsKt.filter(bondedDevices, new DeviceListFilter(mainActivity2));
                                    ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterableN2, 10));
                                    Iterator it3 = iterableN2.iterator();
                                    while (it3.hasNext()) {
                                        BluetoothDevice bluetoothDevice3 = (BluetoothDevice) it3.next();
                                        Intrinsics.checkNotNull(bluetoothDevice3);
                                        arrayList2.add(mainActivity2.bluetoothDeviceInfo(bluetoothDevice3));
                                    }
                                    list3 = arrayList2;
                                }
                                // The reply is a list of device info maps, one per bonded device
                                // that passed the filter, or an empty list from the branch above.
                                result.success(list3);
                                return;
                            }
                            result.error("permission_denied", "缺少蓝牙权限", null);
                            return;
                        }
                        break;
                }
            }
            // Reached for a null method name or any name not in the Bluetooth set, including
            // USB-only names such as openPort.
            result.notImplemented();
        }
    }
}
