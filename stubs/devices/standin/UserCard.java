/*
 * Device stand-in (test scope): the user CPU card (PBOC / ETC user card) that the OBU stand-in and the card-reader
 * stand-in hold. It answers the APDUs that the SDK and the plugin send: select, read binary / record, verify PIN,
 * balance, load (8050 00 / 8052) and purchase (8050 01 / 8054) with MAC1, MAC2 and TAC computed with javax.crypto
 * from the keys diversified from the card number. No real card exists here.
 */
package standin;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Models a user card as a state machine behind process, which checks the APDU length and then
 * dispatches on CLA and INS. df holds the selected directory; reset and select set it, and reads,
 * balance, initialize, load and purchase depend on it. initialize stores pending, which holds the
 * type byte from P1, the amount and terminal number, and a random value. load (type 00) or
 * purchase (type 01) must follow it, and each clears pending before checking the MAC. On success
 * they adjust balance, prepend a record to ef18 and increment their serial. Every MAC key is
 * derived from the card number in ef15 through key().
 */
public class UserCard {

    public static final String MASTER_KEY = "11223344556677888877665544332211";

    public byte[] ef15 = new byte[43];      // 发行基本信息 (DF 1001)
    public byte[] ef16 = new byte[55];      // 持卡人信息 (MF)
    public final List<byte[]> ef18 = new ArrayList<byte[]>();   // 交易明细, newest first
    public final List<byte[]> ef19 = new ArrayList<byte[]>();   // 复合消费记录
    public int balance;
    public byte[] pin = Hex.bin("123456");
    public int pinTries = 3;
    public int onlineSerial;
    public int offlineSerial;
    public byte[] fci = new byte[0];        // returned with 9000 on select (empty: SW only)

    private String df;
    private byte[] pending;     // 8050 of the transaction in progress
    private byte[] sessionKey;
    private final SecureRandom random = new SecureRandom();

    /** A card with the given 20-hex card number (network number first), issued by 广东, with a plate. */
    public UserCard(String cardId, String plate, int balance) {
        byte[] provider = Hex.bin("B9E3B6AB44010001");
        System.arraycopy(provider, 0, ef15, 0, 8);
        ef15[8] = 0x16;                                  // 卡片类型: 储值卡
        ef15[9] = 0x40;                                  // 卡片版本
        System.arraycopy(Hex.bin(cardId), 0, ef15, 10, 10);
        System.arraycopy(Hex.bin("2024010120340101"), 0, ef15, 20, 8);
        byte[] p = plate.getBytes(Charset.forName("GBK"));
        System.arraycopy(p, 0, ef15, 28, Math.min(12, p.length));
        ef15[40] = 0x00;                                 // 用户类型
        ef15[41] = 0x00;                                 // 车牌颜色
        ef15[42] = 0x01;                                 // 车型
        this.balance = balance;
    }

    public String cardId() {
        return Hex.hex(ef15, 10, 10);
    }

    /** The card's key for load and purchase: PBOC diversification of card number bytes 2..9 under the master key. */
    public byte[] key() {
        byte[] in = Arrays.copyOfRange(ef15, 12, 20);
        byte[] inv = new byte[8];
        for (int i = 0; i < 8; i++) {
            inv[i] = (byte) ~in[i];
        }
        byte[] master = Hex.bin(MASTER_KEY);
        return Hex.cat(Crypto.tdes(true, master, in), Crypto.tdes(true, master, inv));
    }

