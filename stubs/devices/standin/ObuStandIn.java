/*
 * Device stand-in (test scope) for tests and examples: a Guangdong-type ETC OBU (on-board unit). No OBU exists here.
 * It plays the device's side over Robolectric's Bluetooth shadows: it advertises its name and address, accepts the
 * GATT connection (service FEE7: FEC7 write, FEC8 indicate), sends its connection events from its own thread, speaks
 * WeChat AirSync framing (AuthRequest and InitRequest once indications are on, RecvDataPush in, SendDataRequest out)
 * carrying GdProtocol frames, and answers each Gd command from the data it holds: device data, a UserCard and an Esam,
 * a contactless Mf1Card, a device log and a Firmware store. It can garble one frame it sends, as a transmission error
 * would.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.protobufBle.protobuf.BleProbuf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class ObuStandIn {

    static final UUID SERVICE = uuid16("FEE7"), WRITE = uuid16("FEC7"), INDICATE = uuid16("FEC8"), CCCD = uuid16("2902");
    static final Charset ASCII = Charset.forName("US-ASCII");
    static final int OK = 0x00, ERR = 0x01;     // Gd reply status
    static final long LINK_UP_MS = 300;         // time the BLE link takes to come up

    public final String name;
    public final String address;
    public int rssi = -58;                      // advertised at attach()
    public volatile String sn = "0000000000000001";
    public volatile String version = "GDOBU-V2.1.0";
    public volatile String keyVersion = "0101";
    public volatile int battery = 86;
    // 系统信息: byte 9 version, bytes 10-17 contract serial, byte 26 flags (bit 1: removed)
    public volatile byte[] sysInfo = Hex.bin("000000000000000000" + "21" + "4401010100000001" + "0000000000000000" + "00");
    public volatile int tamper;                 // 0: case never opened, 1: opened
    public volatile UserCard card;              // null: no card inserted
    // ESAM system information file: issuer, contract type and version, contract serial, dates, tamper flag
    public volatile Esam esam = new Esam(Hex.bin("B9E3B6AB440100010101440101010000000120240101203401010001"));
    public volatile int esamNo = 1;             // the number selectEsam picks it by
    public volatile byte[] mac;                 // the MAC the OBU holds (manu c6 / c7)
    public final ObuAuth auth = new ObuAuth(this);  // the device side of authentication (a6)
    public volatile Mf1Card picc;               // the contactless card in the field, null: none
    public volatile String[] log = {"20250301 080000 POWER ON", "20250301 080512 ICC IN"};  // device log (ab), index 1..
    public final Firmware firmware = new Firmware();
    public volatile int flipAt = -1, flipBits;  // the next AirSync frame sent arrives with its byte flipAt XORed with flipBits

    private final long[] ledOffAt = new long[2];
    private UserCard powered;                   // the card the contact reader has reset and powers
    private Mf1Card activated;                  // the contactless card last activated by a9
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "obu-stand-in");
        t.setDaemon(true);
        return t;
    });

    public ObuStandIn(String name, String address, UserCard card) {
        this.name = name;
        this.address = address;
        this.card = card;
        mac = Hex.bin(address.replace(":", ""));
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(INDICATE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        indicate.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(indicate);
    }

    /** Advertises (a scan result with name, FEE7 and rssi) and accepts GATT connections. Bluetooth must be on. */
    public void attach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] n = name.getBytes(ASCII);
        byte[] adv = Hex.cat(Hex.bin("0201060303E7FE"), new byte[]{(byte) (n.length + 1), 0x09}, n);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, System.nanoTime()));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(INDICATE));
        shadow.setGattCallback(link);
        thread.schedule(() -> shadow.notifyConnection(address), LINK_UP_MS, TimeUnit.MILLISECONDS);
    }

    private void post(Runnable r) {
        thread.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /** One GATT connection: sits between the shadow and the library's callback, on the stand-in's thread. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final ByteArrayOutputStream air = new ByteArrayOutputStream(), gd = new ByteArrayOutputStream();
        int seq, next = -1;
        boolean lost;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = d.getUuid().equals(CCCD) && (d.getValue()[0] & 3) != 0;
            post(() -> {
                app.onDescriptorWrite(g, d, status);
                if (on) {
                    send(10001, BleProbuf.AuthRequest.getDefaultInstance().toByteArray());
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            post(() -> {
                app.onCharacteristicWrite(g, c, status);
                if (c.getUuid().equals(WRITE)) {
                    receive(value);
                }
            });
        }

        // AirSync: FE 01 len(2) cmd(2) seq(2) protobuf, written in 20-byte pieces
        void receive(byte[] piece) {
            air.write(piece, 0, piece.length);
            byte[] b = air.toByteArray();
            if ((b[0] & 0xff) != 0xFE) {
                air.reset();
                return;
            }
            int len = b.length < 8 ? Integer.MAX_VALUE : (b[2] & 0xff) << 8 | (b[3] & 0xff);
            if (b.length < len) {
                return;
            }
            air.reset();
            int cmd = (b[4] & 0xff) << 8 | (b[5] & 0xff);
            byte[] body = Arrays.copyOfRange(b, 8, len);
            try {
                if (cmd == 20001) {
                    send(10003, BleProbuf.InitRequest.getDefaultInstance().toByteArray());
                } else if (cmd == 30001) {
                    gdFrame(BleProbuf.RecvDataPush.parseFrom(body).getData().toByteArray());
                }
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }

        void send(int cmd, byte[] body) {
            byte[] frame = Hex.cat(new byte[]{(byte) 0xFE, 0x01}, Hex.int2(body.length + 8), Hex.int2(cmd), Hex.int2(++seq), body);
            if (flipAt >= 0) {
                frame[flipAt] ^= flipBits;
                flipAt = -1;
            }
            BluetoothGattCharacteristic c = service.getCharacteristic(INDICATE);
            for (int off = 0; off < frame.length; off += 20) {
                byte[] piece = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 20));
                c.setValue(piece);
                app.onCharacteristicChanged(gatt, c, piece);
            }
        }

        // Gd frame: 33 SN index len data BCC; index has 0x80 on the first frame and counts the frames still to come
        void gdFrame(byte[] f) {
            int n = f.length;
            if (n < 5 || f[0] != 0x33 || (f[3] & 0xff) != n - 5 || bcc(f, n - 1) != f[n - 1]) {
                return;
            }
            int index = f[2] & 0x7f;
            if ((f[2] & 0x80) != 0) {
                gd.reset();
                lost = false;
            } else if (index != next) {
                lost = true;    // a frame of this request went missing
            }
            next = index - 1;
            gd.write(f, 4, n - 5);
            if (index != 0) {
                return;
            }
            byte[] request = gd.toByteArray();
            gd.reset();
            byte[] reply;
            try {
                reply = lost ? err(request[0]) : answer(request);
            } catch (RuntimeException e) {
                reply = err(request[0]);
            }
            int frames = (reply.length + 94) / 95;
            for (int i = 0; i < frames; i++) {
                byte[] data = Arrays.copyOfRange(reply, i * 95, Math.min(reply.length, i * 95 + 95));
                byte[] out = Hex.cat(new byte[]{0x33, f[1], (byte) ((i == 0 ? 0x80 : 0) | (frames - 1 - i)), (byte) data.length},
                        data, new byte[1]);
                out[out.length - 1] = bcc(out, out.length - 1);
                // SendDataRequest as the firmware writes it: BaseRequest (1) empty, Data (2) of under 128 bytes, Type (3) 0
                send(10002, Hex.cat(new byte[]{0x0A, 0x00, 0x12, (byte) out.length}, out, new byte[]{0x18, 0x00}));
            }
        }
    }

    static byte bcc(byte[] b, int len) {
        byte x = 0;
        for (int i = 1; i < len; i++) {
            x ^= b[i];
        }
        return x;
    }

    /* ---------------- Gd commands ---------------- */

    byte[] answer(byte[] q) {
        switch (q[0] & 0xff) {
            case 0xa1:      // COS TLV, module in the high nibble: 0 ICC, 1 ESAM
                return (q[1] & 0xf0) > 0x10 ? err(q[0]) : cos(q, (q[1] & 0xf0) == 0x10);
            case 0xa3:
                return cos(q, false);
            case 0xa4:
                return cos(q, true);
            case 0xa2:
                return iccReset(q[0]);
            case 0xa8:
                return atr(q[0], esam.reset());
            case 0xa5:
                return dev(q);
            case 0xac:
                return obu(q);
            case 0xae:
                return manu(q);
            default:
                return answerOther(q);
        }
    }

    /**
     * The other commands: a6 (authentication), a9 (PICC reset), aa (MF1), ab (log), af (firmware update).
     * Any other command gets the error status.
     */
    byte[] answerOther(byte[] q) {
        switch (q[0] & 0xff) {
            case 0xa6:
                return auth.answer(q);
            case 0xa9:
                return piccReset(q[0]);
            case 0xaa:
                return mf1(q);
            case 0xab:
                return readLog(q);
            case 0xaf:      // af len(2, LE) sub ...: bf, status
                return new byte[]{(byte) 0xbf, (byte) firmware.step(Arrays.copyOfRange(q, 3, 3 + ((q[1] & 0xff) | (q[2] & 0xff) << 8)))};
            default:
                return err(q[0]);
        }
    }

    // a9 00: b9, status, len(2, LE), ATQA(2), SAK, UID length, UID
    private byte[] piccReset(byte cmd) {
        activated = picc;
        if (activated == null) {
            return err(cmd);
        }
        byte[] r = activated.reset();
        return Hex.cat(new byte[]{(byte) 0xb9, OK, (byte) r.length, 0}, r);
    }

    // aa: type, len(2, LE), TLV 80 L {i L MF1 command}; reply ba, status, type, len(2, LE), TLV 81 L {i L answer}
    private byte[] mf1(byte[] q) {
        Mf1Card m1 = picc;
        if (m1 == null || m1 != activated || q[4] != (byte) 0x80) {
            return err(q[0]);
        }
        int[] at = {5};
        int total = tlvLen(q, at) + at[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (at[0] < total) {
            int tag = q[at[0]++];
            int len = tlvLen(q, at);
            byte[] r = m1.process(Arrays.copyOfRange(q, at[0], at[0] += len));
            byte[] item = Hex.cat(new byte[]{(byte) tag}, lenField(r.length), r);
            out.write(item, 0, item.length);
        }
        byte[] tlv = Hex.cat(new byte[]{(byte) 0x81}, lenField(out.size()), out.toByteArray());
        return Hex.cat(new byte[]{(byte) 0xba, OK, q[1], (byte) tlv.length, (byte) (tlv.length >> 8)}, tlv);
    }

    // ab 02 00 c0 index: bb, status, len(2, LE), c0, the log line
    private byte[] readLog(byte[] q) {
        String[] lines = log;
        int i = q[4] & 0xff;
        if (q[3] != (byte) 0xc0 || i < 1 || i > lines.length) {
            return err(q[0]);
        }
        byte[] line = lines[i - 1].getBytes(ASCII);
        return Hex.cat(new byte[]{(byte) 0xbb, OK, (byte) (line.length + 1), (byte) ((line.length + 1) >> 8), (byte) 0xc0}, line);
    }

    // a1/a3/a4: type, len(2, LE), TLV 80 L {i L apdu}; reply b?, status, type, len(2, LE), TLV 81 L {i L response}
    private byte[] cos(byte[] q, boolean toEsam) {
        UserCard icc = card;
        if ((q[1] & 0x0f) != 0 || !toEsam && (icc == null || icc != powered)) {
            return err(q[0]);
        }
        int[] at = {5};
        int total = tlvLen(q, at) + at[0];
        if (q[4] != (byte) 0x80 || total != 4 + ((q[2] & 0xff) | (q[3] & 0xff) << 8)) {
            return err(q[0]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (at[0] < total) {
            int tag = q[at[0]++];
            int len = tlvLen(q, at);
            if (at[0] + len > total) {
                return err(q[0]);
            }
            byte[] apdu = Arrays.copyOfRange(q, at[0], at[0] += len);
            byte[] r = toEsam ? esam.process(apdu) : icc.process(apdu);
            byte[] item = Hex.cat(new byte[]{(byte) tag}, lenField(r.length), r);
            out.write(item, 0, item.length);
            int sw = (r[r.length - 2] & 0xff) << 8 | (r[r.length - 1] & 0xff);
            if (sw != 0x9000 && (sw >> 8) != 0x61) {
                break;      // the OBU stops at the first failing command
            }
        }
        byte[] tlv = Hex.cat(new byte[]{(byte) 0x81}, lenField(out.size()), out.toByteArray());
        return Hex.cat(new byte[]{(byte) (q[0] + 0x10), OK, q[1], (byte) tlv.length, (byte) (tlv.length >> 8)}, tlv);
    }

    private static int tlvLen(byte[] b, int[] at) {
        int l = b[at[0]++] & 0xff;
        if (l == 0x81) {
            l = b[at[0]++] & 0xff;
        } else if (l == 0x82) {
            l = (b[at[0]++] & 0xff) << 8;
            l |= b[at[0]++] & 0xff;
        }
        return l;
    }

    private static byte[] lenField(int n) {
        return n <= 0x80 ? new byte[]{(byte) n} : n < 256 ? new byte[]{(byte) 0x81, (byte) n} : Hex.cat(new byte[]{(byte) 0x82}, Hex.int2(n));
    }

    private byte[] iccReset(byte cmd) {
        powered = card;
        return powered == null ? err(cmd) : atr(cmd, powered.reset());
    }

    private static byte[] atr(byte cmd, byte[] atr) {
        return Hex.cat(new byte[]{(byte) (cmd + 0x10), OK, (byte) atr.length}, atr);
    }

    // a5 len sub ...: c7 card present, c8 module reset, c5 select ESAM, c6 MD5(random text + SN)
    private byte[] dev(byte[] q) {
        int sub = q[2] & 0xff;
        if (sub == 0xc7) {
            return card == null ? err(q[0]) : reply(q, new byte[0]);
        }
        if (sub == 0xc8) {      // module 0: ICC, 1: ESAM
            if (q[3] == 1) {
                esam.reset();
            } else if (q[3] != 0 || iccReset(q[0])[1] != OK) {
                return err(q[0]);
            }
            return reply(q, new byte[0]);
        }
        if (sub == 0xc5) {
            return q[3] == esamNo ? reply(q, new byte[0]) : err(q[0]);
        }
        if (sub == 0xc6) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(q, 3, (q[1] & 0xff) - 1);
                return reply(q, md5.digest(sn.getBytes(ASCII)));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return err(q[0]);
    }

    // ac len(2, LE) sub ...: c0 flash, c1 LED status, c2 tamper, c3 system information
    private byte[] obu(byte[] q) {
        int sub = q[3] & 0xff;
        int led = q.length > 4 ? q[4] & 0xff : 0;
        byte[] data;
        if (sub == 0xc0 && led < 2) {
            int interval = (q[6] & 0xff) | (q[7] & 0xff) << 8 | (q[8] & 0xff) << 16 | (q[9] & 0xff) << 24;
            ledOffAt[led] = System.currentTimeMillis() + (q[5] & 0xff) * (long) interval;
            data = new byte[0];
        } else if (sub == 0xc1 && led < 2) {
            data = new byte[]{(byte) (System.currentTimeMillis() < ledOffAt[led] ? 1 : 0)};
        } else if (sub == 0xc2) {
            data = new byte[]{(byte) tamper};
        } else if (sub == 0xc3) {
            data = sysInfo;
        } else {
            return err(q[0]);
        }
        return Hex.cat(new byte[]{(byte) 0xbc, OK, (byte) (data.length + 1), (byte) ((data.length + 1) >> 8), (byte) sub}, data);
    }

    // ae len sub ...: c0 SN, c1 key version, c2 battery, c3 card power off, c6 MAC, c7 write MAC, c8 write SN, cc version
    private byte[] manu(byte[] q) {
        int sub = q[2] & 0xff;
        switch (sub) {
            case 0xc0:
                return reply(q, Arrays.copyOf(sn.getBytes(ASCII), 16));
            case 0xc1:
                return reply(q, Hex.bin(keyVersion));
            case 0xc2:
                return reply(q, new byte[]{(byte) battery});
            case 0xc3:
                powered = null;
                return reply(q, new byte[0]);
            case 0xc6:
                return reply(q, mac);
            case 0xc7:
                mac = Arrays.copyOfRange(q, 3, 9);
                return reply(q, new byte[0]);
            case 0xc8:
                sn = new String(q, 3, (q[1] & 0xff) - 1, ASCII);
                return reply(q, new byte[0]);
            case 0xcc:
                return reply(q, Hex.cat(version.getBytes(ASCII), new byte[1]));
            default:
                return err(q[0]);
        }
    }

    // a5 / ae reply: b?, status, len, sub, data
    private static byte[] reply(byte[] q, byte[] data) {
        return Hex.cat(new byte[]{(byte) (q[0] + 0x10), OK, (byte) (data.length + 1), q[2]}, data);
    }

    private static byte[] err(byte cmd) {
        return new byte[]{(byte) (cmd + 0x10), ERR};
    }

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
    }
}
