/*
 * Device stand-in (test scope): a MIFARE Classic 1K card (16 sectors of 4 blocks of 16 bytes; the last block of a
 * sector is its trailer: key A, access bits, key B) in the OBU stand-in's contactless field. It answers the MF1
 * sub-commands inside Gd command aa: C1 authenticate, C2 read, C3 write, C4 value operation, C5 write key. Each
 * answer is the sub-command, a status (00 done, 01 refused) and the data read. Access bits are kept, not enforced:
 * either key opens its sector. No real card exists here.
 */
package standin;

import java.util.Arrays;

public class Mf1Card {

    public final byte[] uid;
    public final byte[][] blocks = new byte[64][];

    private int sector = -1;    // the authenticated sector

    /** A card in transport state: all keys FFFFFFFFFFFF, block 0 holds the 4-byte UID and its BCC. */
    public Mf1Card(String uid) {
        this.uid = Hex.bin(uid);
        for (int b = 0; b < 64; b++) {
            blocks[b] = b % 4 == 3 ? Hex.bin("FFFFFFFFFFFFFF078069FFFFFFFFFFFF") : new byte[16];
        }
        System.arraycopy(this.uid, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (this.uid[0] ^ this.uid[1] ^ this.uid[2] ^ this.uid[3]);
        blocks[0][5] = 0x08;
    }

    /** Activation (request, anticollision, select): ATQA(2), SAK, UID length, UID; forgets any authentication. */
    byte[] reset() {
        sector = -1;
        return Hex.cat(Hex.bin("000408"), new byte[]{(byte) uid.length}, uid);
    }

    synchronized byte[] process(byte[] c) {
        boolean ok;
        byte[] data = new byte[0];
        int cmd = c[0] & 0xff;
        if (cmd == 0xc1) {          // mode (bit 0: key B, bit 7: stored key, not held here), UID(4), sector, key(6)
            byte[] trailer = (c[6] & 0xff) < 16 ? blocks[c[6] * 4 + 3] : null;
            int at = (c[1] & 1) == 0 ? 0 : 10;
            ok = (c[1] & 0x80) == 0 && trailer != null && Arrays.equals(Arrays.copyOfRange(c, 2, 6), uid)
                    && Arrays.equals(Arrays.copyOfRange(c, 7, 13), Arrays.copyOfRange(trailer, at, at + 6));
            sector = ok ? c[6] : -1;
        } else if (cmd == 0xc2) {   // first block, count
            int first = c[1] & 0xff, n = c[2] & 0xff;
            ok = n > 0 && open(first) && open(first + n - 1);
            for (int b = first; ok && b < first + n; b++) {
                byte[] block = blocks[b].clone();
                if (b % 4 == 3) {
                    Arrays.fill(block, 0, 6, (byte) 0);     // key A is never read back
                }
                data = Hex.cat(data, block);
            }
        } else if (cmd == 0xc3) {   // block, data(16); block 0 is the maker's
            int b = c[1] & 0xff;
            ok = b != 0 && open(b) && c.length == 18;
            if (ok) {
                blocks[b] = Arrays.copyOfRange(c, 2, 18);
            }
        } else if (cmd == 0xc4) {   // mode (C0 decrement, C1 increment, C2 restore), source, value(4, LE), destination
            int src = c[2] & 0xff, dst = c[7] & 0xff, v = (c[3] & 0xff) | (c[4] & 0xff) << 8 | (c[5] & 0xff) << 16 | c[6] << 24;
            Integer value = open(src) && open(dst) && src % 4 != 3 && dst % 4 != 3 ? valueOf(blocks[src]) : null;
            int mode = c[1] & 0xff;
            ok = value != null && mode >= 0xc0 && mode <= 0xc2;
            if (ok) {
                int result = mode == 0xc0 ? value - v : mode == 0xc1 ? value + v : value;
                blocks[dst] = valueBlock(result, blocks[src][12]);
            }
        } else if (cmd == 0xc5) {   // mode (bit 0: key B), sector, key(6)
            ok = c[2] == sector && c.length == 9;
            if (ok) {
                System.arraycopy(c, 3, blocks[sector * 4 + 3], (c[1] & 1) == 0 ? 0 : 10, 6);
            }
        } else {
            ok = false;
        }
        return Hex.cat(new byte[]{c[0], (byte) (ok ? 0 : 1)}, data);
    }

    private boolean open(int block) {
        return block < 64 && sector >= 0 && block / 4 == sector;
    }

    // the standard value block: value, ~value, value (4 bytes LE each), then addr, ~addr, addr, ~addr
    private static byte[] valueBlock(int value, byte addr) {
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            b[i] = b[i + 8] = (byte) (value >> (8 * i));
            b[i + 4] = (byte) ~b[i];
        }
        b[12] = b[14] = addr;
        b[13] = b[15] = (byte) ~addr;
        return b;
    }

    private static Integer valueOf(byte[] b) {
        int v = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | b[3] << 24;
        return Arrays.equals(b, valueBlock(v, b[12])) ? v : null;
    }
}
