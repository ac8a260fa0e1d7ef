/*
 * Hosts the Flutter UI and connects it to USB serial, classic Bluetooth SPP, BLE GATT and NFC
 * hardware. configureFlutterEngine binds method and event channels to handler objects that receive
 * this activity and work through its public fields and helpers. The activity therefore holds the
 * shared state: the open USB port and connection, the Bluetooth socket and address, event sinks,
 * and pending Flutter results. Those handlers, the broadcast receivers, and the write and close
 * methods all read and change that state. Outgoing bytes pass through writeUsb or writeBluetooth,
 * which echo a write event to Flutter on the main thread, and onDestroy closes connections before
 * detaching handlers and receivers.
 */
package com.taltevik.taltevik_mobile

import androidx.core.content.ContextCompat

import usb.UsbIoManager

import util.BackgroundTasks
import util.Redactor

import scanner.UsbSerialListener

import bluetooth.ConnectThread

import app.ble.AssetBleLocator
import app.ble.BleGattBridge
import bridge.BluetoothEventStreamHandler
import bridge.BluetoothStateReceiver
import bridge.NfcReaderHandler
import bridge.UsbEventStreamHandler
import app.ble.UsbPermissionReceiver
import app.serial.PortMethodHandler
import bridge.UuidReceiver

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import android.util.Log

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.jvm.internal.Ref

class MainActivity : FlutterActivity() {
    companion object {
        const val NONE_FLAG = 0

        // 应用内部的 USB 权限广播 Action。
        private const val ACTION_USB_PERMISSION = "com.taltevik.taltevik_mobile.USB_PERMISSION"

        // 在后台线程执行阻塞的 RFCOMM connect，最多等待 12 秒；成功返回 null，失败返回异常。
        @JvmStatic
        fun connectSpp(socket: BluetoothSocket): Exception? {
            // The latch is counted down in finally, so the caller wakes whether connect() succeeds
            // or throws; connected and error are written by the background task and read only
            // after await returns.
            val latch = CountDownLatch(1)
            var error: Exception? = null
            var connected = false
            BackgroundTasks.start("bt-spp-connect-attempt") {
                try {
                    socket.connect()
                    connected = true
                } catch (e: Exception) {
                    error = e
                } finally {
                    latch.countDown()
                }
            }
            try {
                // await returns false when 12000 ms pass with no countdown; closing the socket
                // aborts the blocked connect() on the other thread, so that attempt ends instead
                // of lingering.
                if (!latch.await(12000L, TimeUnit.MILLISECONDS)) {
                    runCatching { socket.close() }
                    return SocketTimeoutException("蓝牙连接超时（12000ms）")
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so callers up the stack still see the interruption,
                // then closes the socket to abort the pending connect.
                Thread.currentThread().interrupt()
                runCatching { socket.close() }
                return IOException("蓝牙连接被中断: ${e.message}")
            }
            // Success is checked first, so a completed connect returns null even if error was
            // somehow also set.
            if (connected) {
                return null
            }
            // Covers a released latch with neither flag set, for example when connect() threw an
            // Error, which the catch for Exception does not record.
            return error ?: IOException("蓝牙连接失败")
        }

        // 通过反射按指定 channel 创建（可选不加密的）RFCOMM socket。
        @JvmStatic
        fun createRfcommSocket(device: BluetoothDevice, channel: Int, insecure: Boolean): BluetoothSocket {
            // Both reflective variants take a single primitive int channel, hence the
            // javaPrimitiveType lookup below; this lets callers pick a fixed RFCOMM channel
            // instead of an SDP UUID lookup.
            val methodName = if (insecure) "createInsecureRfcommSocket" else "createRfcommSocket"
            // getMethod and invoke failures propagate as reflection exceptions; only a null or
            // non-socket return value becomes the IOException below.
            val socket = device.javaClass.getMethod(methodName, Int::class.javaPrimitiveType)
                .invoke(device, channel) as? BluetoothSocket
            if (socket == null) {
                throw IOException("无法创建 RFCOMM socket(channel=$channel)")
            }
            return socket
        }

        /**
         * On API 33 and up the typed overload is used, older versions use the deprecated untyped
         * call; both give null when the intent carries no device.
         */
        @JvmStatic
        fun getUsbDeviceExtra(intent: Intent): UsbDevice? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            }

        // UsbSerialDriver 是 usb-serial-for-android 对“这是不是可识别串口设备”给出的判定结果。
        @JvmStatic
        fun probeDevice(device: UsbDevice): UsbSerialDriver? {
            // Returns null when the default prober has no driver matching the device;
            // usbDeviceInfo reports that as supported=false with portCount 0.
            return UsbSerialProber.getDefaultProber().probeDevice(device)
        }

        @JvmStatic
        fun isTimeoutError(e: Exception): Boolean {
            // Classifies only by lowercase message text, never by exception type; a null message
            // becomes empty and yields false. Example: "Read timed out" becomes "read timed out"
            // and matches.
            val message = (e.message ?: "").lowercase(Locale.ROOT)
            return message.contains("timeout") || message.contains("timed out") ||
                message.contains("read ret: -1") || message.contains("temporarily unavailable") ||
                message.contains("try again")
        }

        // 十六进制转字节数组。
        // 先删除所有非 HEX 字符（允许空格/逗号/换行等作为分隔），为空或奇数长度时返回 null，再每两位解析成 1 个字节。
        @JvmStatic
        fun hexToBytes(text: String): ByteArray? {
            // Example: "0a, FF" strips to "0aFF" and gives bytes 0x0A and 0xFF (stored as -1,
            // since toByte wraps 255); "0a F" strips to "0aF", odd length, so null.
            val hex = Pattern.compile("[^0-9A-Fa-f]").matcher(text).replaceAll("")
            if (hex.length != 0 && hex.length % 2 == 0) {
                return try {
                    ByteArray(hex.length / 2) { index ->
                        val start = index * 2
                        hex.substring(start, start + 2).toInt(16).toByte()
                    }
                } catch (e: NumberFormatException) {
                    null
                }
            }
            return null
        }

        @JvmStatic
        fun safeDeviceName(device: BluetoothDevice): String? {
            // Reading the name can throw SecurityException on newer Android without
            // BLUETOOTH_CONNECT; any failure becomes null, and bluetoothDeviceInfo then shows the
            // address instead.
            return runCatching { device.name }.getOrNull()
        }
    }

