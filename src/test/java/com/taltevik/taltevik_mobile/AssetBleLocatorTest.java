/*
 * Robolectric tests of the asset BLE locator as Dart sees it: calls go through the
 * asset_ble_locator method channel via DartSide, and events are read back from
 * asset_ble_locator_events. The main looper's clock is advanced to fire timeouts. Scan tests feed
 * crafted scan results to the shadow LE scanner. Alert tests drive a shadow gatt through
 * connection, discovery and write, then check the reply, the written bytes and that the gatt is
 * closed and cleared. TypedGatt is installed for every test so the write type can be checked.
 */
package com.taltevik.taltevik_mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ble.AssetBleLocator;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetBleLocatorTest.TypedGatt.class)
public class AssetBleLocatorTest {
    /**
     * The two addresses differ only in the last octet, so a MAC filter must compare whole
     * addresses.
     */
    static final String TAG = "AA:BB:CC:DD:EE:01", OTHER = "AA:BB:CC:DD:EE:02";
    static final UUID TENANT = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    /**
     * setUp grants both; the permission test denies the second to get a refusal.
     */
    static final String[] PERMS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    MainActivity activity;
    DartSide dart;
    AssetBleLocator loc;
    BluetoothAdapter adapter;

    /** Records the write type, which Robolectric's gatt drops. */
    @Implements(BluetoothGatt.class)
    public static class TypedGatt extends ShadowBluetoothGatt {
        /**
         * Static, so it holds the last write from any test; the payload test reads it right after
         * each write.
         */
        static int writeType;

