/*
 * Connects a Flutter method channel and event channel to Android BLE. Dart calls scan, connect,
 * disconnect, write and read methods, and scan hits, connection state, bonding and characteristic
 * data return as map events. A scan and a connect never run together: connect stops any scan,
 * closes the previous GATT and increments a generation counter that tags later events. GATT reads
 * and writes go through a queue with one operation in flight, and each has a posted timeout. If an
 * operation fails for authentication or encryption, one bond per connection may be started, and
 * the operation stays current under a longer timeout.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.taltevik.taltevik_mobile.MainActivity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID

/**
 * Registers itself on both channels and registers the bond receiver at construction; dispose
 * detaches all three.
 */
class BleGattBridge(
    internal val activity: MainActivity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

  /**
   * Every timeout is posted to this main-looper handler, and sendEvent posts through it, so the
   * event sink is only called on the main thread.
   */
  @JvmField val handler = Handler(Looper.getMainLooper())
  internal val bluetoothManager =
      activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
  internal val methodChannel = MethodChannel(messenger, CHANNEL)
  internal val eventChannel = EventChannel(messenger, EVENT_CHANNEL)

  /**
   * Null while Dart is not listening; events sent during that time are dropped.
   */
  internal var eventSink: EventChannel.EventSink? = null
  /**
   * A non-null value means a permission request is in flight, so a second requestPermissions call
   * gets a busy error.
   */
  internal var permissionResult: MethodChannel.Result? = null
  @JvmField var scanning = false
  /**
   * Prefixes are upper-cased when matched, so their case here does not matter; each startScan
   * replaces the list.
   */
  internal var namePrefixes = listOf("YIY-BOX-", "AWA-BOX-", "YIY-AWA-", "YIY-2050-")
  /**
   * A scan hit is reported if its name starts with a prefix or it advertises this service; null
   * turns off the service test.
   */
  internal var serviceFilter: UUID? = null
  @JvmField val scanTimeout = ConnectTimeoutRunnable(this, 0)

  @JvmField var gatt: BluetoothGatt? = null
  @JvmField var connectedAddress: String? = null
  @JvmField var serviceUuid: UUID? = null
  @JvmField var cmdUuid: UUID? = null
  @JvmField var statusUuid: UUID? = null
  @JvmField var recordUuid: UUID? = null
  @JvmField var cmdCharacteristic: BluetoothGattCharacteristic? = null
  @JvmField var statusCharacteristic: BluetoothGattCharacteristic? = null
  /**
   * A non-null value marks a connect in progress, and a second connect is rejected with busy.
   */
  @JvmField var connectResult: MethodChannel.Result? = null
  /**
   * Incremented once per connect attempt and attached to connecting, bonding, data and
   * disconnected events.
   */
  @JvmField var generation = 0L
  /**
   * Requested MTU clamped to 23..517 on connect: a request of 1000 becomes 517 and a request of 10
   * becomes 23.
   */
  @JvmField var negotiatedMtu = MAX_MTU
  @JvmField var defaultMtu = DEFAULT_MTU

  @JvmField val connectTimeout = ConnectTimeoutRunnable(this, 1)
  /**
   * FIFO of queued reads and writes; only currentOp is started, so at most one GATT operation is
   * outstanding.
   */
  internal val pendingOps = ArrayDeque<GattOperation>()
  /**
   * Non-null while an operation's callback is awaited; runNextOp only starts the next one when
   * this is null.
   */
  @JvmField var currentOp: GattOperation? = null
  @JvmField val opTimeout = ConnectTimeoutRunnable(this, 2)

  // 操作因认证 / 加密不足失败时，每次连接最多自动发起一次配对。
  internal var bondAttempts = 0
  @JvmField var bondingAddress: String? = null
  /**
   * Set from the bond attempt onward; while it is true, a further auth failure fails the operation
   * instead of bonding again.
   */
  @JvmField var bondPending = false

  internal val bondReceiver = BondStateReceiver(this)
  /**
   * Keeps dispose from unregistering the receiver twice.
   */
  internal var receiverRegistered = false

  init {
    methodChannel.setMethodCallHandler(this)
    eventChannel.setStreamHandler(this)
    if (!receiverRegistered) {
      ContextCompat.registerReceiver(
          activity, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
          ContextCompat.RECEIVER_EXPORTED,
      )
      receiverRegistered = true
    }
  }

  internal val scanCallback = BleScanCallback(1, this)
  internal val gattCallback = GattCallbackRelay(this)

  /**
   * Stops the scan and connect timer, fails any pending connect reply, closes the GATT without a
   * disconnected event, then detaches the receiver and the channel handlers.
   */
  fun dispose() {
    stopScan(emitStopped = false)
    handler.removeCallbacks(connectTimeout)
    val pendingConnect = connectResult
    if (pendingConnect != null) {
      connectResult = null
      pendingConnect.error("connect_cancelled", "已取消连接外挂盒", null)
    }
    resetConnection(reason = null, emitDisconnected = false)
    if (receiverRegistered) {
      // runCatching because unregistering a receiver that is not registered throws.
      runCatching { activity.unregisterReceiver(bondReceiver) }
      receiverRegistered = false
    }
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "isBluetoothEnabled" -> result.success(runCatching {
        bluetoothManager.adapter?.isEnabled == true
      }.getOrDefault(false))
      "hasPermissions" -> result.success(hasBlePermissions())
      "requestPermissions" -> {
        if (hasBlePermissions()) {
          result.success(true)
          return
        }
        if (permissionResult != null) {
          result.error("busy", "已有蓝牙权限请求正在处理", null)
          return
        }
        permissionResult = result
        // The result is kept in permissionResult and not answered here.
        ActivityCompat.requestPermissions(activity, blePermissions(), REQUEST_PERMISSIONS)
      }
      "startScan" -> {
        if (!hasBlePermissions()) {
          result.error("permission_denied", "缺少蓝牙扫描权限", null)
          return
        }
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
          result.error("bluetooth_off", "蓝牙未开启", null)
          return
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
          result.error("ble_unavailable", "当前设备不支持 BLE 扫描", null)
          return
        }
        // Silently stops any running scan so the new scan replaces it without a scan_stopped
        // event.
        stopScan(emitStopped = false)
        // Trims prefixes and drops blank ones; if none remain, uses namePrefix (default
        // "AWA-BOX-") plus "YIY-BOX-", deduplicated, so a namePrefix of "YIY-BOX-" leaves a single
        // entry.
        namePrefixes = call.argument<List<String>>("namePrefixes")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
            .ifEmpty {
              listOf(
                call.argument<String>("namePrefix") ?: "AWA-BOX-",
                "YIY-BOX-",
              ).distinct()
            }
        // An unparseable UUID becomes null, which turns off service matching instead of failing
        // the call.
        serviceFilter = parseUuid(call.argument<String>("serviceUuid"))
        // A missing timeoutMs uses 12 s.
        val timeout = call.argument<Int>("timeoutMs")?.toLong() ?: SCAN_TIMEOUT_MS
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
          // No platform filter is passed, so every result reaches onScanResult, which applies the
          // name and service tests.
          scanner.startScan(null, settings, scanCallback)
          scanning = true
          handler.postDelayed(scanTimeout, timeout)
          result.success(true)
        } catch (e: SecurityException) {
          result.error("permission_denied", e.message ?: "缺少蓝牙扫描权限", null)
        } catch (e: Exception) {
          result.error("scan_failed", e.message ?: e.javaClass.simpleName, null)
        }
      }
      "stopScan" -> {
        stopScan(emitStopped = true)
        result.success(true)
      }
      "connect" -> {
        if (!hasBlePermissions()) {
          result.error("permission_denied", "缺少蓝牙连接权限", null)
          return
        }
        val address = call.argument<String>("address")
        val adapter = bluetoothManager.adapter
        if (address.isNullOrBlank() || adapter == null) {
          result.error("bad_args", "缺少设备地址或蓝牙不可用", null)
          return
        }
        if (connectResult != null) {
          result.error("busy", "正在连接其他外挂盒", null)
          return
        }
        // 扫描与连接互斥。
        stopScan(emitStopped = true)
        // Closes any previous GATT and fails its queued ops before generation changes, so late
        // callbacks for the old gatt no longer match this.gatt.
        resetConnection(reason = null, emitDisconnected = false)
        generation += 1
        negotiatedMtu = (call.argument<Int>("mtu") ?: MAX_MTU).coerceIn(DEFAULT_MTU, MAX_MTU)
        serviceUuid = parseUuid(call.argument<String>("serviceUuid"))
        cmdUuid = parseUuid(call.argument<String>("cmdUuid"))
        statusUuid = parseUuid(call.argument<String>("statusUuid"))
        recordUuid = parseUuid(call.argument<String>("recordUuid"))
        // Checked after the reset and the generation bump, so a bad_args reply still leaves the
        // previous connection closed.
        if (serviceUuid == null || cmdUuid == null || statusUuid == null || recordUuid == null) {
          result.error("bad_args", "缺少 GATT UUID", null)
          return
        }
        val device: BluetoothDevice = try {
          adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
          result.error("bad_args", "设备地址格式不正确", null)
          return
        }
        // Stored before connectGatt so failConnect can answer it if the attempt fails.
        connectResult = result
        connectedAddress = address
        bondingAddress = address
        bondPending = false
        // Bond state is reset per connection, allowing one bond attempt on this connection.
        bondAttempts = 0
        defaultMtu = DEFAULT_MTU
        sendEvent(mapOf("type" to "connecting", "address" to address, "generation" to generation))
        // The 20 s connect timeout is armed before the connection attempt starts.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
        gatt = try {
          // autoConnect false makes a direct connection attempt; TRANSPORT_LE forces the LE
          // transport.
          device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
          failConnect("permission_denied", e.message ?: "缺少蓝牙连接权限")
          return
        }
        // Only fails if the reply has not already been consumed.
        if (gatt == null && connectResult != null) {
          failConnect("connect_failed", "无法发起 GATT 连接")
        }
      }
      "disconnect" -> {
        handler.removeCallbacks(connectTimeout)
        connectResult?.error("connect_cancelled", "已取消连接外挂盒", null)
        connectResult = null
        // Emits disconnected only if a GATT existed.
        resetConnection(reason = null, emitDisconnected = true)
        result.success(true)
      }
      "writeCommand" -> {
        val data = call.argument<ByteArray>("data")
        val characteristic = cmdCharacteristic
        if (gatt == null || characteristic == null) {
          result.error("not_connected", "外挂盒未连接", null)
          return
        }
        if (data == null || data.isEmpty()) {
          result.error("bad_args", "指令为空", null)
          return
        }
        // The reply result is handed to the op and is not answered here.
        enqueueOp(WriteCommand(this, characteristic, data, result))
      }
      "readStatus" -> {
        val characteristic = statusCharacteristic
        if (gatt == null || characteristic == null) {
          result.error("not_connected", "外挂盒未连接", null)
          return
        }
        enqueueOp(ReadStatusOp(this, characteristic, result))
      }
      else -> result.notImplemented()
    }
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /**
   * Data from any other characteristic is dropped.
   */
  fun onCharacteristicData(uuid: UUID, data: ByteArray) {
    val type = when (uuid) {
      statusUuid -> "status"
      recordUuid -> "record"
      else -> return
    }
    sendEvent(mapOf("type" to type, "data" to data, "generation" to generation))
  }

  fun onScanResult(result: ScanResult) {
    val device = result.device ?: return
    val scanRecord = result.scanRecord
    // Uses the advertised name first, then the device name (runCatching, since reading it can
    // throw without permission), else an empty string that matches no non-empty prefix.
    val name = scanRecord?.deviceName
        ?: runCatching { device.name }.getOrNull()
        ?: ""
    val advertisedServices =
        scanRecord?.serviceUuids?.map { it.uuid.toString().uppercase(Locale.ROOT) } ?: emptyList()
    val matchesName =
        name.uppercase(Locale.ROOT).let { upperName ->
          namePrefixes.any { prefix -> upperName.startsWith(prefix.uppercase(Locale.ROOT)) }
        }
    // With no service filter, matchesService is false and only the name decides.
    val matchesService = serviceFilter?.let {
      advertisedServices.any { s -> s.equals(it.toString(), ignoreCase = true) }
    } ?: false
    if (!matchesName && !matchesService) return
    sendEvent(
      mapOf(
        "type" to "scan_result",
        "address" to device.address,
        "name" to name,
        "rssi" to result.rssi,
        "serviceUuids" to advertisedServices,
      ),
    )
  }

  /**
   * Receives each read/write completion status; callbacks from a stale gatt, or with no current
   * op, are ignored.
   */
  fun onOperationFinished(status: Int, gatt: BluetoothGatt) {
    if (gatt != this.gatt) return
    val op = currentOp ?: return
    if (status == BluetoothGatt.GATT_SUCCESS) {
      // A success resets bondAttempts, so a later auth failure on the same connection may bond
      // again.
      bondAttempts = 0
      op.succeed()
      handler.removeCallbacks(opTimeout)
      currentOp = null
      runNextOp()
      return
    }
    // 认证不足、加密不足或认证失败（0x89）时可尝试配对后重试。
    val needsBond = status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
        status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ||
        status == 137
    val device = gatt.device
    // Fails the op outright if the status is not auth-related, a bond is already pending, the one
    // attempt is used up, or the device is already bonded.
    if (!needsBond || bondPending || bondAttempts >= 1 ||
        device.bondState == BluetoothDevice.BOND_BONDED) {
      op.fail("gatt_error", "${op.name} 失败（GATT 状态码 $status）")
      handler.removeCallbacks(opTimeout)
      currentOp = null
      runNextOp()
      return
    }
    // Otherwise the op stays current rather than failing; its timeout and any pending connect
    // timeout are both extended to 60 s to allow time for pairing.
    bondPending = true
    bondAttempts++
    bondingAddress = device.address
    handler.removeCallbacks(opTimeout)
    handler.postDelayed(opTimeout, BOND_OP_TIMEOUT_MS)
    if (connectResult != null) {
      handler.removeCallbacks(connectTimeout)
      handler.postDelayed(connectTimeout, BOND_OP_TIMEOUT_MS)
    }
    sendEvent(mapOf("type" to "bonding", "address" to device.address, "generation" to generation))
    // createBond is called only when the device is unbonded; if it is already bonding, the op just
    // waits under the extended timeout.
    if (device.bondState == BluetoothDevice.BOND_NONE) {
      val started = try {
        device.createBond()
      } catch (e: SecurityException) {
        false
      }
      // If the bond cannot start, bondPending is cleared and the queue moves on, leaving
      // bondAttempts at 1 for this connection.
      if (!started) {
        bondPending = false
        op.fail("bond_failed", "无法发起蓝牙安全配对，请在弹窗或系统设置确认配对后重试")
        handler.removeCallbacks(opTimeout)
        currentOp = null
        runNextOp()
      }
    }
  }

  /**
   * Fails the current and queued ops with disconnected, then closes the GATT. With no gatt and an
   * empty queue it only clears bond state and the address, and emits nothing.
   */
  fun resetConnection(reason: String?, emitDisconnected: Boolean) {
    handler.removeCallbacks(opTimeout)
    bondPending = false
    bondAttempts = 0
    bondingAddress = null
    val op = currentOp
    currentOp = null
    op?.fail("disconnected", "外挂盒已断开")
    while (pendingOps.isNotEmpty()) {
      pendingOps.poll()?.fail("disconnected", "外挂盒已断开")
    }
    val oldGatt = gatt
    gatt = null
    cmdCharacteristic = null
    statusCharacteristic = null
    if (oldGatt != null) {
      // Separate runCatching calls so close still runs if disconnect throws.
      runCatching { oldGatt.disconnect() }
      runCatching { oldGatt.close() }
    }
    // The address is read before it is cleared so the event can carry it.
    val address = connectedAddress
    if (emitDisconnected && oldGatt != null) {
      sendEvent(
        mapOf(
          "type" to "disconnected",
          "address" to address,
          "message" to reason,
          "generation" to generation,
        ),
      )
    }
    connectedAddress = null
  }

  fun sendEvent(event: Map<String, Any?>) {
    val sink = eventSink ?: return
    // Posting keeps delivery on the main looper even when the caller runs on another thread.
    handler.post { sink.success(event) }
  }

  fun emitError(code: String, message: String) {
    Log.w(TAG, "$code: $message")
    // Error events carry no generation.
    sendEvent(mapOf("type" to "error", "code" to code, "message" to message))
  }

  fun enqueueOp(op: GattOperation) {
    pendingOps.add(op)
    // If an op is already in flight, the new one waits until onOperationFinished or a timeout
    // calls runNextOp.
    if (currentOp == null) runNextOp()
  }

  /**
   * Answers the pending connect reply if there is one; otherwise reports the failure as an error
   * event.
   */
  fun failConnect(code: String, message: String) {
    handler.removeCallbacks(connectTimeout)
    val pendingConnect = connectResult
    connectResult = null
    resetConnection(reason = null, emitDisconnected = false)
    if (pendingConnect != null) {
      pendingConnect.error(code, message, null)
      return
    }
    emitError(code, message)
  }

  /**
   * Loops until one op starts. Ops polled while there is no gatt fail with not_connected; an op
   * whose start returns false or throws SecurityException fails with gatt_busy, and the next op is
   * tried.
   */
  fun runNextOp() {
    if (currentOp != null) return
    while (currentOp == null) {
      val op = pendingOps.poll() ?: return
      if (gatt == null) {
        op.fail("not_connected", "外挂盒未连接")
        continue
      }
      currentOp = op
      val started = try {
        op.start()
      } catch (e: SecurityException) {
        false
      }
      if (started) {
        // 60 s while the device is bonding, otherwise 10 s.
        val timeout = if (gatt?.device?.bondState == BluetoothDevice.BOND_BONDING) {
          BOND_OP_TIMEOUT_MS
        } else {
          OP_TIMEOUT_MS
        }
        handler.postDelayed(opTimeout, timeout)
        return
      } else {
        currentOp = null
        op.fail("gatt_busy", "GATT 操作发起失败（${op.name}）")
      }
    }
  }

  internal fun hasBlePermissions(): Boolean =
      blePermissions().all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

  /**
   * Android 12 and later need the scan and connect permissions; older versions need fine location.
   */
  private fun blePermissions(): Array<String> =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
      } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
      }

  fun stopScan(emitStopped: Boolean) {
    // The timer is removed even when no scan is running, so a stale timeout cannot fire.
    handler.removeCallbacks(scanTimeout)
    if (scanning) {
      scanning = false
      runCatching { bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
      if (emitStopped) {
        sendEvent(mapOf("type" to "scan_stopped"))
      }
    }
  }

  companion object {
    /** Client Characteristic Configuration 描述符。 */
    @JvmField val CLIENT_CONFIG_DESCRIPTOR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private const val TAG = "LabBox-BLE"
    private const val CHANNEL = "com.taltevik.taltevik_mobile/ble_gatt"
    private const val EVENT_CHANNEL = "com.taltevik.taltevik_mobile/ble_gatt_events"
    const val REQUEST_PERMISSIONS = 43113
    private const val DEFAULT_MTU = 23
    private const val MAX_MTU = 517
    private const val SCAN_TIMEOUT_MS = 12_000L
    private const val CONNECT_TIMEOUT_MS = 20_000L
    const val OP_TIMEOUT_MS = 10_000L
    const val BOND_OP_TIMEOUT_MS = 60_000L

    /**
     * A null or malformed string gives null instead of throwing.
     */
    fun parseUuid(value: String?): UUID? =
        if (value == null) null else runCatching { UUID.fromString(value) }.getOrNull()
  }
}