    public byte[] reset() {
        df = "3F00";
        pending = null;
        return Hex.bin("3B6800000073C84010009000");
    }

    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xff, ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xff))) : new byte[0];
        int le = apdu.length == 5 ? apdu[4] & 0xff : 0;
        if (apdu.length > 5 && apdu.length != 5 + (apdu[4] & 0xff) && apdu.length != 6 + (apdu[4] & 0xff)) {
            return sw(0x6700);                          // Lc data bytes, then at most Le
        }
        if (cla == 0x00 && ins == 0xA4) {
            String fid = Hex.hex(data, 0, data.length);
            if (!fid.equals("3F00") && !fid.equals("1001")) {
                return sw(0x6A82);
            }
            df = fid;
            return ok(fci);
        }
        if (cla == 0x00 && ins == 0xB0 && (p1 & 0x80) != 0) {
            byte[] file = sfi(p1 & 0x1f);
            if (file == null) {
                return sw(0x6A82);
            }
            int len = le == 0 ? file.length - p2 : le;
            if (p2 + len > file.length) {
                return sw(0x6B00);
            }
            return ok(Arrays.copyOfRange(file, p2, p2 + len));
        }
        if (cla == 0x00 && ins == 0xB2) {
            List<byte[]> records = (p2 >> 3) == 0x18 ? ef18 : (p2 >> 3) == 0x19 ? ef19 : null;
            if (records == null || !"1001".equals(df)) {
                return sw(0x6A82);
            }
            if (p1 < 1 || p1 > records.size()) {
                return sw(0x6A83);
            }
            return ok(records.get(p1 - 1));
        }
        if (cla == 0x00 && ins == 0x20) {
            if (pinTries == 0) {
                return sw(0x6983);
            }
            if (!Arrays.equals(data, pin)) {
                pinTries--;
                return sw(pinTries == 0 ? 0x6983 : 0x63C0 | pinTries);
            }
            pinTries = 3;
            return sw(0x9000);
        }
        if (!"1001".equals(df)) {
            return sw(0x6A82);
        }
        if (cla == 0x80 && ins == 0x5C) {
            return ok(Hex.int4(balance));
        }
        if (cla == 0x80 && ins == 0x50 && data.length >= 11) {
            return initialize(p1, data);
        }
        if (cla == 0x80 && ins == 0x52 && data.length >= 11 && pending != null && pending[0] == 0x00) {
            return load(data);
        }
        if (cla == 0x80 && ins == 0x54 && data.length >= 15 && pending != null && pending[0] == 0x01) {
            return purchase(data);
        }
        return sw(0x6D00);
    }

    // 8050: P1 00 = 圈存初始化, 01 = 消费初始化; data: 密钥索引(1) 金额(4) 终端机编号(6)
    private byte[] initialize(int p1, byte[] data) {
        int amount = Hex.toInt(data, 1);
        if (p1 == 0x01 && amount > balance) {
            pending = null;
            return sw(0x9401);
        }
        byte[] rand = new byte[4];
        random.nextBytes(rand);
        pending = Hex.cat(new byte[]{(byte) p1}, Arrays.copyOfRange(data, 1, 11), rand);
        byte[] head = Hex.cat(Hex.int4(balance), Hex.int2(p1 == 0 ? onlineSerial : offlineSerial));
        if (p1 == 0x00) {
            sessionKey = Crypto.tdes(true, key(), Hex.cat(rand, Hex.int2(onlineSerial), Hex.bin("8000")));
            byte[] mac1 = Crypto.mac(sessionKey, Hex.cat(Hex.int4(balance), Arrays.copyOfRange(data, 1, 5),
                    new byte[]{0x02}, Arrays.copyOfRange(data, 5, 11)));
            return ok(Hex.cat(head, Hex.bin("0100"), rand, mac1));
        }
        return ok(Hex.cat(head, Hex.bin("0000000100"), rand));
    }

    // 8052: 交易日期(4) 交易时间(3) MAC2(4)
    private byte[] load(byte[] data) {
        byte[] amount = Arrays.copyOfRange(pending, 1, 5);
        byte[] term = Arrays.copyOfRange(pending, 5, 11);
        byte[] datetime = Arrays.copyOfRange(data, 0, 7);
        byte[] mac2 = Crypto.mac(sessionKey, Hex.cat(amount, new byte[]{0x02}, term, datetime));
        pending = null;
        if (!Arrays.equals(mac2, Arrays.copyOfRange(data, 7, 11))) {
            return sw(0x9302);
        }
        balance += Hex.toInt(amount, 0);
        byte[] tac = Crypto.mac(tacKey(), Hex.cat(Hex.int4(balance), Hex.int2(onlineSerial), amount,
                new byte[]{0x02}, term, datetime));
        ef18.add(0, record(onlineSerial, amount, 0x02, term, datetime));
        onlineSerial++;
        return ok(tac);
    }

    // 8054: 终端交易序号(4) 交易日期(4) 交易时间(3) MAC1(4)
    private byte[] purchase(byte[] data) {
        byte[] amount = Arrays.copyOfRange(pending, 1, 5);
        byte[] term = Arrays.copyOfRange(pending, 5, 11);
        byte[] rand = Arrays.copyOfRange(pending, 11, 15);
        byte[] termSerial = Arrays.copyOfRange(data, 0, 4);
        byte[] datetime = Arrays.copyOfRange(data, 4, 11);
        byte[] key = Crypto.tdes(true, key(), Hex.cat(rand, Hex.int2(offlineSerial), Arrays.copyOfRange(termSerial, 2, 4)));
        byte[] mac1 = Crypto.mac(key, Hex.cat(amount, new byte[]{0x06}, term, datetime));
        pending = null;
        if (!Arrays.equals(mac1, Arrays.copyOfRange(data, 11, 15))) {
            return sw(0x9302);
        }
        balance -= Hex.toInt(amount, 0);
        byte[] tac = Crypto.mac(tacKey(), Hex.cat(amount, new byte[]{0x06}, term, termSerial, datetime));
        ef18.add(0, record(offlineSerial, amount, 0x06, term, datetime));
        offlineSerial++;
        return ok(Hex.cat(tac, Crypto.mac(key, amount)));
    }

    private byte[] tacKey() {
        byte[] k = key();
        byte[] t = new byte[8];
        for (int i = 0; i < 8; i++) {
            t[i] = (byte) (k[i] ^ k[i + 8]);
        }
        return t;
    }

    private static byte[] record(int serial, byte[] amount, int type, byte[] term, byte[] datetime) {
        return Hex.cat(Hex.int2(serial), new byte[3], amount, new byte[]{(byte) type}, term, datetime);
    }

    private byte[] sfi(int sfi) {
        if (sfi == 0x15 && "1001".equals(df)) {
            return ef15;
        }
        if (sfi == 0x16 && "3F00".equals(df)) {
            return ef16;
        }
        return null;
    }

    static byte[] ok(byte[] data) {
        return Hex.cat(data, Hex.int2(0x9000));
    }

    static byte[] sw(int sw) {
        return Hex.int2(sw);
    }
}
