/*
 * Device stand-in (test scope): the BLE card reader that the Cordova plugin (ETCRechargePlugin, Peripheral, CMDHelper)
 * talks to, for tests and examples; no reader exists here. It plays the reader's side over Robolectric's Bluetooth
 * shadows and holds a UserCard. Frames as CMDHelper writes them: data "50 flag no len payload xor" (flag 80 and no = N
 * in the first frame, at most 15 payload bytes) and control "A0 dir 01 len Fx 00 [k] xor" (F1: resent frame k came,
 * F2: resend frame k, F3: all frames came). Messages: 80 (reader init) -> 90 00; 82 10 LL LH 80 L1 01 L2 APDU (user
 * card) -> 92 00 10 LL LH 81 L1 01 L2 R-APDU, the R-APDU from the card. It can drop, corrupt (bad XOR) or repeat one
 * data frame in either direction, can leave out F3 and can be slow to go on after an F1, so that the recovery paths run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class CardReaderStandIn {

    public enum Fault { DROP, CORRUPT, REPEAT }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final UserCard card = new UserCard("44011801230000012345", "粤A12345", 10000);
    /** Every frame delivered, in order: "> " + hex from the app, "< " + hex to the app. */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    /** true: the reader never confirms a command with F3. */
    public volatile boolean noF3;
    /** ms the reader takes before it sends the rest of a reply after the app's F1. */
    public volatile long slowAfterF1;

    private final UUID serviceUuid, writeUuid, notifyUuid;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "card reader");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private volatile boolean notifying;
    private Fault fault;
    private boolean faultFromApp;
    private int faultNo;

    // on the reader's thread only
    private final List<byte[]> in = new ArrayList<byte[]>();    // frames of the command being received
    private int total;
    private int asked;                                          // frame asked for with F2, 0 = none
    private byte[] lastIn;                                      // last frame of the command run, until the app's F3
    private List<byte[]> out = new ArrayList<byte[]>();         // frames of the last reply

    /** Attaches the reader at this address, with the service and characteristics that `connect` names. */
    public CardReaderStandIn(String address, String service, String write, String notify) {
        serviceUuid = UUID.fromString(service);
        writeUuid = UUID.fromString(write);
        notifyUuid = UUID.fromString(notify);
        card.pin = "123456".getBytes();                         // as the plugin sends it
        card.fci = Hex.bin("6F0B8409A00000000386980701");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::accept);
    }

    /** The next data frame number `no` (1 = first) sent by the app (fromApp) or by the reader gets `f`, once. */
    public synchronized void fault(boolean fromApp, int no, Fault f) {
        faultFromApp = fromApp;
        faultNo = no;
        fault = f;
    }

    private synchronized List<byte[]> apply(boolean fromApp, int no, byte[] f) {
        if (fault == null || faultFromApp != fromApp || faultNo != no) {
            return Collections.singletonList(f);
        }
        Fault x = fault;
        fault = null;
        if (x == Fault.DROP) {
            return Collections.emptyList();
        }
        if (x == Fault.REPEAT) {
            return Arrays.asList(f, f);
        }
        byte[] bad = f.clone();
        bad[bad.length - 1] ^= 0x55;
        return Collections.singletonList(bad);
    }

    private void accept(final BluetoothGatt g) {
        final ShadowBluetoothGatt shadow = shadowOf(g);
        final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(n);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(n);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                appCallback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                appCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                appCallback.onDescriptorWrite(gatt, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                if (ch.getUuid().equals(writeUuid)) {
                    final byte[] f = ch.getValue().clone();
                    thread.execute(() -> received(f));
                }
                appCallback.onCharacteristicWrite(gatt, ch, status);
            }
        });
        thread.execute(() -> {
            gatt = g;
            app = appCallback;
            notify = n;
            notifying = false;
            in.clear();
            total = asked = 0;
            lastIn = null;
            out = new ArrayList<byte[]>();
            shadow.notifyConnection(g.getDevice().getAddress());
        });
    }

    private void received(byte[] f) {
        if (f[0] == (byte) 0xA0) {
            frames.add("> " + Hex.hex(f));
            control(f);
            return;
        }
        int no = (f[1] & 0x80) != 0 ? 1 : f[2] & 0xff;
        for (byte[] g : apply(true, no, f)) {
            frames.add("> " + Hex.hex(g));
            data(g, no);
        }
    }

    private void data(byte[] f, int no) {
        boolean ok = xor(f, f.length - 1) == f[f.length - 1];
        if (lastIn != null && Arrays.equals(f, lastIn)) {   // the last frame again: confirm again, run it once
            f3();
            return;
        }
        if (no == 1 && ok) {
            in.clear();
            total = f[2] & 0xff;
            asked = asked == 1 ? 1 : 0;
        }
        if (no <= in.size()) {
            return;
        }
        if (no > in.size() + 1 || !ok) {                    // a frame is missing or bad: ask for it, drop the rest
            if (asked != in.size() + 1) {
                asked = in.size() + 1;
                send(control(0xF2, asked));
            }
            return;
        }
        in.add(f);
        if (asked == no) {
            asked = 0;
            send(control(0xF1, no));
        }
        if (in.size() < total) {
            return;
        }
        lastIn = f;
        f3();
        byte[] message = new byte[0];
        for (byte[] g : in) {
            message = Hex.cat(message, Arrays.copyOfRange(g, 4, 4 + (g[3] & 0xff)));
        }
        in.clear();
        total = 0;
        reply(message);
    }

    private void reply(byte[] m) {
        byte[] r;
        if (m[0] == (byte) 0x80) {
            card.reset();
            r = new byte[]{(byte) 0x90, 0x00};
        } else {
            byte[] rapdu = card.process(Arrays.copyOfRange(m, 8, 8 + (m[7] & 0xff)));
            int n = rapdu.length;
            r = Hex.cat(new byte[]{(byte) 0x92, 0x00, m[1], (byte) (n + 4), (byte) ((n + 4) >> 8),
                    (byte) 0x81, (byte) (n + 2), 0x01, (byte) n}, rapdu);
        }
        out = new ArrayList<byte[]>();
        int count = (r.length + 14) / 15;
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(r, i * 15, Math.min(r.length, i * 15 + 15));
            byte[] f = Hex.cat(new byte[]{0x50, (byte) (i == 0 ? 0x80 : 0x00), (byte) (i == 0 ? count : i + 1),
                    (byte) part.length}, part, new byte[1]);
            f[f.length - 1] = xor(f, f.length - 1);
            out.add(f);
        }
        for (int i = 0; i < count; i++) {
            for (byte[] f : apply(false, i + 1, out.get(i))) {
                send(f);
            }
        }
    }

    // the app's control frames: F3 ends the command, F2 k asks for reply frame k, F1 k confirms it (send the rest)
    private void control(byte[] f) {
        if (f.length < 7 || xor(f, f.length - 1) != f[f.length - 1]) {
            return;
        }
        int k = f.length > 7 ? f[6] & 0xff : 0;
        if (f[4] == (byte) 0xF3) {
            lastIn = null;
        } else if (f[4] == (byte) 0xF2 && k >= 1 && k <= out.size()) {
            send(out.get(k - 1));
        } else if (f[4] == (byte) 0xF1 && k != 0) {
            try {
                Thread.sleep(slowAfterF1);
            } catch (InterruptedException e) {
                return;
            }
            for (int i = k; i < out.size(); i++) {
                send(out.get(i));
            }
        }
    }

    private void f3() {
        if (!noF3) {
            byte[] f = {(byte) 0xA0, 0x00, 0x01, 0x02, (byte) 0xF3, 0x00, 0};
            f[6] = xor(f, 6);
            send(f);
        }
    }

    private static byte[] control(int type, int k) {
        byte[] f = {(byte) 0xA0, 0x00, 0x01, 0x03, (byte) type, 0x00, (byte) k, 0};
        f[7] = xor(f, 7);
        return f;
    }

    private static byte xor(byte[] f, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= f[i];
        }
        return x;
    }

    private void send(byte[] f) {
        frames.add("< " + Hex.hex(f));
        if (notifying) {
            notify.setValue(f);
            app.onCharacteristicChanged(gatt, notify, f);
        }
    }
}
