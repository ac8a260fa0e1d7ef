/*
 * Launches MainActivity under Robolectric and checks that setup binds a method handler to each of
 * the five method channels and a stream handler to each of DartSide's event channels. It also
 * checks that usb_serial calls go to PortMethodHandler and that a Bluetooth connection state call
 * answers as disconnected.
 */
package com.taltevik.taltevik_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchBindsEveryChannelToItsHandler() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        assertEquals("com.taltevik.taltevik_mobile", activity.getPackageName());
        for (String name : new String[] {"usb_serial", "bluetooth_serial", "ble_gatt", "asset_ble_locator", "nfc"}) {
            assertNotNull(name, dart.messenger.getMethodCallHandler(DartSide.PREFIX + name));
        }
        for (String name : DartSide.EVENT_CHANNELS) {
            assertNotNull(name, dart.messenger.getStreamHandler(DartSide.PREFIX + name));
        }
        // Compares the exact class, so a wrapper or subclass bound to usb_serial would fail here.
        assertEquals(app.serial.PortMethodHandler.class, dart.messenger.getMethodCallHandler(DartSide.PREFIX + "usb_serial").getClass());
        // Compares the reply map's text form, so both the key order connected, address and the
        // values must match; DartSide.call has already run the main looper before the value is
        // read.
        assertEquals("{connected=false, address=null}", dart.call("bluetooth_serial", "getConnectionState", null).value.toString());
    }
}
