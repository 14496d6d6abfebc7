/*
 * Device stand-in (test scope): the ESAM (secure access module) inside the OBU stand-in. It answers the APDUs that
 * the SDK's pass-through sends: select MF, get challenge, read binary of its files. No real ESAM exists here.
 */
package standin;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Esam {

    /** Files of the MF by short file identifier. */
    public final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();

    private final SecureRandom random = new SecureRandom();
    private boolean mf;

    /** An ESAM whose system information file (SFI 01) holds the given bytes. */
    public Esam(byte[] sysInfo) {
        files.put(0x01, sysInfo);
    }

    /** ATR: historical bytes "FM15160" and 9000. */
    public byte[] reset() {
        mf = false;
        return Hex.bin("3B690000464D31353136309000");
    }

    public synchronized byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return UserCard.sw(0x6700);
        }
        int cla = apdu[0] & 0xff, ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
        int le = apdu.length == 5 ? apdu[4] & 0xff : 0;
        if (cla == 0x00 && ins == 0xA4) {
            mf = apdu.length == 7 && Hex.hex(apdu, 5, 2).equals("3F00");
            return UserCard.sw(mf ? 0x9000 : 0x6A82);
        }
        if (cla == 0x00 && ins == 0x84) {
            if (le != 4 && le != 8) {
                return UserCard.sw(0x6700);
            }
            byte[] challenge = new byte[le];
            random.nextBytes(challenge);
            return UserCard.ok(challenge);
        }
        if (cla == 0x00 && ins == 0xB0 && (p1 & 0x80) != 0) {
            byte[] file = mf ? files.get(p1 & 0x1f) : null;
            if (file == null) {
                return UserCard.sw(0x6A82);
            }
            int len = le == 0 ? file.length - p2 : le;
            if (p2 + len > file.length) {
                return UserCard.sw(0x6B00);
            }
            return UserCard.ok(Arrays.copyOfRange(file, p2, p2 + len));
        }
        return UserCard.sw(0x6D00);
    }
}
