/*
 * Acts as the Cordova host for ETCRechargePlugin in a Robolectric test. It builds an activity,
 * enables Bluetooth, creates a CardReaderStandIn with the same address and UUIDs that connect
 * gets, and initializes the plugin with a CordovaInterfaceImpl and no web view. Each action goes
 * through call, which passes a fresh Printer, and the test waits for each result with next. The
 * Random, SysBeforeMoney, MAC1 and OnlineSN returned by rechargeInit feed
 * ObuInterface.FormDataMac2.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.android.recharge.ObuInterface;
import com.raldavel.cordova.ETCRechargePlugin.ETCRechargePlugin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CardReaderStandIn;

/**
 * Example: the Cordova host's part for ETCRechargePlugin (Robolectric as the Android host, the card-reader stand-in as
 * the reader), then the plugin calls in the order a page makes them, printing each result.
 * Run: mvn test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String SERVICE = "0000FFF0-0000-1000-8000-00805F9B34FB";
    private static final String WRITE = "0000FFF2-0000-1000-8000-00805F9B34FB";
    private static final String NOTIFY = "0000FFF1-0000-1000-8000-00805F9B34FB";
    private static final String TERMINAL = "112233445566";

    private ETCRechargePlugin plugin;

    @Test
    public void recharge() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new CardReaderStandIn(ADDRESS, SERVICE, WRITE, NOTIFY);
        plugin = new ETCRechargePlugin();
        plugin.privateInitialize("ETCRechargePlugin", new CordovaInterfaceImpl(activity), null, null);

        // The connect callback is kept: call has already taken its first result, and after
        // disconnect the test waits on it for one more.
        Printer connection = call("connect", ADDRESS, SERVICE, WRITE, NOTIFY);
        call("initDevice").next();
        call("selectFile", 1).next();
        JSONObject card = new JSONObject(call("readCardNo").next()).getJSONObject("result");
        call("getBalance", 3).next();
        call("selectFile", 4).next();
        call("verifyPIN").next();
        JSONObject init = new JSONObject(call("rechargeInit", 5000, TERMINAL).next()).getJSONObject("result");
        // The card number is cardNetNo joined with cardNo; the amount goes in as the text "5000",
        // the same value rechargeInit was given.
        String dateMac2 = new ObuInterface(activity).FormDataMac2(card.getString("cardNetNo") + card.getString("cardNo"),
                TERMINAL, "02", "5000", init.getString("Random"), init.getString("SysBeforeMoney"),
                init.getString("MAC1"), init.getString("OnlineSN"));
        // dateMac2 is cut into characters 0–7, 8–13 and the rest, which become the three arguments
        // of recharge.
        call("recharge", dateMac2.substring(0, 8), dateMac2.substring(8, 14), dateMac2.substring(14)).next();
        call("getBalance", 8).next();
        call("disconnect").next();
        connection.next();
    }

    // execute as the host does; the returned callback waits for each result
    private Printer call(String action, Object... args) throws Exception {
        Printer printer = new Printer(action);
        plugin.execute(action, new JSONArray(args), printer);
        // Only connect waits here, so its first result is in before the next action is sent.
        if (action.equals("connect")) {
            printer.next();
        }
        return printer;
    }

    static class Printer extends CallbackContext {
        private final String action;
        private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

        Printer(String action) {
            // The action becomes the callback id and the web view is null; results never reach a
            // page because sendPluginResult is overridden.
            super(action, null);
            this.action = action;
        }

        @Override
        public void sendPluginResult(PluginResult r) {
            // String messages are read unquoted through getStrMessage; other types use
            // getMessage's text form.
            String m = r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
            System.out.println(">> " + action + (r.getStatus() == PluginResult.Status.OK.ordinal() ? " -> " : " -> error: ") + m);
            // Results can arrive on other threads, and the blocking queue hands them to next in
            // order.
            results.add(m);
        }

        String next() throws InterruptedException {
            // poll returns null after 5 seconds with no result, which becomes an
            // IllegalStateException naming the action.
            String r = results.poll(5, TimeUnit.SECONDS);
            if (r == null) {
                throw new IllegalStateException(action + ": no result within 5 s");
            }
            return r;
        }
    }
}