    // USB 主服务对象：用于枚举设备和查询授权。
    lateinit var usbManager: UsbManager
    /**
     * Assigned in onCreate; getBluetoothAdapter reads the adapter through it, so it must not be
     * called earlier.
     */
    lateinit var bluetoothManager: BluetoothManager
    /**
     * Holds the AssetBleLocator; replaced in configureFlutterEngine, disposed in onDestroy,
     * stopped scanning in onPause, and its pendingPermissionResult is answered for request code
     * 43114.
     */
    var assetBleLocator: AssetBleLocator? = null
    /**
     * While null, sendUsbEvent drops events silently; the same holds for bluetoothEventSink and
     * sendBluetoothEvent.
     */
    var usbEventSink: EventChannel.EventSink? = null
    var bluetoothEventSink: EventChannel.EventSink? = null
    /**
     * Id of the open USB device; usbDeviceInfo compares against it for isConnected, write events
     * carry it, and closeUsb resets it to null.
     */
    @JvmField var connectedUsbDeviceId: Int? = null
    // 当前 USB 串口连接状态：
    // UsbDeviceConnection 代表和 Android 系统持有的物理 USB 通道，
    // UsbSerialPort 则是 usb-serial-for-android 上层封装的串口对象。
    @JvmField var usbConnection: UsbDeviceConnection? = null
    @JvmField var usbPort: UsbSerialPort? = null
    // USB 串口的 IO 管理器，关闭 USB 时一并停止。
    @JvmField var usbIoManager: UsbIoManager? = null
    // 记录正在等待 USB 授权的设备和 Flutter 返回结果句柄。
    @JvmField var pendingUsbDeviceId: Int? = null
    @JvmField var pendingUsbResult: MethodChannel.Result? = null
    /**
     * Created once in onCreate and mutable on API 31 and up, so the system can fill in the device
     * and grant extras when the permission broadcast fires.
     */
    @JvmField var usbPermissionIntent: PendingIntent? = null
    /**
     * Answered once for request code 43112 and cleared first, so a later result with nothing
     * pending sends neither a reply nor an event.
     */
    @JvmField var pendingBluetoothPermissionResult: MethodChannel.Result? = null

