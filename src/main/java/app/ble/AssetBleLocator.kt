/*
 * Bridges Flutter to Android BLE for locating tags. Dart uses the MethodChannel to check or
 * request permissions, start and stop a scan, or make one tag alert. Scan callbacks pass each
 * advertisement to handleScanResult, which filters it by target MAC and tenant iBeacon UUID and
 * pushes sighting maps through sendEvent to the EventChannel sink. An alert connects GATT,
 * discovers services and writes the pending payload to the alert characteristic. The write
 * callback, a disconnect, failConnect or the timeout then answers the pending Result, and each
 * path clears the field before answering so that a later path finds it null.
 */
package app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.taltevik.taltevik_mobile.MainActivity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

import java.util.Locale
import java.util.UUID

/**
 * 寻物标签的蓝牙定位 Handler：
 * — `MethodChannel` 负责开关扫描、设置目标 MAC 列表，以及对单台标签触发 GATT 响铃（level 0–2）；
 * — `EventChannel` 把命中目标 MAC 的 `ScanResult` 推回 Dart。
 *
 * UUID：
 * — Immediate Alert Service：`0x1802`
 * — Alert Level Characteristic：`0x2A06`
 * — Payload 字节：`payloadBytes`，或 `[level]`，level ∈ 0..2
 *
 * 设计说明：
 * — 触发前会停止扫描；
 * — 成功/失败走回调，`MethodChannel.Result` 用完即置空。
 */
