/*
 * Calls the nfc method channel as Dart would and uses Robolectric's NfcAdapter shadow to check
 * when the activity holds the adapter in reader mode. Reader mode is on after startReader and
 * until stopReader, off while paused, and back on at resume. It is also off when a new engine is
 * configured or the activity is destroyed. Each test starts from an activity launched with the NFC
 * system feature on and the adapter enabled, with DartSide listening on every event channel, so
 * tag reads show up as nfc_events.
 */
package com.taltevik.taltevik_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcReaderTest {
    private ActivityController<MainActivity> controller;
    private DartSide dart;
    private ShadowNfcAdapter nfc;

    @Before
    public void launch() {
        // Set before setup, so the activity is launched on a device that reports the NFC feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = new DartSide(controller.get()).listenAll();
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(controller.get()));
        nfc.setEnabled(true);
    }

    private DartSide.Reply call(String method) {
        return dart.call("nfc", method, null);
    }

    private void assertReader(boolean on) {
        assertEquals(on, nfc.isInReaderMode());
    }

    @Test
    public void startSendsEachTagReadUntilStop() {
        assertEquals(true, call("startReader").value);
        assertReader(true);
        // The tag event should carry id bytes 04 A1 0F as the upper-case hex string 04A10F, and
        // tech ids 1 and 6 as the NfcA and Ndef class names, in that order.
        nfc.dispatchTagDiscovered(Tag.createMockTag(new byte[] {4, (byte) 0xA1, 0x0F},
            new int[] {1, 6}, new Bundle[] {new Bundle(), new Bundle()}, 0));
        // Runs any work the dispatch posted to the main looper before the events are read.
        DartSide.idle();
        List<Map<String, Object>> tags = dart.events("nfc_events", "tag");
        assertEquals(1, tags.size());
        assertEquals("04A10F", tags.get(0).get("id"));
        assertEquals(Arrays.asList("android.nfc.tech.NfcA", "android.nfc.tech.Ndef"), tags.get(0).get("techList"));
        assertEquals(true, call("stopReader").value);
        assertReader(false);
    }

    @Test
    public void nfcMissingOrOffAnswersSoAndTheStartIsRetriedOnTheNextResume() {
        // With no hardware the start fails as nfc_unavailable; with hardware but the adapter off
        // it fails as nfc_disabled.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("nfc_unavailable", call("startReader").errorCode);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        nfc.setEnabled(false);
        assertEquals("nfc_disabled", call("startReader").errorCode);
        // The failed start is still kept: once the adapter is on, the next resume turns reader
        // mode on without another startReader call.
        controller.pause();
        assertReader(false);
        nfc.setEnabled(true);
        controller.resume();
        assertReader(true);
    }

    @Test
    public void pauseTurnsTheReaderOffAndResumeBackOnWhileItIsStarted() {
        call("startReader");
        controller.pause();
        assertReader(false);
        controller.resume();
        assertReader(true);
        // After stopReader, a pause and a resume leave the reader off, so resume only restores a
        // reader that Dart has started.
        call("stopReader");
        controller.pause().resume();
        assertReader(false);
    }

    @Test
    public void aNewEngineAndDestroyTurnTheReaderOff() {
        call("startReader");
        // Configuring a second engine turns reader mode off and removes the nfc handler from the
        // first engine's messenger. The new engine's handler can start the reader again, and
        // destroying the activity turns it off.
        FlutterEngine engine = new FlutterEngine(controller.get());
        controller.get().configureFlutterEngine(engine);
        assertReader(false);
        assertNull(dart.messenger.getMethodCallHandler(DartSide.PREFIX + "nfc"));
        DartSide.Reply reply = new DartSide.Reply();
        engine.getDartExecutor().getBinaryMessenger().getMethodCallHandler(DartSide.PREFIX + "nfc")
            .onMethodCall(new MethodCall("startReader", null), reply);
        assertEquals(true, reply.value);
        assertReader(true);
        controller.destroy();
        assertReader(false);
    }
}