        @Implementation(minSdk = 33)
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] v, int type) {
            // Saved before delegating, so the type is recorded even when the write then fails.
            writeType = type;
            return super.writeCharacteristic(c, v, type);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        dart = new DartSide(activity).listenAll();
        loc = activity.getAssetBleLocator();
        adapter = activity.bluetoothManager.getAdapter();
        // Without this, startScan answers bluetooth_off, as the scan failure test shows after
        // disabling it.
        shadowOf(adapter).setEnabled(true);
    }

    private DartSide.Reply call(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        // kv alternates key and value, so an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return dart.call("asset_ble_locator", method, args);
    }

    private List<Map<String, Object>> ev(String type) {
        return dart.events("asset_ble_locator_events", type);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Set<ScanCallback> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    private void advertise(String mac, byte[] mfg) {
        // One advertising structure: a length byte of mfg.length + 3 covers the type byte, two
        // company-ID bytes and mfg, so a 23-byte beacon gives a length of 26 and 27 bytes in all.
        byte[] adv = ByteBuffer.allocate(mfg.length + 4).put((byte) (mfg.length + 3)).put((byte) 0xFF)
            .put((byte) 0x4C).put((byte) 0).put(mfg).array();
        // Goes to the first registered scan callback, so a scan must be running or next() throws.
        scans().iterator().next().onScanResult(1,
            new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(adv), -60, 0));
        DartSide.idle();
    }

    /**
     * 2 + 16 + 2 + 2 + 1 = 23 bytes: prefix, big-endian UUID, major, minor and one tx byte;
     * changing the second prefix byte makes the sighting lose its beacon fields.
     */
    private static byte[] beacon(UUID u, int major, int minor, int tx) {
        return ByteBuffer.allocate(23).put((byte) 2).put((byte) 0x15).putLong(u.getMostSignificantBits())
            .putLong(u.getLeastSignificantBits()).putShort((short) major).putShort((short) minor).put((byte) tx).array();
    }

    private DartSide.Reply alert(Object... kv) {
        Object[] args = new Object[kv.length + 2];
        args[0] = "address";
        // Lower case and padding, yet connect() drives TAG's device, so the address must be
        // trimmed and matched regardless of case.
        args[1] = " aa:bb:cc:dd:ee:01 ";
        System.arraycopy(kv, 0, args, 2, kv.length);
        return call("triggerAlert", args);
    }

    private ShadowBluetoothGatt gatt() {
        // loc.gatt is cleared when an alert ends, so this only works while one is in progress.
        return shadowOf(loc.gatt);
    }

    private static BluetoothGattService ias(int properties) {
        BluetoothGattService s = new BluetoothGattService(AssetBleLocator.SERVICE_UUID, 0);
        s.addCharacteristic(new BluetoothGattCharacteristic(AssetBleLocator.CHARACTERISTIC_UUID, properties, 0x10));
        return s;
    }

    private void connect(int status, int state) {
        shadowOf(adapter.getRemoteDevice(TAG)).simulateGattConnectionChange(status, state);
        DartSide.idle();
    }

    private void answerPermissions(int... results) {
        // Answers the request activity that requestPermissions started, with one result per PERMS
        // entry in order.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, -1, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void permissionsAreCheckedAndRequestedWithCode43114() {
        shadowOf(activity.getApplication()).denyPermissions(PERMS[1]);
        assertEquals(false, call("hasPermissions").value);
        assertEquals("permission_denied", call("startScan").errorCode);
        assertEquals("permission_denied", alert().errorCode);
        DartSide.Reply r = call("requestPermissions");
        // A second request while the first is unanswered is refused, and the first stays open.
        assertEquals("busy", call("requestPermissions").errorCode);
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(43114, req.requestCode);
        assertArrayEquals(PERMS, req.requestedPermissions);
        assertFalse(r.answered);
        answerPermissions(0, -1);
        // One denial out of two makes the whole request answer false.
        assertEquals(false, r.value);
        r = call("requestPermissions");
        answerPermissions(0, 0);
        assertEquals(true, r.value);
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        assertEquals(true, call("hasPermissions").value);
        // With both granted, the request answers true at once.
        assertEquals(true, call("requestPermissions").value);
    }

    @Test
    public void startScanSendsParsedSightingsUntilStopScan() {
        assertEquals(true, call("startScan", "targetMacs", List.of(" aa:bb:cc:dd:ee:01 "),
            "tenantUuid", TENANT.toString().toUpperCase(), "timeoutMs", 60000).value);
        byte[] mfg = beacon(TENANT, 0x0102, 0xFFFE, 0xC5);
        advertise(TAG, mfg);
        Map<String, Object> s = ev("sighting").get(0);
        assertArrayEquals(mfg, (byte[]) s.remove("mfg_data"));
        // 0x0102 becomes major 258, 0xFFFE becomes minor 65534 read unsigned, and 0xC5 becomes tx
        // -59 read signed; mfg_data is removed first because an array would print by identity.
        assertEquals("{type=sighting, mac=" + TAG + ", rssi=-60, ibeacon_uuid=" + TENANT
            + ", major=258, minor=65534, tx_power_dbm=-59}", s.toString());
        assertEquals(true, call("stopScan").value);
        assertTrue(scans().isEmpty());
        // A second stopScan sends no second scan_stopped.
        call("stopScan");
        assertEquals(1, ev("scan_stopped").size());
    }

    @Test
    public void sightingsPassOnlyMacAndTenantFilters() {
        // Each of the three advertisements fails one filter: the other MAC, a foreign UUID, and a
        // payload too short to be a beacon.
        call("startScan", "targetMacs", List.of(TAG, " "), "tenantUuid", TENANT.toString());
        advertise(OTHER, beacon(TENANT, 1, 1, 0));
        advertise(TAG, beacon(UUID.randomUUID(), 1, 1, 0));
        advertise(TAG, new byte[] {2, 0x15, 1});
        assertTrue(ev("sighting").isEmpty());
        // A restart without arguments drops the filters and sends no scan_stopped for the scan it
        // replaces.
        call("startScan");
        byte[] notBeacon = beacon(TENANT, 1, 1, 0);
        notBeacon[1] = 0x16;
        advertise(OTHER, notBeacon);
        assertEquals(Set.of("type", "mac", "rssi", "mfg_data"), ev("sighting").get(0).keySet());
        assertTrue(ev("scan_stopped").isEmpty());
    }

    @Test
    public void scanTimeoutIsClampedTo2To120Seconds() {
        // Each pair is the requested and the expected timeout: 500 is raised to 2000, 300000 is
        // cut to 120000 and null gives 20000. One millisecond early nothing is sent; at the limit
        // one event is sent.
        Object[][] cases = {{500, 2000}, {300000, 120000}, {null, 20000}};
        for (int i = 0; i < cases.length; i++) {
            call("startScan", "timeoutMs", cases[i][0]);
            idleFor((Integer) cases[i][1] - 1);
            assertEquals(i, ev("scan_stopped").size());
            idleFor(1);
            assertEquals(i + 1, ev("scan_stopped").size());
            assertTrue(scans().isEmpty());
        }
    }

    @Test
    public void scanFailureReportsErrorAndEndsScan() {
        call("startScan");
        // Between the failure, the 20 s default timeout and stopScan, only one scan_stopped
        // arrives.
        scans().iterator().next().onScanFailed(3);
        DartSide.idle();
        assertEquals("scan_failed", ev("error").get(0).get("code"));
        idleFor(20000);
        call("stopScan");
        assertEquals(1, ev("scan_stopped").size());
        shadowOf(adapter).setEnabled(false);
        assertEquals("bluetooth_off", call("startScan").errorCode);
    }

    @Test
    public void triggerAlertStopsScanAndWritesLevelToAlertLevel() {
        call("startScan");
        // The alert ends the running scan first and stays unanswered until the write completes.
        DartSide.Reply r = alert("level", 1);
        assertEquals(1, ev("scan_stopped").size());
        assertFalse(r.answered);
        ShadowBluetoothGatt g = gatt();
        g.addDiscoverableService(ias(BluetoothGattCharacteristic.PROPERTY_WRITE));
        connect(0, 2);
        assertEquals(true, r.value);
        assertArrayEquals(new byte[] {1}, g.getLatestWrittenBytes());
        assertTrue(g.isClosed());
        assertNull(loc.gatt);
        // Runs the 15 s alert timer out after success; nothing may throw.
        idleFor(15000);
    }

    @Test
    public void payloadAndWriteTypeFollowArgsAndProperties() {
        // Expected: level 5 is capped at 2 and -1 is raised to 0, bytes are sent as given, an
        // empty payload falls back to level 0, and no arguments give 2.
        Object[][] cases = {{"level", 5}, {"level", -1}, {"payloadBytes", new byte[] {7, 8}},
            {"payloadBytes", new byte[0], "level", 0}, {}};
        byte[][] sent = {{2}, {0}, {7, 8}, {0}, {2}};
        for (int i = 0; i < cases.length; i++) {
            DartSide.Reply r = alert(cases[i]);
            ShadowBluetoothGatt g = gatt();
            // 0x0C sets one bit more than 0x08; with that bit the write goes without response,
            // otherwise with the default type.
            g.addDiscoverableService(ias(i % 2 == 0 ? 0x0C : 0x08));
            connect(0, 2);
            assertEquals(true, r.value);
            assertArrayEquals(sent[i], g.getLatestWrittenBytes());
            assertEquals(i % 2 == 0 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, TypedGatt.writeType);
        }
    }

    @Test
    public void triggerAlertRefusesBadAddressAndBusy() {
        assertEquals("bad_args", call("triggerAlert", "address", "nope").errorCode);
        assertEquals("bad_args", call("triggerAlert", "address", " ").errorCode);
        DartSide.Reply r = alert();
        // The busy refusal leaves the first alert open and its gatt in place.
        assertEquals("busy", alert().errorCode);
        assertFalse(r.answered);
        assertNotNull(loc.gatt);
    }

    /**
     * The helper works in sequence only because each failure clears loc.gatt, so the next alert is
     * not busy.
     */
    private void fails(String code, Runnable step) {
        DartSide.Reply r = alert();
        ShadowBluetoothGatt g = gatt();
        step.run();
        DartSide.idle();
        assertEquals(code, r.errorCode);
        assertTrue(g.isClosed());
        assertNull(loc.gatt);
    }

    @Test
    public void alertFailuresAnswerTheirCodeAndCloseGatt() {
        // With no service at all discovery counts as failed, while a foreign service gives
        // service_missing.
        fails("discover_failed", () -> connect(0, 2));
        fails("discover_failed", () -> gatt().getGattCallback().onServicesDiscovered(loc.gatt, 129));
        fails("service_missing", () -> {
            gatt().addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
            connect(0, 2);
        });
        fails("write_failed", () -> {
            gatt().addDiscoverableService(ias(0x08));
            // A non-zero return from the write call fails at once, without waiting for the
            // callback.
            gatt().setWriteCharacteristicResult(201);
            connect(0, 2);
        });
        fails("write_failed", () -> gatt().getGattCallback().onCharacteristicWrite(loc.gatt, null, 3));
        fails("connect_failed", () -> connect(0, 0));
        // A non-zero status fails even though the state is the same as in a success.
        fails("connect_failed", () -> connect(8, 2));
        fails("alert_timeout", () -> {
            // The alert times out at 15000 ms: one millisecond before, the reply is still pending.
            idleFor(14999);
            assertNotNull(loc.pendingConnectResult);
            idleFor(1);
        });
    }

    @Test
    public void staleGattCallbacksLeaveCurrentAlertAlone() {
        alert();
        BluetoothGatt old = loc.gatt;
        BluetoothGattCallback cb = shadowOf(old).getGattCallback();
        // The first alert times out, but its gatt and callback are kept, to replay them later.
        idleFor(15000);
        DartSide.Reply r = alert();
        // Callbacks on the old gatt must neither answer nor clear the alert that replaced it.
        cb.onServicesDiscovered(old, 0);
        cb.onCharacteristicWrite(old, null, 0);
        cb.onConnectionStateChange(old, 8, 0);
        DartSide.idle();
        assertFalse(r.answered);
        assertNotNull(loc.gatt);
    }
}
