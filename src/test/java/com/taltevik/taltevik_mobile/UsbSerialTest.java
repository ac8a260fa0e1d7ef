/*
 * Tests the usb_serial method channel and the usb_serial_events event channel against
 * Robolectric's UsbManager shadow. Fake devices are attached with or without a CDC data interface
 * and with or without permission, and calls are made as Dart would make them. The replies, the
 * bytes that reach the shadow connection, and the events are then checked. Permission requests
 * that wait are completed by sending the permission broadcast to the activity and running the main
 * looper. The UsbDevice shadow below supplies device ids, since every call addresses a device by
 * id.
 */
package com.taltevik.taltevik_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialTest.DeviceIds.class)
public class UsbSerialTest {
    /** The id is native in Android (0 under Robolectric); here it is the name's last number. */
    @Implements(UsbDevice.class)
    public static class DeviceIds {
        @Implementation
        protected static int getDeviceId(String name) {
            // For "/dev/bus/usb/001/7" the id is 7. A name without a slash is parsed whole, and a
            // name that does not end in a number throws NumberFormatException.
            return Integer.parseInt(name.substring(name.lastIndexOf('/') + 1));
        }
    }

    /**
     * The broadcast action that send uses to answer a requestPermission still waiting for the
     * user.
     */
    private static final String PERM = "com.taltevik.taltevik_mobile.USB_PERMISSION";
    /**
     * The two getConnectionState texts: CLOSED is the state with no port open, and OPEN1 is the
     * state after device 1 is opened.
     */
    private static final String CLOSED = "{connected=false, deviceId=null}";
    private static final String OPEN1 = "{connected=true, deviceId=1}";
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    /**
     * Registers a device whose id is the number in its name. With cdc it gets the comm interface
     * plus a data interface with bulk endpoints IN 0x81 and OUT 0x01, which listDevices reports as
     * one supported port. Without cdc it has only the comm interface, which is reported as
     * unsupported with zero ports. permitted sets whether the shadow reports permission as
     * granted.
     */
    private UsbDevice attach(int id, boolean cdc, boolean permitted) {
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, bulk, 4, 0), new UsbEndpoint(0x01, bulk, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 50);
        config.setInterfaces(cdc ? new Parcelable[] {comm, data} : new Parcelable[] {comm});
        // Vendor 0x1234 and serial SN are the values listDevices should show, the serial only when
        // permission is granted.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + id, 0x1234, 0x5678, 2, 0, 0, "Maker", "Dev",
                "1.0", new UsbConfiguration[] {config}, "SN", false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String pkg) {
                    return "SN";
                }
            });
        shadowOf(activity.getUsbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * Arguments come as key, value pairs, so call("openPort", "deviceId", 1) sends {deviceId=1}.
     * With no pairs an empty map is sent rather than null, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private DartSide.Reply call(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return dart.call("usb_serial", method, args);
    }

    /**
     * Opens with only the device id and expects the default config: port 0, 9600 baud, 8 data
     * bits, 1 stop bit, parity 0, and both control lines off. The reply is copied before the
     * device entry is removed, which keeps its key order for the text comparison.
     */
    private void open(int id) {
        Map<String, Object> reply = new LinkedHashMap<>(map(call("openPort", "deviceId", id).value));
        assertEquals(true, map(reply.remove("device")).get("isConnected"));
        assertEquals("{connected=true, portIndex=0, baudRate=9600, dataBits=8, stopBits=1, parity=0, dtr=false, rts=false}",
            reply.toString());
    }

    private String state() {
        return call("getConnectionState").value.toString();
    }

    /**
     * A null granted leaves EXTRA_PERMISSION_GRANTED out, as in attach and detach broadcasts. The
     * idle runs the main looper so the receiver has handled the broadcast before replies or events
     * are read.
     */
    private void send(String action, UsbDevice device, Boolean granted) {
        Intent intent = new Intent(action).setPackage(activity.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, device);
        if (granted != null) intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, (boolean) granted);
        activity.sendBroadcast(intent);
        DartSide.idle();
    }

    private List<Map<String, Object>> ev(String type) {
        return dart.events("usb_serial_events", type);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /**
     * Reading drains the shadow's outgoing stream, so each call returns only the bytes written
     * since the last call; available() is taken as the whole pending count.
     */
    private byte[] sent() throws IOException {
        InputStream in = shadowOf(activity.usbConnection).getOutgoingDataStream();
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    @Test
    public void listDevicesReportsEveryDeviceWithItsDriverProbe() {
        attach(1, true, true);
        attach(2, false, false);
        TreeSet<String> seen = new TreeSet<>();
        // Collected into a sorted set, so device 1 comes first. The non-CDC device without
        // permission shows zero ports and a null serial.
        for (Object o : (List<?>) call("listDevices").value) {
            Map<String, Object> m = map(o);
            seen.add(m.get("deviceId") + " " + m.get("supported") + " " + m.get("portCount") + " "
                + m.get("permissionGranted") + " " + m.get("serialNumber") + " " + m.get("vendorIdHex"));
        }
        assertEquals("[1 true 1 true SN 0x1234, 2 false 0 false null 0x1234]", seen.toString());
    }

    @Test
    public void requestPermissionAnswersAtOnceOrOnTheBroadcast() {
        attach(1, true, true);
        UsbDevice device = attach(2, true, false);
        dart.listenAll();
        // Device 1 already has permission, so its reply is true at once. Device 2's reply stays
        // open until the broadcast; a second request for device 2 meanwhile is refused as busy,
        // while a request for device 1 still answers.
        assertEquals(true, call("requestPermission", "deviceId", 1).value);
        DartSide.Reply granted = call("requestPermission", "deviceId", 2);
        assertFalse(granted.answered);
        assertEquals("busy", call("requestPermission", "deviceId", 2).errorCode);
        assertEquals(true, call("requestPermission", "deviceId", 1).value);
        // A granted broadcast completes the waiting reply with true and a denied one with
        // permission_denied, and each also sends a permission event that carries the device.
        send(PERM, device, true);
        assertEquals(true, granted.value);
        DartSide.Reply denied = call("requestPermission", "deviceId", 2);
        send(PERM, device, false);
        assertEquals("permission_denied", denied.errorCode);
        List<Map<String, Object>> events = ev("permission");
        assertEquals(2, events.size());
        assertEquals(true, events.get(0).get("granted"));
        assertEquals(false, events.get(1).get("granted"));
        assertEquals(2, map(events.get(1).get("device")).get("deviceId"));
    }

    @Test
    public void requestPermissionRejections() {
        UsbDevice one = attach(1, true, false);
        UsbDevice two = attach(2, true, false);
        dart.listenAll();
        // A missing deviceId is bad_args and an unknown id is not_found.
        assertEquals("bad_args", call("requestPermission").errorCode);
        assertEquals("not_found", call("requestPermission", "deviceId", 9).errorCode);
        DartSide.Reply reply = call("requestPermission", "deviceId", 1);
        // A broadcast for a device other than the one requested fails the request with
        // permission_mismatch and sends no event; the later broadcast for device 1 then finds no
        // request to answer.
        send(PERM, two, true);
        assertEquals("permission_mismatch", reply.errorCode);
        send(PERM, one, true);
        assertTrue(ev("permission").isEmpty());
        // Device 1 still lacks permission, so a new request waits instead of being refused as
        // busy, which shows that the mismatch cleared the earlier request.
        assertFalse(call("requestPermission", "deviceId", 1).answered);
    }

    @Test
    public void openPortOpensTheDriverPortWithTheGivenConfig() {
        attach(1, true, true);
        dart.listenAll();
        // Each config key passed in comes back in the reply and in the connected event's config
        // map, in the same order as the defaults checked in open.
        Map<String, Object> reply = map(call("openPort", "deviceId", 1, "portIndex", 0, "baudRate", 115200,
            "dataBits", 7, "stopBits", 2, "parity", 2, "dtr", true, "rts", true).value);
        String config = "portIndex=0, baudRate=115200, dataBits=7, stopBits=2, parity=2, dtr=true, rts=true}";
        reply.remove("device");
        assertEquals("{connected=true, " + config, reply.toString());
        Map<String, Object> event = ev("connected").get(0);
        assertEquals("{" + config, event.get("config").toString());
        assertEquals(true, map(event.get("device")).get("isConnected"));
        assertNotNull(activity.usbIoManager);
        assertEquals(OPEN1, state());
    }

    @Test
    public void openPortRejectionsLeaveTheOpenPortAlone() {
        attach(1, true, true);
        attach(2, true, false);
        attach(3, false, true);
        // None of these refusals touches the open port on device 1: no id, an unknown id, no
        // permission, no driver, and a port index past the single CDC port.
        open(1);
        assertEquals("bad_args", call("openPort").errorCode);
        assertEquals("not_found", call("openPort", "deviceId", 9).errorCode);
        assertEquals("permission_denied", call("openPort", "deviceId", 2).errorCode);
        assertEquals("unsupported", call("openPort", "deviceId", 3).errorCode);
        assertEquals("bad_args", call("openPort", "deviceId", 1, "portIndex", 1).errorCode);
        assertEquals(OPEN1, state());
        // Listening starts only here, so the connected event from open(1) is not recorded and the
        // empty check below covers just the failed open.
        dart.listenAll();
        // Nine data bits passes the argument checks but fails the open itself as open_failed.
        // Unlike the refusals above, this leaves the port closed with the connection cleared and
        // sends no connected event.
        assertEquals("open_failed", call("openPort", "deviceId", 1, "dataBits", 9).errorCode);
        assertEquals(CLOSED, state());
        assertNull(activity.usbConnection);
        assertTrue(ev("connected").isEmpty());
    }

    @Test
    public void writesReachTheDevice() throws IOException {
        attach(1, true, true);
        open(1);
        dart.listenAll();
        // writeText returns the byte count: "AB" plus CRLF is 4 bytes, 41 42 0D 0A.
        assertEquals(4, call("writeText", "text", "AB", "appendCrlf", true).value);
        assertArrayEquals("AB\r\n".getBytes(), sent());
        assertEquals(1, call("writeText", "text", "C").value);
        // writeHex accepts commas, spaces and lower case, so "0a, FF" is 2 bytes, 0A FF. The third
        // write event is therefore the one that holds them.
        assertEquals(2, call("writeHex", "hex", "0a, FF").value);
        assertArrayEquals(new byte[] {'C', 0x0A, (byte) 0xFF}, sent());
        List<Map<String, Object>> writes = ev("write");
        assertEquals("41 42 0D 0A", writes.get(0).get("hex"));
        assertEquals(1, writes.get(0).get("deviceId"));
        assertEquals("0A FF", writes.get(2).get("hex"));
        // An odd digit count fails as bad_args, and nothing is written and no write event is sent.
        assertEquals("bad_args", call("writeHex", "hex", "0a F").errorCode);
        assertEquals(0, sent().length);
        assertEquals(3, ev("write").size());
    }

    @Test
    public void dataFromTheDeviceBecomesDataEvents() {
        attach(1, true, true);
        dart.listenAll();
        open(1);
        // Waits with await rather than a single idle, since await is meant for work that other
        // threads post.
        shadowOf(activity.usbConnection).writeIncomingData("PING".getBytes());
        DartSide.await(() -> !ev("data").isEmpty());
        Map<String, Object> data = ev("data").get(0);
        // "PING" arrives as text PING, hex 50 49 4E 47 and size 4, tagged with device 1.
        assertEquals("PING", data.get("text"));
        assertEquals("50 49 4E 47", data.get("hex"));
        assertEquals(1, data.get("deviceId"));
        assertEquals(4, data.get("size"));
    }

    @Test
    public void controlLinesStateAndClose() {
        attach(1, true, true);
        // Before any open the call is not_open. After the open, the reply holds both line states:
        // dtr as just set, and rts still false from the default.
        assertEquals("not_open", call("setControlLines", "dtr", true).errorCode);
        assertEquals(CLOSED, state());
        open(1);
        assertEquals("{dtr=true, rts=false}", call("setControlLines", "dtr", true).value.toString());
        assertEquals(OPEN1, state());
        // closePort clears the connection, and any write after it is not_open.
        assertEquals(true, call("closePort").value);
        assertEquals(CLOSED, state());
        assertNull(activity.usbConnection);
        assertEquals("not_open", call("writeText", "text", "x").errorCode);
        assertEquals("not_open", call("writeHex", "hex", "00").errorCode);
    }

    @Test
    public void supportsUsbHostFollowsTheSystemFeature() {
        // The shadow package manager lacks the USB host feature until it is set, so the reply
        // follows that flag.
        assertEquals(false, call("supportsUsbHost").value);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        assertEquals(true, call("supportsUsbHost").value);
    }

    @Test
    public void attachAndDetachBroadcasts() {
        UsbDevice one = attach(1, true, true);
        UsbDevice two = attach(2, true, false);
        dart.listenAll();
        // An attach broadcast sends an attached event whose device map marks the CDC device as
        // supported.
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, one, null);
        assertEquals(true, map(ev("attached").get(0).get("device")).get("supported"));
        open(1);
        DartSide.Reply pending = call("requestPermission", "deviceId", 2);
        // Detaching device 2 while its permission request waits fails that request with
        // device_detached and leaves device 1's port open.
        shadowOf(activity.getUsbManager()).removeUsbDevice(two);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, two, null);
        assertEquals("device_detached", pending.errorCode);
        assertEquals(OPEN1, state());
        shadowOf(activity.getUsbManager()).removeUsbDevice(one);
        // Detaching the open device closes the port and sends a disconnected event with its id.
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, one, null);
        assertEquals(CLOSED, state());
        assertEquals(1, ev("disconnected").get(0).get("deviceId"));
        List<String> types = new ArrayList<>();
        for (DartSide.Event e : dart.events) if (e.channel.startsWith("usb")) types.add((String) map(e.event).get("type"));
        // Expected order: attached for device 1, connected from open(1), detached for device 2,
        // then disconnected before detached for device 1.
        assertEquals("[attached, connected, detached, disconnected, detached]", types.toString());
        assertEquals(1, map(ev("detached").get(1).get("device")).get("deviceId"));
    }

    @Test
    public void eventSinkIsSetOnlyWhileDartListens() {
        UsbDevice device = attach(1, true, true);
        // The sink is set by the stream handler's onListen and cleared by onCancel, so after the
        // cancel an attach broadcast adds no event.
        assertNull(activity.getUsbEventSink());
        dart.listenAll();
        assertNotNull(activity.getUsbEventSink());
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, null);
        assertEquals(1, ev("attached").size());
        dart.messenger.getStreamHandler(DartSide.PREFIX + "usb_serial_events").onCancel(null);
        assertNull(activity.getUsbEventSink());
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, null);
        assertEquals(1, ev("attached").size());
    }
}
