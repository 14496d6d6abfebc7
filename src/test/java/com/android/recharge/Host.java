/*
 * Sets up the Android side that the test classes share and collects ObuInterface's callbacks as
 * text. The constructor enables Bluetooth, starts BlueToothService under Robolectric and registers
 * its binder for bindService. It then attaches the ObuStandIn, opens ObuInterface and runs the
 * main looper so the binding completes. Tests then call obu and wait for callbacks with await.
 */
package com.android.recharge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.lannovio.bluetooth.manage.BlueToothService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ObuStandIn;

/** The host's part for the tests: Bluetooth on, the service bound as the manifest declares it, the OBU attached. */
public final class Host implements BluetoothObuCallback {

    /**
     * Robolectric's application, so shadowOf(app) in tests sees the binds and unbinds ObuInterface
     * made.
     */
    final Application app = RuntimeEnvironment.getApplication();
    public final ObuInterface obu = new ObuInterface(app);
    /**
     * Callback events in arrival order, filled by the callback methods below and drained by await.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    public Host(ObuStandIn standIn) {
        bluetoothOn();
        BlueToothService service = Robolectric.setupService(BlueToothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlueToothService.class), service.onBind(null));
        standIn.attach();
        obu.initializeObu(app, this);
        // Runs the pending main-looper tasks, so the service connection is delivered before the
        // constructor returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Waits (bounded) for an event whose text starts with the given one, and returns it. */
    String await(String event) throws InterruptedException {
        // Each poll waits up to 10 s. Events that do not match are discarded, so a later await
        // cannot see them.
        for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (e.startsWith(event)) {
                return e;
            }
        }
        fail("no " + event);
        return null;
    }

    /**
     * Only errMsg is queued; detail is dropped.
     */
    public void onError(String errMsg, String detail) {
        events.add("onError " + errMsg);
    }

    public void onTransferTimeout() {
        events.add("onTransferTimeout");
    }

    public void onReceiveObuCmd(String channel, String response) {
        events.add("onReceiveObuCmd " + channel + " " + response);
    }

    public void onDisconnect() {
        events.add("onDisconnect");
    }

    public void onConnectTimeout() {
        events.add("onConnectTimeout");
    }

    public void onConnectSuccess() {
        events.add("onConnectSuccess");
    }
}
