/*
 * Drives MainActivity's Bluetooth LE GATT bridge under Robolectric through DartSide, calling
 * methods on the ble_gatt channel and reading what arrives on ble_gatt_events. setUp grants scan
 * and connect permissions and turns the shadow adapter on before each test. The helpers play the
 * remote box: box builds a service, connect calls the bridge and, when given a service, lets the
 * shadow GATT accept the link, and tests then fire callbacks on the captured GattCallback by hand.
 * Timeouts are checked by idling the paused main looper with advance. types drains the recorded
 * events, so each call sees only what arrived since the last drain.
 */
package com.taltevik.taltevik_mobile;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import app.ble.BleGattBridge;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleGattBridgeTest {
    /**
     * UUIDs of the service and of its command, status and record characteristics, which the tests
     * pass to connect, plus the one remote address every box uses.
     */
    static final String SVC = "0000fff0-0000-1000-8000-00805f9b34fb", CMD = "0000fff1-0000-1000-8000-00805f9b34fb",
        STA = "0000fff2-0000-1000-8000-00805f9b34fb", REC = "0000fff3-0000-1000-8000-00805f9b34fb",
        ADDR = "AA:BB:CC:DD:EE:01";
    /**
     * Value a characteristic's client config descriptor holds once the bridge has enabled its
     * notifications; it is also the last written bytes right after ready, because the subscription
     * writes come last.
     */
    static final byte[] ON = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

    MainActivity activity;
    DartSide dart;
    BleGattBridge bridge;
    BluetoothAdapter adapter;
    BluetoothGatt gatt;
    /**
     * Reassigned by box on each call, so they always refer to the characteristics of the most
     * recently built service; gatt is captured by connect.
     */
    BluetoothGattCharacteristic cmd, sta, rec;

    @Before
    public void setUp() {
        // setup() runs the activity through its lifecycle to the resumed state before the adapter
        // and bridge are fetched from it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        adapter = activity.getBluetoothManager().getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Events recorded from here on feed ev and types.
        dart = new DartSide(activity).listenAll();
        bridge = activity.getBleGattBridge();
    }

    /**
     * Turns alternating key and value arguments into the argument map, so ble("startScan",
     * "timeoutMs", 5000) sends {timeoutMs=5000}; an odd count throws on the last key because kv[i
     * + 1] is out of range.
     */
    DartSide.Reply ble(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return dart.call("ble_gatt", method, args);
    }

    List<Map<String, Object>> ev(String type) {
        return dart.events("ble_gatt_events", type);
    }

    List<Object> types() {
        List<Object> types = new ArrayList<>();
        // Keeps only the type field of ble_gatt_events entries, in arrival order, then clears the
        // whole event list including other channels, so the next assertion sees only newer events.
        for (DartSide.Event e : dart.events) if (e.channel.equals("ble_gatt_events")) types.add(((Map<?, ?>) e.event).get("type"));
        dart.events.clear();
        return types;
    }

    /**
     * Runs every delayed main-looper task due within the given whole seconds; tests step one
     * second past a boundary to show a timeout fires at it and not before.
     */
    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    BluetoothDevice device() {
        return adapter.getRemoteDevice(ADDR);
    }

    /**
     * Returns the callback the bridge registered when it opened gatt, so gatt must already have
     * been set by connect; tests call it directly to act as the remote side.
     */
    BluetoothGattCallback cb() {
        return shadowOf(gatt).getGattCallback();
    }

    /**
     * Every characteristic gets a client config descriptor, so the bridge can find one on
     * whichever characteristic it subscribes to.
     */
    static BluetoothGattCharacteristic chr(String uuid, int props) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), props, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BleGattBridge.CLIENT_CONFIG_DESCRIPTOR, 0));
        return c;
    }

    /** A box offering service svc with the first n of cmd, status, record; reads of status answer {1}. */
    BluetoothGattService box(String svc, int n) {
        // With n below 3 the last characteristics are dropped, e.g. n = 2 keeps cmd and sta, so
        // the service lacks record.
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(svc), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cmd = chr(CMD, PROPERTY_WRITE);
        sta = chr(STA, PROPERTY_READ | PROPERTY_NOTIFY);
        rec = chr(REC, PROPERTY_NOTIFY);
        // With this value set, the shadow answers the status read made during connect by itself;
        // tests that clear it leave that read pending.
        sta.setValue(new byte[] {1});
        for (BluetoothGattCharacteristic c : asList(cmd, sta, rec).subList(0, n)) s.addCharacteristic(c);
        return s;
    }

    /** Calls connect, then lets the box accept the link; service null leaves the link down. */
    DartSide.Reply connect(int mtu, BluetoothGattService service) {
        // All four UUIDs are passed; leaving out the characteristic UUIDs gives bad_args, as
        // connectFailuresAnswerTheCall shows.
        DartSide.Reply r = ble("connect", "address", ADDR, "mtu", mtu, "serviceUuid", SVC, "cmdUuid", CMD,
            "statusUuid", STA, "recordUuid", REC);
        // The bridge creates its GATT inside connect, so it is read right after the call; cb and
        // every later shadow call act on this instance.
        gatt = bridge.gatt;
        if (service == null) return r;
        // The service and the notification permissions are set up before the state change below,
        // because that change starts the bridge's connect steps.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(sta);
        shadowOf(gatt).allowCharacteristicNotification(rec);
        // Status 0 with STATE_CONNECTED is the box accepting; idling then lets discovery, MTU,
        // subscriptions and the status read finish before the reply is returned.
        cb().onConnectionStateChange(gatt, 0, BluetoothGatt.STATE_CONNECTED);
        DartSide.idle();
        return r;
    }

    /** Connects a box up to ready; afterwards status reads wait for an answer given by hand. */
    void ready() {
        // MTU 247 with a full box must end in the ready map rather than an error.
        assertTrue(connect(247, box(SVC, 3)).value instanceof Map);
        // Cleared after connect, so later readStatus calls stay pending until the test answers
        // them with onCharacteristicRead.
        sta.setValue((byte[]) null);
        // Drains the connect events, so each test sees only the events of its own steps.
        types();
    }

    /**
     * Sends the system bond-state broadcast for the box's address, restricted to this package,
     * then idles so the bridge's receiver handles it.
     */
    void bondBroadcast(int state, int previous) {
        Intent i = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).setPackage(activity.getPackageName())
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device()).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        activity.sendBroadcast(i);
        DartSide.idle();
    }

    /**
     * Builds raw advertising data: a complete local name field (type 0x09, length name bytes + 1),
     * then, if a service is given, a 128-bit service UUID field (type 0x07, length 17) holding the
     * UUID little-endian, least significant half first. For "YIY-X-7" it starts 8, 0x09; getBytes
     * uses the default charset, so the length byte matches only for single-byte names.
     */
    static byte[] adv(String name, String service) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(name.length() + 1);
        out.write(0x09);
        out.writeBytes(name.getBytes());
        if (service != null) {
            UUID u = UUID.fromString(service);
            out.write(17);
            out.write(0x07);
            out.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array());
        }
        return out.toByteArray();
    }

    ScanCallback scanner() {
        // Takes the first registered scan callback and throws NoSuchElementException when no scan
        // is running.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    void see(ScanCallback cb, String address, String name, String service) {
        // Delivers one result with RSSI -60 and timestamp 0, then idles so the bridge can emit
        // scan_result.
        cb.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(adv(name, service)), -60, 0));
        DartSide.idle();
    }

    @Test
    public void permissionsAreCheckedAndRequestedWithCode43113() {
        assertEquals(true, ble("isBluetoothEnabled").value);
        assertEquals(true, ble("hasPermissions").value);
        assertEquals(true, ble("requestPermissions").value);
        // Turning the adapter off changes only isBluetoothEnabled; the permission answers stay
        // true.
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, ble("isBluetoothEnabled").value);
        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH_CONNECT);
        assertEquals(false, ble("hasPermissions").value);
        // With CONNECT denied the request stays pending until the system answers, and a second
        // request made meanwhile is rejected with busy.
        DartSide.Reply pending = ble("requestPermissions");
        assertFalse(pending.answered);
        assertEquals("busy", ble("requestPermissions").errorCode);
        assertEquals(BleGattBridge.REQUEST_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Answering request code 43113 with both grants resolves the pending call to true.
        activity.onRequestPermissionsResult(43113, new String[] {BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, new int[] {0, 0});
        assertEquals(true, pending.value);
    }

    @Test
    public void scanReportsPrefixOrServiceMatchesUntilTimeout() {
        // Prefixes match case-insensitively after trimming, and the empty prefix matches nothing:
        // OTHER is reported only because it advertises SVC, and AWA-BOX-1 advertising CMD is
        // dropped.
        assertEquals(true, ble("startScan", "namePrefixes", asList(" yiy-x- ", ""), "serviceUuid", SVC, "timeoutMs", 5000).value);
        ScanCallback cb = scanner();
        see(cb, "00:00:00:00:00:01", "YIY-X-7", null);
        see(cb, "00:00:00:00:00:02", "OTHER", SVC);
        see(cb, "00:00:00:00:00:03", "AWA-BOX-1", CMD);
        List<Map<String, Object>> hits = ev("scan_result");
        assertEquals(2, hits.size());
        assertEquals("00:00:00:00:00:01", hits.get(0).get("address"));
        assertEquals("YIY-X-7", hits.get(0).get("name"));
        // Advertised service UUIDs are reported in upper case.
        assertEquals(asList(SVC.toUpperCase()), hits.get(1).get("serviceUuids"));
        // With timeoutMs 5000, nothing stops at 4 s, and at 5 s scan_stopped arrives and the scan
        // callback is unregistered.
        advance(4);
        assertTrue(ev("scan_stopped").isEmpty());
        advance(1);
        assertEquals(1, ev("scan_stopped").size());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        types();
        // The single namePrefix key works too; with no serviceUuid only the name counts, so the
        // box advertising SVC is ignored while lower-case yiy-box-2 matches.
        assertEquals(true, ble("startScan", "namePrefix", "YIY-BOX-").value);
        cb = scanner();
        see(cb, "00:00:00:00:00:04", "AWA-BOX-1", SVC);
        see(cb, "00:00:00:00:00:05", "yiy-box-2", null);
        assertEquals("00:00:00:00:00:05", ev("scan_result").get(0).get("address"));
        assertEquals(1, types().size());
        // With no timeoutMs given, the scan is still running at 11 s and stops at 12 s.
        advance(11);
        assertTrue(ev("scan_stopped").isEmpty());
        advance(1);
        assertEquals(1, ev("scan_stopped").size());
    }

    @Test
    public void stopScanAndScanFailureEndTheScan() {
        ble("startScan");
        types();
        // stopScan emits exactly one scan_stopped and unregisters the callback.
        assertEquals(true, ble("stopScan").value);
        assertEquals(asList("scan_stopped"), types());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ble("startScan");
        // A scan failure emits an error event with code scan_failed, followed by scan_stopped.
        scanner().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        DartSide.idle();
        assertEquals("scan_failed", ev("error").get(0).get("code"));
        assertEquals(asList("error", "scan_stopped"), types());
        // After a failure no timeout fires later, and stopScan on an idle scanner still returns
        // true without emitting events.
        advance(13);
        assertEquals(true, ble("stopScan").value);
        assertEquals(asList(), types());
        shadowOf(adapter).setEnabled(false);
        // Starting a scan with the adapter off fails with bluetooth_off.
        assertEquals("bluetooth_off", ble("startScan").errorCode);
    }

    @Test
    public void connectRunsQueuedStepsThenAnswersReady() {
        // The requested MTU of 1000 is answered as 517; the reply carries that MTU and generation
        // 1.
        DartSide.Reply r = connect(1000, box(SVC, 3));
        assertEquals("{mtu=517, generation=1}", String.valueOf(r.value));
        assertEquals(517, ev("mtu").get(0).get("mtu"));
        assertEquals(ADDR, ev("ready").get(0).get("address"));
        // Both notifying characteristics end with notifications enabled in their config
        // descriptors.
        assertArrayEquals(ON, sta.getDescriptor(BleGattBridge.CLIENT_CONFIG_DESCRIPTOR).getValue());
        assertArrayEquals(ON, rec.getDescriptor(BleGattBridge.CLIENT_CONFIG_DESCRIPTOR).getValue());
        // This order is the full sequence for an unbonded box: MTU, a status read, ready, then one
        // more status event.
        assertEquals(asList("connecting", "connected", "mtu", "status", "ready", "status"), types());
    }

    @Test
    public void bondedBoxSkipsHandshakeAndLowMtuIsClamped() {
        // An already bonded box produces no status event before ready, and a requested MTU of 10
        // is raised to 23.
        shadowOf(device()).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals("{mtu=23, generation=1}", String.valueOf(connect(10, box(SVC, 3)).value));
        assertEquals(asList("connecting", "connected", "mtu", "ready", "status"), types());
    }

    @Test
    public void connectFailuresAnswerTheCall() {
        // Missing characteristic UUIDs or a malformed address are answered with bad_args.
        assertEquals("bad_args", ble("connect", "address", ADDR, "serviceUuid", SVC).errorCode);
        assertEquals("bad_args", ble("connect", "address", "nope", "serviceUuid", SVC, "cmdUuid", CMD,
            "statusUuid", STA, "recordUuid", REC).errorCode);
        // box(CMD, 3) offers the wrong service UUID, and box(SVC, 2) lacks the record
        // characteristic.
        assertEquals("service_missing", connect(247, box(CMD, 3)).errorCode);
        assertEquals("characteristic_missing", connect(247, box(SVC, 2)).errorCode);
        // With a null service the link stays down, so this call stays open and a second connect is
        // refused with busy.
        DartSide.Reply r = connect(247, null);
        assertEquals("busy", connect(247, null).errorCode);
        // A discovery callback with non-zero status fails the pending call with discover_failed.
        cb().onServicesDiscovered(gatt, 133);
        DartSide.idle();
        assertEquals("discover_failed", r.errorCode);
        r = connect(247, null);
        // A disconnect with non-zero status while connecting gives connect_failed and closes the
        // GATT.
        cb().onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
        DartSide.idle();
        assertEquals("connect_failed", r.errorCode);
        assertTrue(shadowOf(gatt).isClosed());
        // An unanswered connect is still open at 19 s and fails with connect_timeout at 20 s,
        // after which the bridge holds no GATT.
        r = connect(247, null);
        advance(19);
        assertFalse(r.answered);
        advance(1);
        assertEquals("connect_timeout", r.errorCode);
        assertNull(bridge.gatt);
    }

    @Test
    public void failedHandshakeStepFailsConnect() {
        BluetoothGattService s = box(SVC, 3);
        // The status read during connect is left pending, so the test can answer it with a failing
        // status.
        sta.setValue((byte[]) null);
        DartSide.Reply r = connect(247, s);
        cb().onCharacteristicRead(gatt, sta, new byte[0], 133);
        DartSide.idle();
        assertEquals("connect_failed", r.errorCode);
        // The non-zero status of the failed step appears in the error message.
        assertTrue(r.errorMessage, r.errorMessage.contains("133"));
        assertTrue(ev("ready").isEmpty());
    }

    @Test
    public void writeCommandAndReadStatusReachTheBox() {
        // Before any connection both operations fail with not_connected.
        assertEquals("not_connected", ble("writeCommand", "data", new byte[] {1}).errorCode);
        assertEquals("not_connected", ble("readStatus").errorCode);
        ready();
        // An empty command is rejected with bad_args.
        assertEquals("bad_args", ble("writeCommand", "data", new byte[0]).errorCode);
        assertEquals(true, ble("writeCommand", "data", new byte[] {7, 8}).value);
        assertArrayEquals(new byte[] {7, 8}, shadowOf(gatt).getLatestWrittenBytes());
        // The status value is set before readStatus, so the shadow answers at once; the read
        // arrives as a status event and a notification on record as a record event.
        sta.setValue(new byte[] {5});
        assertEquals(true, ble("readStatus").value);
        cb().onCharacteristicChanged(gatt, rec, new byte[] {9});
        DartSide.idle();
        assertArrayEquals(new byte[] {5}, (byte[]) ev("status").get(0).get("data"));
        assertArrayEquals(new byte[] {9}, (byte[]) ev("record").get(0).get("data"));
    }

    @Test
    public void oneOperationAtATimeAndFailedStatusIsGattError() {
        ready();
        // Operations run one at a time: while the read waits, the write is not sent, so the last
        // written bytes are still the subscription value.
        DartSide.Reply read = ble("readStatus"), write = ble("writeCommand", "data", new byte[] {7});
        assertFalse(read.answered);
        assertFalse(write.answered);
        assertArrayEquals(ON, shadowOf(gatt).getLatestWrittenBytes());
        // A read answered with status 133 fails with gatt_error and emits no status event even
        // though data came with it; the queued write then runs and succeeds.
        cb().onCharacteristicRead(gatt, sta, new byte[] {2}, 133);
        DartSide.idle();
        assertEquals("gatt_error", read.errorCode);
        assertEquals(true, write.value);
        assertArrayEquals(new byte[] {7}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(ev("status").isEmpty());
    }

    @Test
    public void unansweredOperationTimesOut() {
        ready();
        DartSide.Reply read = ble("readStatus");
        // An operation waits 10 s; at expiry the call gets gatt_timeout, the link is torn down
        // with one disconnected event and the GATT is closed.
        advance(9);
        assertFalse(read.answered);
        advance(1);
        assertEquals("gatt_timeout", read.errorCode);
        assertEquals(asList("disconnected"), types());
        assertTrue(shadowOf(gatt).isClosed());
        BluetoothGattService s = box(SVC, 3);
        sta.setValue((byte[]) null);
        // The same 10 s limit applies to the unanswered status read inside connect.
        DartSide.Reply r = connect(247, s);
        advance(10);
        assertEquals("gatt_timeout", r.errorCode);
    }

    @Test
    public void authFailureBondsAndResumesTheStep() {
        // The shadow's createBond succeeds here, so an authentication failure on the status read
        // starts bonding instead of failing connect.
        shadowOf(device()).setCreatedBond(true);
        BluetoothGattService s = box(SVC, 3);
        sta.setValue((byte[]) null);
        DartSide.Reply r = connect(247, s);
        cb().onCharacteristicRead(gatt, sta, new byte[0], BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        DartSide.idle();
        // While bonding, no timeout fires even after 30 s, so the connect call stays open.
        advance(30);
        assertFalse(r.answered);
        sta.setValue(new byte[] {4});
        // The bonded broadcast retries the read, which now answers {4} and completes connect; the
        // events show bonding and bonded between mtu and the retried read.
        bondBroadcast(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        assertTrue(r.value instanceof Map);
        assertEquals(asList("connecting", "connected", "mtu", "bonding", "bonded", "status", "ready", "status"), types());
    }

    @Test
    public void onlyOneBondAttemptPerConnection() {
        ready();
        shadowOf(device()).setCreatedBond(true);
        DartSide.Reply read = ble("readStatus");
        cb().onCharacteristicRead(gatt, sta, new byte[0], BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION);
        DartSide.idle();
        // A bond attempt ending in BOND_NONE fails the read with bond_failed.
        bondBroadcast(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertEquals("bond_failed", read.errorCode);
        shadowOf(device()).setBondState(BluetoothDevice.BOND_NONE);
        read = ble("readStatus");
        // A second authentication failure on the same connection is not bonded again and surfaces
        // as gatt_error, leaving a single bonding event.
        cb().onCharacteristicRead(gatt, sta, new byte[0], BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        DartSide.idle();
        assertEquals("gatt_error", read.errorCode);
        assertEquals(asList("bonding"), types());
    }

    @Test
    public void staleGattCallbacksAreIgnored() {
        ready();
        BluetoothGatt old = gatt;
        BluetoothGattCharacteristic oldSta = sta;
        // A new connect closes the previous GATT; cb() now returns the new GATT's callback, but
        // each call below passes old, and none of them answers the new call or emits events.
        DartSide.Reply r = connect(247, null);
        assertTrue(shadowOf(old).isClosed());
        cb().onCharacteristicChanged(old, oldSta, new byte[] {1});
        cb().onMtuChanged(old, 100, 0);
        cb().onServicesDiscovered(old, 133);
        cb().onConnectionStateChange(old, 8, BluetoothGatt.STATE_DISCONNECTED);
        DartSide.idle();
        assertFalse(r.answered);
        assertEquals(asList("connecting"), types());
        assertEquals(gatt, bridge.gatt);
    }

    @Test
    public void disconnectFailsQueuedStepsAndReportsIt() {
        ready();
        DartSide.Reply read = ble("readStatus");
        // A remote disconnect with status 19 fails the pending read with disconnected and carries
        // the status in the event message.
        cb().onConnectionStateChange(gatt, 19, BluetoothGatt.STATE_DISCONNECTED);
        DartSide.idle();
        assertEquals("disconnected", read.errorCode);
        assertTrue(((String) ev("disconnected").get(0).get("message")).contains("19"));
        ready();
        read = ble("readStatus");
        DartSide.Reply write = ble("writeCommand", "data", new byte[] {3});
        // disconnect fails every queued operation with disconnected, emits one disconnected event
        // and closes the GATT.
        assertEquals(true, ble("disconnect").value);
        assertEquals("disconnected", read.errorCode);
        assertEquals("disconnected", write.errorCode);
        assertEquals(asList("disconnected"), types());
        assertTrue(shadowOf(gatt).isClosed());
        // disconnect during an unfinished connect answers that connect with connect_cancelled.
        DartSide.Reply c = connect(247, null);
        ble("disconnect");
        assertEquals("connect_cancelled", c.errorCode);
    }
}
