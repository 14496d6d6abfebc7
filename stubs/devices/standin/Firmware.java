/*
 * Device stand-in (test scope): the firmware store of the OBU stand-in. It takes the three update steps of Gd command
 * af (c0 image parameters, c2 segment header, c1 numbered data packets), checks each segment's checksum and then the
 * image's (sum of the bytes), and keeps the image once all segments are in. Segments already taken stay when the same
 * image is announced again, so an interrupted update can resume.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Firmware {

    public volatile int garble = -1;    // this segment arrives garbled once (a transmission error)
    public volatile byte[] image;       // the last complete image
    public volatile int address;        // its start address, unit number in the top 4 bits
    public final List<Integer> segments = new CopyOnWriteArrayList<Integer>();  // segment numbers announced, in order

    private int[] params;       // c0: start address, length, checksum, segment count
    private byte[] buf;
    private boolean[] taken;
    private int no, at, sum, seq, got;
    private byte[] seg;

    /** One update step (sub-command and its data, ints LE); returns the status: 0 done, 1 refused. */
    synchronized int step(byte[] d) {
        int sub = d[0] & 0xff;
        if (sub == 0xc0) {
            int[] p = {le(d, 1), le(d, 5), le(d, 9), le(d, 13)};
            if (!Arrays.equals(p, params)) {
                params = p;
                buf = new byte[p[1]];
                Arrays.fill(buf, (byte) 0xff);
                taken = new boolean[p[3]];
            }
            return 0;
        }
        if (sub == 0xc2 && params != null) {
            no = le(d, 13);
            at = le(d, 1) - params[0];
            seg = new byte[le(d, 5)];
            sum = le(d, 9);
            seq = got = 0;
            segments.add(no);
            boolean ok = no >= 0 && no < taken.length && at >= 0 && at + seg.length <= buf.length;
            seg = ok ? seg : null;
            return ok ? 0 : 1;
        }
        if (sub != 0xc1 || seg == null || ((d[1] & 0xff) | (d[2] & 0xff) << 8) != seq++ || got + d.length - 3 > seg.length) {
            seg = null;
            return 1;
        }
        System.arraycopy(d, 3, seg, got, d.length - 3);
        got += d.length - 3;
        if (got < seg.length) {
            return 0;
        }
        if (garble == no) {
            garble = -1;
            seg[0] ^= 0x01;
        }
        if (sum(seg) != sum) {
            seg = null;
            return 1;
        }
        System.arraycopy(seg, 0, buf, at, seg.length);
        taken[no] = true;
        seg = null;
        for (boolean t : taken) {
            if (!t) {
                return 0;
            }
        }
        if (sum(buf) != params[2]) {
            return 1;
        }
        image = buf.clone();
        address = params[0];
        return 0;
    }

    private static int sum(byte[] b) {
        int s = 0;
        for (byte x : b) {
            s += x & 0xff;
        }
        return s;
    }

    private static int le(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
