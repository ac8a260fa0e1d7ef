/*
 * Exercises MainActivity's classic Bluetooth serial support under Robolectric through the
 * bluetooth_serial method channel and the bluetooth_serial_events stream, with shadow RFCOMM
 * sockets playing the remote device. setUp rebuilds the activity, and ready grants both
 * permissions and turns the adapter on; many checks run before ready to see the refusals. Connects
 * finish asynchronously, so tests wait with DartSide.await on the reply or on socket state, and
 * blockConnect with unblockConnect holds a socket mid-connect to observe the pending state. Failed
 * connects are checked through the error text, which names each attempted target and its exception
 * in the order tried.
 */
package com.taltevik.taltevik_mobile;

import static android.bluetooth.BluetoothAdapter.*;
import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;
import com.taltevik.taltevik_mobile.DartSide.Reply;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialTest {
    /**
     * FAIL is the fixed start of a connect_failed message; each attempt follows as target ->
     * exception message, joined by "; ".
     */
    private static final String A = "00:11:22:33:44:55", SPP = "00001101-0000-1000-8000-00805f9b34fb",
        CONNECT = "android.permission.BLUETOOTH_CONNECT", SCAN = "android.permission.BLUETOOTH_SCAN",
        FAIL = "蓝牙连接失败，已尝试: ";
    private MainActivity activity;
    private DartSide dart;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity).listenAll();
        adapter = activity.getBluetoothAdapter();
        device = adapter.getRemoteDevice(A);
    }

    /**
     * Grants both runtime permissions and turns the adapter on.
     */
    private void ready() {
        shadowOf(activity.getApplication()).grantPermissions(CONNECT, SCAN);
        shadowOf(adapter).setEnabled(true);
    }

    private Reply call(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return dart.call("bluetooth_serial", method, args);
    }

    /**
     * Always targets A and appends the given option pairs, then waits until the reply has arrived
     * before returning it.
     */
    private Reply connect(Object... kv) {
        List<Object> args = new ArrayList<>(List.of("address", A));
        args.addAll(Arrays.asList(kv));
        Reply reply = call("connect", args.toArray());
        DartSide.await(() -> reply.answered);
        return reply;
    }

    private List<Map<String, Object>> ev(String type) {
        return dart.events("bluetooth_serial_events", type);
    }

    /**
     * Latest event of the given type; it throws if none has arrived.
     */
    private Map<String, Object> last(String type) {
        List<Map<String, Object>> list = ev(type);
        return list.get(list.size() - 1);
    }

    /**
     * Makes the secure SPP socket for the device fail with refused and returns it closed;
     * afterwards the bridge's uuid attempt reports refused, as the failure messages show.
     */
    private BluetoothSocket refusingSecureSocket() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        return socket;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        DartSide.idle();
    }

    @Test
    public void queriesReportAdapterPermissionsAndFeature() {
        // All three start false with only CONNECT granted and the adapter off, and all become true
        // with both permissions, the adapter on and the classic feature declared.
        String[] queries = {"isBluetoothEnabled", "hasBluetoothPermissions", "supportsBluetoothClassic"};
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        for (String q : queries) assertEquals(q, false, call(q).value);
        ready();
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
        for (String q : queries) assertEquals(q, true, call(q).value);
    }

    @Test
    public void requestPermissionsIsAnsweredByTheUsersChoice() {
        for (boolean granted : new boolean[] {true, false}) {
            // Each pass starts from a fresh activity, so the request it inspects is the one made
            // in that pass.
            setUp();
            Reply reply = call("requestBluetoothPermissions");
            assertFalse(reply.answered);
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(43112, request.requestCode);
            assertEquals(List.of(CONNECT, SCAN), Arrays.asList(request.requestedPermissions));
            assertEquals("busy", call("requestBluetoothPermissions").errorCode);
            // Request code 43112; denying only SCAN gives permission_denied, so every entry must
            // be granted for the call to succeed.
            activity.onRequestPermissionsResult(43112, request.requestedPermissions, new int[] {0, granted ? 0 : -1});
            DartSide.idle();
            assertEquals(granted ? "success true" : "error permission_denied: 蓝牙权限被拒绝", reply.toString());
            assertEquals(granted, last("permission").get("granted"));
        }
        // Once both permissions are held the call returns true at once and makes no new system
        // request.
        ready();
        PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        assertEquals(true, call("requestBluetoothPermissions").value);
        assertSame(before, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listBondedDevicesDescribesEveryBondedDevice() {
        // Listing is refused before permissions are granted.
        assertEquals("permission_denied", call("listBondedDevices").errorCode);
        ready();
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("Meter");
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(SPP)});
        shadowOf(device).setBondState(BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(device, other)));
        Map<Object, Object> byAddress = new HashMap<>();
        for (Map<String, Object> info : (List<Map<String, Object>>) call("listBondedDevices").value) {
            byAddress.put(info.get("address"), info);
        }
        // A nameless device reports its address as its name, supportsSpp follows whether its UUIDs
        // include SPP, and bondState is read from the device itself, so other shows BOND_NONE
        // despite being in the bonded set.
        assertEquals(Map.of(
            A, Map.of("address", A, "name", "Meter", "bondState", BOND_BONDED, "type", 0, "uuids", List.of(SPP),
                "supportsSpp", true, "isConnected", false),
            "AA:BB:CC:DD:EE:FF", Map.of("address", "AA:BB:CC:DD:EE:FF", "name", "AA:BB:CC:DD:EE:FF",
                "bondState", BOND_NONE, "type", 0, "uuids", List.of(), "supportsSpp", false, "isConnected", false)),
            byAddress);
    }

    @Test
    public void connectRejectsBadCallsBeforeStarting() {
        // Checks run in order: permissions, adapter on, blank or missing address, then uuid format
        // before the address lookup; none of them emits connecting or leaves a connect pending.
        assertEquals("permission_denied", call("connect", "address", A).errorCode);
        shadowOf(activity.getApplication()).grantPermissions(CONNECT, SCAN);
        assertEquals("disabled", call("connect", "address", A).errorCode);
        shadowOf(adapter).setEnabled(true);
        assertEquals("error bad_args: 缺少蓝牙设备地址", call("connect", "address", " ").toString());
        assertEquals("error bad_args: 缺少蓝牙设备地址", call("connect").toString());
        assertEquals("error bad_args: UUID 格式不正确", call("connect", "address", "nope", "uuid", "x-1").toString());
        assertEquals("not_found", call("connect", "address", "nope").errorCode);
        assertTrue(ev("connecting").isEmpty());
        assertFalse(activity.connectPending);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void connectedSocketCarriesWritesAndReadsUntilTheRemoteCloses() throws Exception {
        ready();
        assertEquals("not_open", call("writeText", "text", "x").errorCode);
        assertEquals("not_open", call("writeHex", "hex", "00").errorCode);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
        // The bridge ends up using this socket, as assertSame confirms later; blocking its connect
        // keeps the call pending so the busy state can be observed.
        shadowOf(socket).blockConnect();
        Reply reply = call("connect", "address", A);
        DartSide.await(socket::isConnected);
        assertTrue(activity.connectPending);
        // A second connect while one is pending is refused with busy.
        assertEquals("busy", call("connect", "address", A).errorCode);
        assertEquals(SPP, last("connecting").get("uuid"));
        assertEquals(A, ((Map<String, Object>) last("connecting").get("device")).get("address"));
        assertFalse(reply.answered);
        shadowOf(socket).unblockConnect();
        DartSide.await(() -> reply.answered);
        assertEquals(Map.of("connected", true, "address", A, "target", "uuid:" + SPP), reply.value);
        assertSame(socket, activity.bluetoothSocket);
        assertFalse(activity.connectPending);
        assertEquals("uuid:" + SPP, last("connected").get("target"));
        assertEquals("{connected=true, address=" + A + "}", call("getConnectionState").value.toString());

        // appendCrlf adds \r\n, so "hi" sends 4 bytes; writeHex accepts separated pairs in either
        // case and returns the byte count, while an odd digit count is bad_args.
        assertEquals(4, call("writeText", "text", "hi", "appendCrlf", true).value);
        assertEquals(2, call("writeHex", "hex", "0a, FF").value);
        assertEquals("bad_args", call("writeHex", "hex", "0aF").errorCode);
        byte[] sent = new byte[6];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertArrayEquals(new byte[] {'h', 'i', '\r', '\n', 0x0a, (byte) 0xff}, sent);
        assertEquals("hi\r\n", ev("write").get(0).get("text"));
        // Write events echo the text as sent and the hex in upper case, separated by spaces.
        assertEquals("0A FF", last("write").get("hex"));

        // Bytes fed into the socket come back as a data event tagged with the address; closing the
        // feed ends reading, emits disconnected and clears the connection state.
        shadowOf(socket).getInputStreamFeeder().write("ok".getBytes());
        DartSide.await(() -> !ev("data").isEmpty());
        assertEquals(List.of("ok", A), List.of(last("data").get("text"), last("data").get("address")));
        shadowOf(socket).getInputStreamFeeder().close();
        DartSide.await(() -> !ev("disconnected").isEmpty());
        assertEquals(A, last("disconnected").get("address"));
        assertEquals("{connected=false, address=null}", call("getConnectionState").value.toString());
    }

    @Test
    public void disconnectAndStateBroadcastsCloseTheLink() {
        ready();
        connect();
        BluetoothSocket socket = activity.bluetoothSocket;
        // disconnect closes the socket, clears the stored address and emits one disconnected
        // event.
        assertEquals(true, call("disconnect").value);
        assertFalse(socket.isConnected());
        assertNull(activity.connectedBluetoothAddress);
        assertEquals(1, ev("disconnected").size());

        connect();
        // ACL, bond and adapter broadcasts are forwarded as events; an ACL disconnect for another
        // address keeps the link, while one for the connected address closes it.
        broadcast(new Intent(ACTION_ACL_CONNECTED).putExtra(EXTRA_DEVICE, device));
        broadcast(new Intent(ACTION_BOND_STATE_CHANGED).putExtra(EXTRA_DEVICE, device)
            .putExtra(EXTRA_BOND_STATE, BOND_BONDED).putExtra(EXTRA_PREVIOUS_BOND_STATE, BOND_BONDING));
        broadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, STATE_ON).putExtra(EXTRA_PREVIOUS_STATE, STATE_TURNING_ON));
        broadcast(new Intent(ACTION_ACL_DISCONNECTED).putExtra(EXTRA_DEVICE, adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")));
        assertEquals(List.of(BOND_BONDED, BOND_BONDING), List.of(last("bond_state").get("bondState"), last("bond_state").get("previousBondState")));
        assertEquals(List.of(STATE_ON, STATE_TURNING_ON), List.of(last("adapter_state").get("state"), last("adapter_state").get("previousState")));
        assertEquals(1, ev("acl_connected").size());
        assertEquals(1, ev("acl_disconnected").size());
        assertNotNull(activity.bluetoothSocket);
        broadcast(new Intent(ACTION_ACL_DISCONNECTED).putExtra(EXTRA_DEVICE, device));
        assertNull(activity.bluetoothSocket);
        assertEquals(2, ev("disconnected").size());

        connect();
        // An adapter turning off also closes the link.
        broadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, STATE_TURNING_OFF));
        assertNull(activity.bluetoothSocket);
        assertEquals(3, ev("disconnected").size());
        int count = dart.events.size();
        // After the event stream is cancelled, broadcasts add no more events.
        dart.messenger.getStreamHandler(DartSide.PREFIX + "bluetooth_serial_events").onCancel(null);
        broadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, STATE_ON));
        assertEquals(count, dart.events.size());
    }

    @Test
    public void disconnectCancelsAPendingConnect() throws Exception {
        ready();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
        shadowOf(socket).blockConnect();
        Reply reply = call("connect", "address", A);
        DartSide.await(socket::isConnected);
        // disconnect while the socket is still connecting makes that connect fail with a cancel
        // message once it unblocks, closes the socket and never emits connected.
        assertEquals(true, call("disconnect").value);
        shadowOf(socket).unblockConnect();
        DartSide.await(() -> reply.answered);
        assertEquals("error connect_failed: 蓝牙连接已被断开操作取消", reply.toString());
        assertFalse(socket.isConnected());
        assertTrue(ev("connected").isEmpty());
        assertEquals("{connected=false, address=null}", call("getConnectionState").value.toString());
    }

    @Test
    public void aNewConnectClosesTheOpenLinkFirst() {
        ready();
        connect();
        BluetoothSocket first = activity.bluetoothSocket;
        // Connecting to another address closes the open link first and reports disconnected for A.
        Reply reply = call("connect", "address", "AA:BB:CC:DD:EE:FF", "preferInsecureConnection", true);
        DartSide.await(() -> reply.answered);
        assertFalse(first.isConnected());
        assertEquals(List.of(A), List.of(ev("disconnected").get(0).get("address")));
        assertEquals("{connected=true, address=AA:BB:CC:DD:EE:FF}", call("getConnectionState").value.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedConnectNamesEveryAttemptInCandidateOrder() throws Exception {
        ready();
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(SPP)});
        refusingSecureSocket();
        // With insecureFallback false no insecure target is tried despite
        // preferInsecureConnection, channels 0 and -1 are skipped, and fallback channel 32 is
        // unused because the device lists UUIDs.
        Reply reply = connect("insecureFallback", false, "preferInsecureConnection", true,
            "rfcommChannels", List.of(31, 0, -1), "fallbackRfcommChannelsWhenUuidsMissing", List.of(32));
        assertEquals("error connect_failed: " + FAIL + "uuid:" + SPP + " -> refused; rfcomm_channel:31 -> Invalid RFCOMM channel: 31", reply.toString());
        assertFalse(activity.connectPending);
        assertNull(activity.bluetoothSocket);
        assertTrue(ev("connected").isEmpty());
        // With skipUuidAttempts each listed channel is tried insecure, then secure.
        reply = connect("skipUuidAttempts", true, "preferInsecureConnection", true, "rfcommChannels", List.of(31, 32));
        assertEquals(FAIL + "rfcomm_channel_insecure:31 -> Invalid RFCOMM channel: 31; rfcomm_channel:31 -> Invalid RFCOMM channel: 31; "
            + "rfcomm_channel_insecure:32 -> Invalid RFCOMM channel: 32; rfcomm_channel:32 -> Invalid RFCOMM channel: 32", reply.errorMessage);
        // With default options the link is made through the insecure SPP target.
        assertEquals("uuid_insecure:" + SPP, ((Map<String, Object>) connect().value).get("target"));
    }

    @Test
    public void fallbackChannelsAreTriedWhenSdpFindsNoUuids() throws Exception {
        ready();
        // SDP fetch is reported as started, but no UUIDs arrive, so after the ACTION_UUID
        // broadcast fallback channel 5 is tried as well.
        shadowOf(device).setFetchUuidsWithSdpResult(true);
        refusingSecureSocket();
        Reply reply = call("connect", "address", A, "preferInsecureConnection", true,
            "rfcommChannels", List.of(3), "fallbackRfcommChannelsWhenUuidsMissing", List.of(5));
        DartSide.await(() -> shadowOf(device).getFetchUuidsWithSdpCount() == 1);
        shadowOf(adapter).setEnabled(false);
        long start = System.currentTimeMillis();
        broadcast(new Intent(ACTION_UUID).putExtra(EXTRA_DEVICE, device));
        DartSide.await(() -> reply.answered);
        // An answer within 4 s shows that the broadcast, not a long wait, ends the UUID lookup.
        assertTrue(System.currentTimeMillis() - start < 4000);
        // With the adapter off every attempt fails with a bare IOException, except the secure SPP
        // socket prepared to refuse.
        assertEquals(FAIL + "uuid_insecure:" + SPP + " -> IOException; uuid:" + SPP + " -> refused; rfcomm_channel:3 -> IOException; "
            + "rfcomm_channel_insecure:3 -> IOException; rfcomm_channel:5 -> IOException; rfcomm_channel_insecure:5 -> IOException",
            reply.errorMessage);
    }
}
