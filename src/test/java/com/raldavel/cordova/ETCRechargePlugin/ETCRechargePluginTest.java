/*
 * Drives ETCRechargePlugin through execute() under Robolectric against a CardReaderStandIn that
 * answers GATT connections at a fixed address, and checks the JSON results, the connection events
 * and the hex frames the reader logs. Each test starts already connected, because the @Before runs
 * connect and waits for its "connected" event, and the @After sends disconnect. Results turns
 * every PluginResult into a string in a queue, and call() runs one action and waits for its first
 * result. Faults are armed on the reader before an action, so the F1/F2/F3 recovery frames can be
 * found in reader.frames afterwards.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.android.recharge.ObuInterface;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CardReaderStandIn;
import standin.CardReaderStandIn.Fault;

/** The plugin's actions (connect, reading the card, recharge) and CMDHelper's frame rules, through execute() against the card-reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ETCRechargePluginTest {

    /**
     * The same four values go to the reader's constructor and to connect, so the plugin asks for
     * the service and characteristics the reader offers.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String SERVICE = "0000FFF0-0000-1000-8000-00805F9B34FB";
    private static final String WRITE = "0000FFF2-0000-1000-8000-00805F9B34FB";
    private static final String NOTIFY = "0000FFF1-0000-1000-8000-00805F9B34FB";
    /**
     * The app's F3 frame as the reader logs it; count() compares frames by exact string.
     */
    private static final String F3 = "> A0800102F300D0";

    private AppCompatActivity activity;
    private CardReaderStandIn reader;
    private ETCRechargePlugin plugin;
    /**
     * Stays open for the whole test: disconnected events and their reasons arrive on this context
     * after the "connected" event, and tests read them with connection.next().
     */
    private Results connection;

    @Before
    public void connect() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The reader hooks the GATT connection for ADDRESS when it is built, so it has to exist
        // before connect runs.
        reader = new CardReaderStandIn(ADDRESS, SERVICE, WRITE, NOTIFY);
        plugin = new ETCRechargePlugin();
        plugin.privateInitialize("ETCRechargePlugin", new CordovaInterfaceImpl(activity), null, null);
        connection = new Results();
        plugin.execute("connect", new JSONArray(new String[]{ADDRESS, SERVICE, WRITE, NOTIFY}), connection);
        assertEquals("{\"event\":\"connected\"}", connection.next());
    }

    @After
    public void disconnect() throws Exception {
        // A fresh context whose result is never read, so a test that has already disconnected does
        // no harm here.
        plugin.execute("disconnect", new JSONArray(), new Results());
    }

    @Test
    public void connectInitAndDisconnect() throws Exception {
        assertEquals("{\"step\":\"0\",\"state\":\"true\",\"result\":\"\",\"errMsg\":\"\"}", call("initDevice"));
        assertEquals("OK", call("disconnect"));
        JSONObject event = new JSONObject(connection.next());
        assertEquals("disconnected", event.getString("event"));
        assertEquals("主动断开", event.getString("reason"));
        // Once disconnected, actions answer with a non-OK status, which Results prefixes with
        // "error: ".
        assertEquals("error: 读卡器未连接", call("initDevice"));
    }

    @Test
    public void readTheCardNumberAndBalance() throws Exception {
        assertEquals("{\"step\":\"1\",\"state\":\"true\",\"result\":\"\",\"errMsg\":\"正确执行\"}", call("selectFile", 1));
        // The card id 44011801230000012345 is split into its first four digits (4401) and the
        // remaining sixteen (1801230000012345).
        JSONObject card = new JSONObject(call("readCardNo")).getJSONObject("result");
        assertEquals("4401", card.getString("cardNetNo"));
        assertEquals("1801230000012345", card.getString("cardNo"));
        // The balance is in hundredths: 12345 gives "123.45"; reading it twice checks that a
        // repeated read gives the same value.
        reader.card.balance = 12345;
        assertEquals("123.45", new JSONObject(call("getBalance", 3)).getString("result"));
        assertEquals("123.45", new JSONObject(call("getBalance", 3)).getString("result"));
    }

    @Test
    public void rechargeWithALostFrameRecoveredThroughF2AndF1() throws Exception {
        assertEquals("true", new JSONObject(call("selectFile", 4)).getString("state"));
        reader.card.pin = "654321".getBytes();
        assertEquals("false", new JSONObject(call("verifyPIN")).getString("state"));
        reader.card.pin = "123456".getBytes();
        // Dropping the app's first data frame means the reader sees frame 2 with nothing before
        // it, sends F2 for frame 1, and then sends F1 once the resent frame 1 arrives; the two
        // asserts below look for exactly those frames.
        reader.fault(true, 1, Fault.DROP);
        assertEquals("true", new JSONObject(call("verifyPIN")).getString("state"));
        assertTrue(reader.frames.contains("< A0000103F2000151"));
        assertTrue(reader.frames.contains("< A0000103F1000152"));
        // 5000 is added to the card's starting 10000, which rechargeInit reports as
        // SysBeforeMoney.
        JSONObject init = new JSONObject(call("rechargeInit", 5000, "112233445566")).getJSONObject("result");
        assertEquals("10000", init.getString("SysBeforeMoney"));
        // The string is cut after 8 and after 14 characters, and the three pieces become
        // recharge's three arguments.
        String dateMac2 = new ObuInterface(activity).FormDataMac2(reader.card.cardId(), "112233445566", "02", "5000",
                init.getString("Random"), init.getString("SysBeforeMoney"), init.getString("MAC1"), init.getString("OnlineSN"));
        JSONObject load = new JSONObject(call("recharge", dateMac2.substring(0, 8), dateMac2.substring(8, 14),
                dateMac2.substring(14)));
        assertEquals("true", load.getString("state"));
        assertTrue(load.getString("result").matches("[0-9A-F]{8}"));
        // 10000 + 5000 = 15000 hundredths, shown as "150.00".
        assertEquals("150.00", new JSONObject(call("getBalance", 8)).getString("result"));
        assertEquals(15000, reader.card.balance);
    }

    @Test
    public void aReplyFrameWithABadXorIsNotTakenButAskedForAgain() throws Exception {
        call("selectFile", 1);
        // The reader's first reply frame gets a bad XOR, so the app has to ask for frame 1 with F2
        // and confirm the good copy with F1.
        reader.fault(false, 1, Fault.CORRUPT);
        JSONObject card = new JSONObject(call("readCardNo")).getJSONObject("result");
        assertEquals("1801230000012345", card.getString("cardNo"));
        assertTrue(reader.frames.contains("> A0800103F20001D1"));
        assertTrue(reader.frames.contains("> A0800103F10001D2"));
    }

    @Test
    public void aLostReplyFrameIsAskedForWithF2AndTheCommandCompletes() throws Exception {
        call("selectFile", 1);
        // With reply frame 2 lost, the app asks for frame 2 and confirms it.
        reader.fault(false, 2, Fault.DROP);
        JSONObject card = new JSONObject(call("readCardNo")).getJSONObject("result");
        assertEquals("1801230000012345", card.getString("cardNo"));
        assertTrue(reader.frames.contains("> A0800103F20002D2"));
        assertTrue(reader.frames.contains("> A0800103F10002D1"));
    }

    @Test
    public void lostFirstReplyFramesInOneSessionAreEachAskedForAgain() throws Exception {
        call("selectFile", 1);
        // A fault is used once and then cleared, so it is armed again on every pass to test
        // repeated losses in one session.
        for (int i = 0; i < 5; i++) {
            reader.fault(false, 1, Fault.DROP);
            JSONObject card = new JSONObject(call("readCardNo")).getJSONObject("result");
            assertEquals("1801230000012345", card.getString("cardNo"));
        }
    }

    @Test
    public void noF2AfterTheBadFrameCameAgainWhileTheRestIsSlow() throws Exception {
        call("selectFile", 1);
        reader.fault(false, 2, Fault.CORRUPT);
        // After the app's F1 the reader waits 600 ms before sending the remaining frames; in that
        // gap the app must not ask for another frame.
        reader.slowAfterF1 = 600;
        JSONObject card = new JSONObject(call("readCardNo")).getJSONObject("result");
        assertEquals("1801230000012345", card.getString("cardNo"));
        assertTrue(reader.frames.contains("> A0800103F10002D1"));
        assertEquals(0, count("> A0800103F200FF2F"));   // F2 for no page (-1)
    }

    @Test
    public void aPageReloadOrDestroyClosesTheLinkAndAReloadedPageConnectsAgain() throws Exception {
        plugin.onReset();
        assertEquals("页面重新加载", new JSONObject(connection.next()).getString("reason"));
        assertEquals("error: 读卡器未连接", call("initDevice"));
        plugin.execute("connect", new JSONArray(new String[]{ADDRESS, SERVICE, WRITE, NOTIFY}), connection);
        assertEquals("{\"event\":\"connected\"}", connection.next());
        assertEquals("true", new JSONObject(call("initDevice")).getString("state"));
        plugin.onDestroy();
        assertEquals("插件销毁", new JSONObject(connection.next()).getString("reason"));
    }

    @Test
    public void aRepeatedReplyFrameIsAnsweredWithF3AndDropped() throws Exception {
        call("selectFile", 1);
        // The reader's first reply frame is sent twice.
        reader.fault(false, 1, Fault.REPEAT);
        Results balance = new Results();
        plugin.execute("getBalance", new JSONArray("[3]"), balance);
        assertEquals("100.00", new JSONObject(balance.next()).getString("result"));
        long end = System.currentTimeMillis() + 5000;
        // The F3 frames arrive asynchronously, so the test polls for up to 5 s for the fifth one.
        while (count(F3) < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(5, count(F3));     // two for selectFile, two for the reply, one for its repetition
        // The duplicate frame produced no second result, since next() already took the only one.
        assertEquals(0, balance.results.size());
    }

    @Test
    public void noF3FromTheReaderEndsInTheT5DisconnectWithItsReason() throws Exception {
        // With no F3 from the reader, initDevice still succeeds, and the plugin then drops the
        // link with the reason shown below.
        reader.noF3 = true;
        assertEquals("true", new JSONObject(call("initDevice")).getString("state"));
        JSONObject event = new JSONObject(connection.next());
        assertEquals("disconnected", event.getString("event"));
        assertEquals("T5超时", event.getString("reason"));
    }

    @Test
    public void aStatusWordOtherThan9000GivesStateFalseWithItsText() throws Exception {
        // Without selectFile first, both readCardNo and getBalance return state false with the
        // status word 6A82 in errMsg, and getBalance keeps its step 3.
        JSONObject card = new JSONObject(call("readCardNo"));
        assertEquals("false", card.getString("state"));
        assertEquals("未知错误6A.82", card.getString("errMsg"));
        assertEquals("{\"step\":\"3\",\"state\":\"false\",\"result\":\"\",\"errMsg\":\"未知错误6A.82\"}",
                call("getBalance", 3));
    }

    private int count(String frame) {
        int n = 0;
        // The reader thread adds frames to this synchronized list while the test runs, so
        // iterating it has to hold the list's lock.
        synchronized (reader.frames) {
            for (String f : reader.frames) {
                n += f.equals(frame) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Only the first result is returned; anything sent later stays in the local queue.
     */
    private String call(String action, Object... args) throws Exception {
        Results results = new Results();
        plugin.execute(action, new JSONArray(args), results);
        return results.next();
    }

    static class Results extends CallbackContext {
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

        Results() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult r) {
            // String messages are read through getStrMessage so they come back without JSON
            // quoting; other types use their JSON text.
            String m = r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
            // The status is compared by ordinal because getStatus returns an int.
            results.add(r.getStatus() == PluginResult.Status.OK.ordinal() ? m : "error: " + m);
        }

        String next() throws InterruptedException {
            // If no result arrives within 5 s, next() fails the test through the assertion instead
            // of hanging.
            String r = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no result within 5 s", r);
            return r;
        }
    }
}