    // 经典蓝牙 SPP 连接状态。
    @JvmField var connectedBluetoothAddress: String? = null // 当前已经成功连接的经典蓝牙设备地址。
    @JvmField var bluetoothSocket: BluetoothSocket? = null // 当前激活的 RFCOMM Socket，后续写串口依赖它。
    var connectThread: ConnectThread? = null // 后台连接线程。
    /**
     * Cleared by disconnectBluetooth together with dropping connectThread.
     */
    @JvmField var connectPending = false // 连接进行中标记。
    var pendingFlag = false
    /**
     * Recreated on every configureFlutterEngine; its permissionResult is answered for
     * request code 43113.
     */
    var bleGattBridge: BleGattBridge? = null
    var nfcHandler: NfcReaderHandler? = null

    // UI 线程切回 + 各子系统。
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The USB listener and both receivers are built at field initialisation, before onCreate; the
     * receivers are registered in onCreate and unregistered in onDestroy.
     */
    @JvmField val usbSerialListener = UsbSerialListener(13, this)
    val usbReceiver = UsbPermissionReceiver(this)
    val bluetoothReceiver = BluetoothStateReceiver(this)

    // FlutterEngine 创建阶段：注册 USB 串口、经典蓝牙串口、BLE GATT、NFC 通道。
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The USB channels get PortMethodHandler with 0 and the classic Bluetooth channels with
        // 1; both share this activity's state.
        super.configureFlutterEngine(flutterEngine)