@SuppressLint("MissingPermission")
class AssetBleLocator(
  private val activity: MainActivity,
  messenger: BinaryMessenger
) : MethodCallHandler, EventChannel.StreamHandler {

  companion object {
    @JvmField val SERVICE_UUID: UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb")
    @JvmField val CHARACTERISTIC_UUID: UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb")

    private const val CHANNEL = "com.taltevik.taltevik_mobile/asset_ble_locator"
    private const val EVENT_CHANNEL = "com.taltevik.taltevik_mobile/asset_ble_locator_events"
    const val REQ_PERMS = 43114
    /**
     * Posted just before connectGatt and removed by every path that answers the pending alert
     * Result.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000L

    /**
     * Parse one BLE advertisement into an `{type:"sighting", mac, rssi, ...}`
     * map and push it through the EventChannel.
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun handleScanResult(locator: AssetBleLocator, result: ScanResult) {
      // Filtering runs before any parsing. An empty targetMacs lets every device through;
      // otherwise the upper-cased address must be in the set, which startScan fills with
      // upper-cased entries.
      val device = result.device ?: return
      val mac = device.address.uppercase(Locale.US)
      if (locator.targetMacs.isNotEmpty() && !locator.targetMacs.contains(mac)) return

      // iBeacon 解析：company id 0x004C，data = 02 15 <UUID 16B> <major 2B> <minor 2B> <tx 1B>
      val manufSpecific = result.scanRecord?.getManufacturerSpecificData(0x004C)
      var ibeaconUuid: String? = null
      var major: Int? = null
      var minor: Int? = null
      var txPower: Int? = null
      // Only data of at least 23 bytes that starts with 0x02 0x15 is parsed. Any other data leaves
      // the iBeacon fields null, but it is still reported as mfg_data below.
      if (manufSpecific != null && manufSpecific.size >= 23 &&
        (manufSpecific[0].toInt() and 0xFF) == 0x02 &&
        (manufSpecific[1].toInt() and 0xFF) == 0x15
      ) {
        // Folds the eight bytes starting at i into a Long, big-endian. Bytes 2..9 form the high
        // half of the UUID and bytes 10..17 the low half.
        fun bigEndianLong(i: Int): Long {
          var v = 0L
          for (b in manufSpecific.sliceArray(i until i + 8)) v = (v shl 8) or (b.toLong() and 0xFF)
          return v
        }

        val hi = bigEndianLong(2)
        val lo = bigEndianLong(10)
        ibeaconUuid = UUID(hi, lo).toString().lowercase(Locale.US)
        // Major and minor are unsigned 16-bit big-endian values: bytes 0x01 0x02 give 258.
        major = ((manufSpecific[18].toInt() and 0xFF) shl 8) or (manufSpecific[19].toInt() and 0xFF)
        minor = ((manufSpecific[20].toInt() and 0xFF) shl 8) or (manufSpecific[21].toInt() and 0xFF)
        // Kept as a signed byte, so 0xC5 gives -59.
        txPower = manufSpecific[22].toInt()
      }

      // 租户过滤：tenantUuid 不空则只放行本租户 iBeacon。
      if (locator.tenantUuid.isNotEmpty() && ibeaconUuid != locator.tenantUuid) return

      // linkedMapOf keeps keys in insertion order. Optional keys are added only when parsed, so
      // Dart sees them as absent rather than null.
      val payload: MutableMap<String, Any?> = linkedMapOf(
        "type" to "sighting",
        "mac" to mac,
        "rssi" to result.rssi
      )
      if (ibeaconUuid != null) payload["ibeacon_uuid"] = ibeaconUuid
      if (major != null) payload["major"] = major
      if (minor != null) payload["minor"] = minor
      if (txPower != null) payload["tx_power_dbm"] = txPower
      if (manufSpecific != null) payload["mfg_data"] = manufSpecific
      locator.sendEvent(payload)
    }
  }


  /**
   * Schedules both timeouts and delivers every event to Dart on the main looper.
   */
  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  private val bluetoothManager =
    activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

  private val methodChannel = MethodChannel(messenger, CHANNEL)
  private val eventChannel = EventChannel(messenger, EVENT_CHANNEL)
  /**
   * Set by onListen and cleared by onCancel and dispose. While it is null, events are dropped
   * rather than queued.
   */
  private var eventSink: EventSink? = null

  /**
   * True only between a successful startScan call and stopScan, so the scanner is stopped at most
   * once per scan.
   */
  @JvmField var scanning = false
  private var targetMacs: Set<String> = emptySet()
  // 非空时只放行该 iBeacon UUID 的广播。
  private var tenantUuid: String = ""

  /**
   * Each pending Result is non-null while a request of its kind is open, and it also acts as the
   * busy flag for new requests.
   */
  @JvmField var pendingPermissionResult: MethodChannel.Result? = null
  @JvmField var pendingConnectResult: MethodChannel.Result? = null
  @JvmField var pendingPayload: ByteArray? = null
  /**
   * Assigned by triggerAlert. Only closeGatt releases it.
   */
  @JvmField var gatt: BluetoothGatt? = null

  init {
    methodChannel.setMethodCallHandler(this)
    eventChannel.setStreamHandler(this)
  }

  /**
   * The scan and its timeout stop first. Pending Results are then answered with a disposed error
   * before being dropped. Last, the GATT link closes and both channel handlers are unregistered.
   */
  fun dispose() {
    stopScan(notify = false)
    mainHandler.removeCallbacks(connectTimeoutTask)

    pendingPermissionResult?.error("disposed", "页面已关闭", null)
    pendingPermissionResult = null
    pendingConnectResult?.error("disposed", "页面已关闭", null)
    pendingConnectResult = null
    pendingPayload = null

    closeGatt()
    eventSink = null
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "hasPermissions" -> result.success(hasBluetoothPermissions())
      "requestPermissions" -> {
        // Permissions already granted answer true at once without touching
        // pendingPermissionResult.
        if (hasBluetoothPermissions()) {
          result.success(true)
          return
        }
        if (pendingPermissionResult != null) {
          result.error("busy", "已有蓝牙权限请求正在处理", null)
          return
        }
        // MainActivity.onRequestPermissionsResult clears and answers it for REQ_PERMS, and
        // dispose answers it with disposed.
        pendingPermissionResult = result
        // S+ 需要 SCAN + CONNECT；更低版本只要精确定位
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
          arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        ActivityCompat.requestPermissions(activity, perms, REQ_PERMS)
      }
      "startScan" -> {
        if (!hasBluetoothPermissions()) {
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

        // Silently stops any running scan and cancels its timeout, so a new startScan replaces the
        // old scan without a scan_stopped event.
        stopScan(notify = false)

        val rawMacs = call.argument<List<String>>("targetMacs")
        // Trimmed and upper-cased to match handleScanResult, so " aa:bb:cc:dd:ee:ff " becomes
        // "AA:BB:CC:DD:EE:FF". Blank entries are dropped, and a missing list means no MAC filter.
        targetMacs = rawMacs?.mapNotNull {
          val m = it.trim().uppercase(Locale.US)
          if (m.isEmpty()) null else m
        }?.toSet() ?: emptySet()
        // Lower-cased to match the lower-case UUID string built from the advertisement. A blank or
        // missing value turns the tenant filter off.
        tenantUuid = call.argument<String>("tenantUuid")?.trim()?.lowercase(Locale.US) ?: ""

        // Clamped to 2–120 s: a missing value gives 20000, 500 gives 2000 and 300000 gives 120000.
        val durationMs = (call.argument<Int>("timeoutMs") ?: 20_000).toLong().coerceIn(2_000L, 120_000L)
        val settings = ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
          .build()

        try {
          // No scan filters are passed, so every advertisement reaches handleScanResult and all
          // filtering happens there.
          scanner.startScan(null, settings, scanCallback)
          // Set only after startScan returns, so a call that throws leaves scanning false and
          // posts no timeout.
          scanning = true
          mainHandler.postDelayed(scanTimeoutTask, durationMs)
          result.success(true)
        } catch (e: SecurityException) {
          result.error("permission_denied", e.message ?: "缺少蓝牙扫描权限", null)
        } catch (e: Exception) {
          result.error("scan_failed", e.message ?: e.javaClass.simpleName, null)
        }
      }
      "stopScan" -> {
        // Answers true even when no scan was running; the scan_stopped event is sent only if one
        // was.
        stopScan(notify = true)
        result.success(true)
      }
      "triggerAlert" -> {
        if (!hasBluetoothPermissions()) {
          result.error("permission_denied", "缺少蓝牙连接权限", null)
          return
        }
        val adapter = bluetoothManager.adapter
        val address = (call.argument<String>("address"))?.trim()?.uppercase(Locale.US)
        if (adapter == null || !adapter.isEnabled || address.isNullOrEmpty()) {
          result.error("bad_args", "蓝牙不可用或标签地址为空", null)
          return
        }
        if (pendingConnectResult != null) {
          result.error("busy", "正在触发其他标签响铃", null)
          return
        }

        // 优先使用 payloadBytes；未提供或为空时用 `level`（0–2）的单字节 payload。
        val levelArg = call.argument<Int>("level") ?: 2
        // Out-of-range levels are clamped: 5 becomes 2 and -1 becomes 0.
        val level = levelArg.coerceIn(0, 2)
        val payloadArg = call.argument<ByteArray>("payloadBytes")
        pendingPayload = if (payloadArg != null && payloadArg.isNotEmpty()) payloadArg
          else byteArrayOf(level.toByte())

        val device = try {
          // A malformed address throws IllegalArgumentException here, before the scan or any
          // connection is touched.
          adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
          pendingPayload = null
          result.error("bad_args", "无效的 BLE MAC 地址", null)
          return
        }

        // 先停扫描并关闭旧连接。
        stopScan(notify = true)
        closeGatt()

        // The Result is stored and the timeout posted before connectGatt, so failConnect can
        // answer a failure inside it and remove the timeout.
        pendingConnectResult = result
        mainHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS)

        gatt = try {
          device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
          failConnect("permission_denied", e.message ?: "缺少蓝牙连接权限")
          null
        }
        // Checking pendingConnectResult keeps a SecurityException that failConnect has already
        // answered from being answered a second time.
        if (gatt == null && pendingConnectResult != null) {
          failConnect("connect_failed", "无法连接寻物标签")
        }
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Android S and later need both scan and connect permissions, while earlier versions need fine
   * location. Every listed permission must be granted.
   */
  private fun hasBluetoothPermissions(): Boolean {
    val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    return perms.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
  }

  fun stopScan(notify: Boolean) {
    // Always cancels the scan timeout, even when no scan is running.
    mainHandler.removeCallbacks(scanTimeoutTask)
    if (!scanning) return
    scanning = false
    runCatching {
      bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }
    if (notify) {
      sendEvent(mapOf("type" to "scan_stopped"))
    }
  }

  fun closeGatt() {
    // The field is cleared before disconnect and close, so a nested call finds null and does
    // nothing. Errors from each step are ignored separately, so close still runs if disconnect
    // throws.
    val g = gatt
    gatt = null
    if (g != null) {
      runCatching {
        g.disconnect()
      }
      runCatching {
        g.close()
      }
    }
  }

  fun sendEvent(map: Map<String, Any?>) {
    // Captures the sink now and posts the call to the main looper, so callbacks on other threads
    // can send events. With no listener, the event is dropped.
    val sink = eventSink ?: return
    mainHandler.post { sink.success(map) }
  }

  // 扫描时长耗尽：停止扫描并通知 Dart
  @JvmField val scanTimeoutTask = AlertTimeoutRunnable(this, 0)

  @JvmField val connectTimeoutTask = AlertTimeoutRunnable(this, 1)

  /**
   * The common failure exit cancels the timeout, clears the pending state and closes GATT before
   * answering. If the Result was already taken, it answers nothing, so a second call does no harm.
   */
  fun failConnect(code: String, message: String) {
    mainHandler.removeCallbacks(connectTimeoutTask)
    val result = pendingConnectResult
    pendingConnectResult = null
    pendingPayload = null
    closeGatt()
    result?.error(code, message, null)
  }

  private val scanCallback = BleScanCallback(0, this)

  private val gattCallback = AlertGattCallback(this)

  override fun onListen(arguments: Any?, events: EventSink) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }
}