        // USB 串口 MethodChannel。
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.taltevik.taltevik_mobile/usb_serial"
        ).setMethodCallHandler(PortMethodHandler(this, 0))

        // USB 串口 EventChannel：把事件持续推送给 Flutter。
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.taltevik.taltevik_mobile/usb_serial_events"
        ).setStreamHandler(UsbEventStreamHandler(this))

        // Any bridge from an earlier engine attachment is disposed before a new one takes the
        // messenger, so only one BLE bridge stays live.
        bleGattBridge?.dispose()
        bleGattBridge = BleGattBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        // The old NFC handler is shut down with the same steps onDestroy uses: reader no longer
        // wanted, reader updated, then sink and channel handlers detached, before a new handler
        // binds to this messenger.
        nfcHandler?.let {
            it.readerWanted = false
            it.updateReader()
            it.eventSink = null
            it.methodChannel.setMethodCallHandler(null)
            it.eventChannel.setStreamHandler(null)
        }
        nfcHandler = NfcReaderHandler(this, flutterEngine.dartExecutor.binaryMessenger)

        // Same replace-and-dispose pattern as the BLE bridge, applied to the locator.
        assetBleLocator?.dispose()
        assetBleLocator = AssetBleLocator(this, flutterEngine.dartExecutor.binaryMessenger)

        // 经典蓝牙串口 MethodChannel。
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.taltevik.taltevik_mobile/bluetooth_serial"
        ).setMethodCallHandler(PortMethodHandler(this, 1))

        // 经典蓝牙串口 EventChannel：推送连接、断开、权限、写入等事件。
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.taltevik.taltevik_mobile/bluetooth_serial_events"
        ).setStreamHandler(BluetoothEventStreamHandler(this))
    }

    // Activity 首次创建时：拿系统服务、注册 USB 权限广播和经典蓝牙广播。
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Both managers are lateinit, so anything reading them before this point throws.
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        // UsbManager.requestPermission 回来时，系统会把结果以广播形式通过这个 PendingIntent 返回。
        val permissionIntent = Intent(ACTION_USB_PERMISSION).apply {
            // Limiting the intent to this package keeps the permission broadcast inside the app
            // and makes it explicit, which newer Android versions require for mutable
            // PendingIntents.
            setPackage(packageName)
        }
        // FLAG_UPDATE_CURRENT with request code 0 means repeated creation reuses one PendingIntent
        // and refreshes its extras.
        usbPermissionIntent = PendingIntent.getBroadcast(
            this,
            0,
            permissionIntent,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Attach and detach actions share this receiver with the permission action, so hotplug and
        // grant results arrive at the same place.
        val usbFilter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // On API 33 and up registration goes through ContextCompat; older versions use the plain
        // call. The same split is used for the Bluetooth and UUID receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, usbReceiver, usbFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, usbFilter)
        }

        // 经典蓝牙广播：连接、断开、绑定、开关变化。
        val bluetoothFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(
                this, bluetoothReceiver, bluetoothFilter, ContextCompat.RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(bluetoothReceiver, bluetoothFilter)
        }
    }

    override fun onPause() {
        nfcHandler?.let {
            // Keeps a pending start and marks an active reader wanted before updateReader turns it
            // off; onResume re-enables it only when readerWanted is set and readerActive is false.
            it.readerWanted = it.readerWanted || it.readerActive
            it.updateReader()
        }
        // Scanning is stopped on every pause, so it does not continue in the background.
        assetBleLocator?.stopScan(true)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Reader mode needs a foreground activity, hence onResume; a missing adapter or disabled
        // NFC returns early and leaves readerWanted set, so the next resume tries again.
        nfcHandler?.takeIf { it.readerWanted && !it.readerActive }?.let { handler ->
            val adapter = NfcAdapter.getDefaultAdapter(handler.activity) ?: return@let
            if (!adapter.isEnabled) return@let
            // Failures from enableReaderMode are swallowed, and the flags change only when it
            // returns normally, so a failed attempt stays wanted.
            runCatching {
                adapter.enableReaderMode(
                    handler.activity,
                    handler,
                    NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_NFC_F or
                        NfcAdapter.FLAG_READER_NFC_V,
                    null
                )
                handler.readerActive = true
                handler.readerWanted = false
            }
        }
    }

    override fun onDestroy() {
        // Connections close first while handlers still exist; sendEvent=false suppresses the
        // disconnected event during teardown.
        closeUsb()
        disconnectBluetooth(sendEvent = false)
        bleGattBridge?.dispose()
        bleGattBridge = null
        nfcHandler?.let {
            it.readerWanted = false
            it.updateReader()
            it.eventSink = null
            it.methodChannel.setMethodCallHandler(null)
            it.eventChannel.setStreamHandler(null)
        }
        nfcHandler = null
        assetBleLocator?.dispose()
        assetBleLocator = null
        // Both receivers were registered unconditionally in onCreate, so each is unregistered
        // exactly once here, just before super.
        unregisterReceiver(usbReceiver)
        unregisterReceiver(bluetoothReceiver)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Routes by request code: 43113 to the BLE bridge, 43114 to the locator, and 43112 to the
        // activity's own pending result. Each pending result is cleared before it is answered, so
        // it is answered only once.
        val bleBridge = bleGattBridge
        if (bleBridge != null && requestCode == BleGattBridge.REQUEST_PERMISSIONS) {
            val pending = bleBridge.permissionResult
            bleBridge.permissionResult = null
            // An empty grantResults array, as when the request is cancelled, counts as denied;
            // [GRANTED, DENIED] also gives false.
            val granted = grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            pending?.success(granted)
            return
        }
        val locator = assetBleLocator
        if (locator != null && requestCode == AssetBleLocator.REQ_PERMS) {
            val pending = locator.pendingPermissionResult
            locator.pendingPermissionResult = null
            val granted = grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            pending?.success(granted)
            return
        }
        // A grant replies true and a denial replies permission_denied; a permission event follows
        // either way, but only when a call was pending.
        if (requestCode == 43112) {
            val result = pendingBluetoothPermissionResult
            pendingBluetoothPermissionResult = null
            if (result != null) {
                val granted = grantResults.isNotEmpty() &&
                    grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    result.success(true)
                } else {
                    result.error("permission_denied", "蓝牙权限被拒绝", null)
                }
                sendBluetoothEvent(
                    mapOf(
                        "type" to "permission",
                        "granted" to granted,
                        "timestamp" to System.currentTimeMillis()
                    )
                )
            }
        }
    }

    // ===================== USB 串口接入层 =====================

    // 组装 USB 设备信息；driver 为 null 表示该设备不是可识别的串口设备。
    fun usbDeviceInfo(device: UsbDevice, driver: UsbSerialDriver?): Map<String, Any?> {
        // Each getter is wrapped because it can throw; the serial number is read only when
        // permission is held, otherwise it is null. Example: vendorId 4660 formats as "0x1234".
        val manufacturerName = runCatching { device.manufacturerName }.getOrNull()
        val productName = runCatching { device.productName }.getOrNull()
        val serialNumber = runCatching {
            if (usbManager.hasPermission(device)) device.serialNumber else null
        }.getOrNull()
        return mapOf(
            "deviceId" to device.deviceId,
            "deviceName" to device.deviceName,
            "vendorId" to device.vendorId,
            "productId" to device.productId,
            "vendorIdHex" to String.format("0x%04X", device.vendorId),
            "productIdHex" to String.format("0x%04X", device.productId),
            "manufacturerName" to manufacturerName,
            "productName" to productName,
            "serialNumber" to serialNumber,
            "permissionGranted" to usbManager.hasPermission(device),
            "portCount" to (driver?.ports?.size ?: 0),
            "supported" to (driver != null),
            "isConnected" to (connectedUsbDeviceId == device.deviceId)
        )
    }

    /**
     * The sink is captured before posting, and success is called on the main thread as Flutter
     * event sinks require.
     */
    fun sendUsbEvent(event: Map<String, Any?>) {
        val sink = usbEventSink ?: return
        mainHandler.post { sink.success(event) }
    }

    // 通过 EventChannel sink 在主线程推送蓝牙事件。
    fun sendBluetoothEvent(event: Map<String, Any?>) {
        val sink = bluetoothEventSink ?: return
        mainHandler.post { sink.success(event) }
    }

    /**
     * Returns null on devices without Bluetooth.
     */
    fun getBluetoothAdapter(): BluetoothAdapter? = bluetoothManager.adapter

    /**
     * Below API 31 these runtime permissions do not exist, so the check passes; on later versions
     * both CONNECT and SCAN must be granted.
     */
    fun hasBluetoothPermissions(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }
        return listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        ).all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Linear search over the currently attached devices; returns null once the device is detached.
     */
    fun findUsbDeviceById(deviceId: Int): UsbDevice? {
        return usbManager.deviceList.values.firstOrNull { it.deviceId == deviceId }
    }

    fun getBluetoothDeviceExtra(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }

    // 先用缓存的 UUID；没有时通过 SDP 拉取，最多等待 5 秒。
    fun fetchUuids(device: BluetoothDevice): Array<ParcelUuid>? {
        // A non-empty cached list skips SDP entirely.
        val cached = device.uuids
        if (cached != null && cached.isNotEmpty()) {
            return cached
        }
        val latch = CountDownLatch(1)
        val uuidReceived = Ref.BooleanRef()
        // The receiver gets the device, the shared flag and the latch, and is registered before
        // the SDP query starts so the reply cannot be missed.
        val receiver = UuidReceiver(device, uuidReceived, latch)
        val filter = IntentFilter(BluetoothDevice.ACTION_UUID)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        return try {
            // When fetchUuidsWithSdp returns false, no wait happens. In both cases device.uuids is
            // returned after up to 5000 ms, and it may still be null.
            if (device.fetchUuidsWithSdp()) {
                latch.await(5000L, TimeUnit.MILLISECONDS)
            }
            device.uuids
        } catch (e: Exception) {
            Log.w(
                "TALTEVIK-BT",
                "BT UUID fetch failed: address=${Redactor.mask(device.address)}, message=${e.message}"
            )
            device.uuids
        } finally {
            // Unregistering runs on every path; runCatching ignores a receiver that is no longer
            // registered.
            runCatching { unregisterReceiver(receiver) }
        }
    }

    fun disconnectBluetooth(sendEvent: Boolean) {
        val address = connectedBluetoothAddress // 先保存旧地址，用于 disconnect 事件回报给 Flutter。

        connectPending = false // 断开时直接清除“连接中”标记。

        // Interrupting is skipped when disconnect runs on the connect thread itself, so that
        // thread does not interrupt itself.
        val thread = connectThread
        connectThread = null // 丢弃连接线程引用，防止后续误操作。
        if (thread != null && thread.isAlive && thread !== Thread.currentThread()) {
            runCatching { thread.interrupt() }
        }

        // ===================== 经典蓝牙断开关键步骤 =====================
        try {
            bluetoothSocket?.close() // 关闭蓝牙连接，释放底层资源。
        } catch (e: Exception) {
        }
        bluetoothSocket = null // 清空连接对象引用。
        connectedBluetoothAddress = null // 清空已连接地址。

        // An event goes out only when requested and when a device had actually been connected.
        if (sendEvent && address != null) {
            sendBluetoothEvent(
                mapOf(
                    "type" to "disconnected",
                    "address" to address,
                    "timestamp" to System.currentTimeMillis()
                )
            )
        }
    }

    // USB 关闭：停止读取、关闭串口和底层 USB 连接。
    fun closeUsb() {
        // The IO manager is stopped first so reading halts before the port beneath it closes, then
        // the port, then the raw connection. Each close swallows its error, so later steps still
        // run and every field ends null.
        try {
            usbIoManager?.stop()
        } catch (e: Exception) {
        }
        usbIoManager = null
        try {
            usbPort?.close()
        } catch (e: Exception) {
        }
        usbPort = null
        try {
            usbConnection?.close()
        } catch (e: Exception) {
        }
        usbConnection = null
        connectedUsbDeviceId = null
    }

    fun bluetoothDeviceInfo(device: BluetoothDevice): Map<String, Any?> {
        // Any failure, or null uuids, yields an empty list, which makes supportsSpp false.
        val uuids = runCatching { device.uuids?.map { it.toString() } ?: emptyList() }
            .getOrDefault(emptyList<String>())
        // supportsSpp matches the SPP serial UUID case-insensitively; isConnected needs both an
        // address match and a socket that reports connected.
        return mapOf(
            "address" to device.address,
            "name" to (safeDeviceName(device) ?: device.address),
            "bondState" to device.bondState,
            "type" to device.type,
            "uuids" to uuids,
            "supportsSpp" to uuids.any { it.equals("00001101-0000-1000-8000-00805F9B34FB", ignoreCase = true) },
            "isConnected" to (device.address == connectedBluetoothAddress && bluetoothSocket?.isConnected == true)
        )
    }

    // 经典蓝牙写入：写入成功后把回显事件推给 Flutter。
    fun writeBluetooth(data: ByteArray, result: MethodChannel.Result) {
        // A local snapshot keeps the socket stable if disconnectBluetooth clears the field
        // meanwhile.
        val socket = bluetoothSocket
        if (socket != null && socket.isConnected) {
            try {
                socket.outputStream.write(data)
                socket.outputStream.flush()
                // The address is masked before logging.
                Log.i(
                    "TALTEVIK-BT",
                    "BT data sent: address=${Redactor.mask(connectedBluetoothAddress)}, size=${data.size}"
                )
                // The payload is echoed three ways; text decodes as UTF-8, so invalid bytes become
                // replacement characters. Example: bytes 0x41 0x0A give text "A\n", hex "41 0A"
                // and base64 "QQo=".
                sendBluetoothEvent(
                    mapOf(
                        "type" to "write",
                        "address" to connectedBluetoothAddress,
                        "text" to String(data, StandardCharsets.UTF_8),
                        "hex" to data.joinToString(" ") { String.format("%02X", it) },
                        "base64" to Base64.encodeToString(data, Base64.NO_WRAP),
                        "size" to data.size,
                        "timestamp" to System.currentTimeMillis()
                    )
                )
                // Replies with the byte count; the socket is left open on both success and
                // write_failed.
                result.success(data.size)
                return
            } catch (e: Exception) {
                result.error("write_failed", e.message, null)
                return
            }
        }
        // Reached when the socket is null or not connected.
        result.error("not_open", "蓝牙串口未连接", null)
    }

    // USB 写入：先做连接校验，再把字节写进当前串口句柄。
    fun writeUsb(data: ByteArray, result: MethodChannel.Result) {
        // Only a null port is rejected here; the connection state is not checked as it is for
        // Bluetooth.
        val port = usbPort
        if (port == null) {
            result.error("not_open", "串口未连接", null)
            return
        }
        try {
            // Write timeout is 2000 ms; a timeout or I/O error is reported as write_failed with
            // the exception message, and no write event is sent.
            port.write(data, 2000)
            sendUsbEvent(
                mapOf(
                    "type" to "write",
                    "deviceId" to connectedUsbDeviceId,
                    "text" to String(data, StandardCharsets.UTF_8),
                    "hex" to data.joinToString(" ") { String.format("%02X", it) },
                    "base64" to Base64.encodeToString(data, Base64.NO_WRAP),
                    "size" to data.size,
                    "timestamp" to System.currentTimeMillis()
                )
            )
            result.success(data.size)
        } catch (e: Exception) {
            result.error("write_failed", e.message, null)
        }
    }
}
