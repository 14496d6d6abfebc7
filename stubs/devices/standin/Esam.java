/*
 * Device stand-in (test scope): the ESAM (secure access module, FM15160 type) inside the OBU stand-in. No real ESAM
 * exists here. It holds an MF (3F00) and the DFs created under it (the issuer's DF0A), each with binary files, record
 * files (the RSA key files), a key file (F9 external authentication key, F6 maintenance key, FA PIN), and answers the
 * APDUs that the SDK's pass-through, fm15160 and GdCert send: select, read / update binary (04D6: MAC checked, data
 * decrypted with the F6 key), read / update record, create file, erase, write key, get challenge, external
 * authenticate, verify PIN, and RSA-1024: 80CE generate, 80C6 encrypt, 80C8 decrypt, 80CC hash, 80C2 sign, 80C4
 * recover; a command whose length does not match its Lc (and Le) is refused with 6700. Key files: public = 2 records
 * of 128 bytes (modulus; exponent right-aligned), private = 5 records of 64 bytes (p, q, dp, dq, qinv). Its crypto is
 * javax.crypto / java.security, not the SDK's.
 */
package standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class Esam {

    /** MF or DF: binary and record files by FID (= SFI), file type << 16 | size, keys by key type, child DFs. */
    static final class Df {
        final Map<Integer, byte[]> bin = new HashMap<Integer, byte[]>();
        final Map<Integer, byte[][]> rec = new HashMap<Integer, byte[][]>();
        final Map<Integer, Integer> info = new HashMap<Integer, Integer>();
        final Map<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
        final Map<Integer, Df> dfs = new HashMap<Integer, Df>();
        boolean keyFile;
    }

    static final BigInteger E = BigInteger.valueOf(65537);
    private static final byte[] SHA1_INFO = Hex.bin("3021300906052B0E03021A05000414");

    private final Df mf = new Df();
    /** Binary files of the MF by short file identifier. */
    public final Map<Integer, byte[]> files = mf.bin;

    private final SecureRandom random = new SecureRandom();
    private Df df = mf;
    private Integer ef;
    private byte[] challenge;
    private boolean authed, pinOk;
    private int pinTries = 3;
    private MessageDigest digest;
    private byte[] hash;
    /** The historical bytes its ATR ends with (at most 15): "FM15160" and 9000. */
    public volatile byte[] historical = Hex.bin("464D31353136309000");

    /** An ESAM whose system information file (SFI 01) holds the given bytes; factory external auth key 16 x FF. */
    public Esam(byte[] sysInfo) {
        files.put(0x01, sysInfo);
        mf.info.put(0x01, 0x28 << 16 | sysInfo.length);
        mf.keyFile = true;
        mf.keys.put(0xF9, Hex.bin("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));
    }

    /** ATR: TS, T0 (TB1 TC1 follow, K historical bytes), TB1, TC1, the historical bytes. */
    public synchronized byte[] reset() {
        select(mf);
        return Hex.cat(new byte[]{0x3B, (byte) (0x60 | historical.length), 0x00, 0x00}, historical);
    }

    private void select(Df to) {
        df = to;
        ef = null;
        challenge = null;
        authed = pinOk = false;
    }

    /** The issuer's DF0A, or null before it is created. */
    synchronized Df app() {
        return mf.dfs.get(0xDF0A);
    }

    public synchronized byte[] process(byte[] a) {
        if (a.length < 4) {
            return UserCard.sw(0x6700);
        }
        int p1 = a[2] & 0xff, p2 = a[3] & 0xff;
        int lc = a.length > 5 ? a[4] & 0xff : 0;
        int le = a.length == 5 ? a[4] & 0xff : 0;
        if (5 + lc > a.length || a.length > 6 + lc) {
            return UserCard.sw(0x6700);
        }
        byte[] d = Arrays.copyOfRange(a, Math.min(5, a.length), 5 + lc);
        try {
            switch ((a[0] & 0xff) << 8 | (a[1] & 0xff)) {
                case 0x00A4:
                    return select(d);
                case 0x0084:
                    if (le != 4 && le != 8) {
                        return UserCard.sw(0x6700);
                    }
                    byte[] c = new byte[le];
                    random.nextBytes(c);
                    challenge = Arrays.copyOf(c, 8);
                    return UserCard.ok(c);
                case 0x0082:
                    return externalAuth(d);
                case 0x0020:
                    return verifyPin(d);
                case 0x00B0:
                case 0x00D6:
                case 0x04D6:
                    return binary(a, p1, p2, le, d);
                case 0x00B2:
                case 0x00DC:
                    return record(a[1] == (byte) 0xDC, p1, p2, d);
                case 0x80E0:
                    return create(p1 << 8 | p2, d);
                case 0x800E:
                    if (!authed) {
                        return UserCard.sw(0x6982);
                    }
                    df.bin.clear();
                    df.rec.clear();
                    df.info.clear();
                    df.keys.clear();
                    df.dfs.clear();
                    df.keyFile = false;
                    ef = null;
                    return UserCard.sw(0x9000);
                case 0x80D4:
                    if (!df.keyFile || d.length < 6) {
                        return UserCard.sw(df.keyFile ? 0x6700 : 0x6A82);
                    }
                    df.keys.put(d[0] & 0xff, Arrays.copyOfRange(d, 5, d.length));
                    return UserCard.sw(0x9000);
                default:
                    return rsa(a[1] & 0xff, p1, p2, d);
            }
        } catch (GeneralSecurityException e) {
            return UserCard.sw(0x6A80);
        }
    }

    private byte[] select(byte[] d) {
        if (d.length != 2) {
            return UserCard.sw(0x6700);
        }
        int fid = (d[0] & 0xff) << 8 | (d[1] & 0xff);
        Df to = fid == 0x3F00 ? mf : df.dfs.containsKey(fid) ? df.dfs.get(fid) : mf.dfs.get(fid);
        if (to != null) {
            select(to);
        } else if (df.info.containsKey(fid)) {
            ef = fid;
        } else {
            return UserCard.sw(0x6A82);
        }
        return UserCard.sw(0x9000);
    }

    private byte[] externalAuth(byte[] d) {
        byte[] key = df.keys.get(0xF9);
        if (key == null || challenge == null) {
            return UserCard.sw(key == null ? 0x6A88 : 0x6984);
        }
        authed = Arrays.equals(Crypto.tdes(true, key, challenge), d);
        challenge = null;
        return UserCard.sw(authed ? 0x9000 : 0x6300);
    }

    private byte[] verifyPin(byte[] d) {
        byte[] pin = df.keys.get(0xFA);
        if (pin == null || pinTries == 0) {
            return UserCard.sw(pin == null ? 0x6A88 : 0x6983);
        }
        pinOk = Arrays.equals(pin, d);
        pinTries = pinOk ? 3 : pinTries - 1;
        return UserCard.sw(pinOk ? 0x9000 : 0x63C0 | pinTries);
    }

    // P1 bit 8: SFI in P1, offset in P2; else the selected file, offset in P1 P2
    private byte[] binary(byte[] a, int p1, int p2, int le, byte[] d) {
        boolean sfi = (p1 & 0x80) != 0;
        Integer fid = sfi ? Integer.valueOf(p1 & 0x1f) : ef;
        int off = sfi ? p2 : p1 << 8 | p2;
        byte[] f = fid == null ? null : df.bin.get(fid);
        if (f == null) {
            return UserCard.sw(0x6A82);
        }
        ef = fid;
        if (a[1] == (byte) 0xB0) {
            int n = le == 0 ? f.length - off : le;
            return off + n > f.length ? UserCard.sw(0x6B00) : UserCard.ok(Arrays.copyOfRange(f, off, off + n));
        }
        boolean sm = a[0] == 0x04;
        if (!sm && (df.info.get(fid) >> 16 & 0x80) != 0) {
            return UserCard.sw(0x6982);     // written only with a MAC
        }
        if (sm) {
            byte[] key = df.keys.get(0xF6);
            int n = d.length - 4;
            if (key == null || challenge == null || n <= 0 || n % 8 != 0) {
                return UserCard.sw(key == null ? 0x6A88 : challenge == null ? 0x6984 : 0x6700);
            }
            boolean good = Arrays.equals(Crypto.mac(key, challenge, Arrays.copyOf(a, 5 + n)), Arrays.copyOfRange(d, n, n + 4));
            challenge = null;
            if (!good) {
                return UserCard.sw(0x6988);
            }
            byte[] plain = Crypto.tdes(false, key, Arrays.copyOf(d, n));
            d = Arrays.copyOfRange(plain, 1, 1 + (plain[0] & 0xff));
        }
        if (off + d.length > f.length) {
            return UserCard.sw(0x6A84);
        }
        System.arraycopy(d, 0, f, off, d.length);
        return UserCard.sw(0x9000);
    }

    // read / update record: P1 record number, P2 = SFI << 3 | 4
    private byte[] record(boolean update, int p1, int p2, byte[] d) {
        byte[][] r = df.rec.get(p2 >> 3);
        if (r == null) {
            return UserCard.sw(0x6A82);
        }
        if (p1 < 1 || p1 > r.length || !update && r[p1 - 1] == null) {
            return UserCard.sw(0x6A83);
        }
        if (!update) {
            return UserCard.ok(r[p1 - 1]);
        }
        if (d.length != (df.info.get(p2 >> 3) & 0xff)) {
            return UserCard.sw(0x6700);
        }
        r[p1 - 1] = d;
        return UserCard.sw(0x9000);
    }

    // data: type (38 DF, 3F key file, 29 RSA key records: count, length; else binary: size), size(2), rights...
    private byte[] create(int fid, byte[] d) {
        if (d.length < 3) {
            return UserCard.sw(0x6700);
        }
        int type = d[0] & 0xff, size = (d[1] & 0xff) << 8 | (d[2] & 0xff);
        if (type == 0x3F) {
            df.keyFile = true;
        } else if (df.dfs.containsKey(fid) || df.info.containsKey(fid)) {
            return UserCard.sw(0x6A89);
        } else if (type == 0x38) {
            df.dfs.put(fid, new Df());
        } else {
            df.info.put(fid, type << 16 | size);
            if (type == 0x29) {
                df.rec.put(fid, new byte[size >> 8][]);
            } else {
                df.bin.put(fid, new byte[size]);
            }
        }
        return UserCard.sw(0x9000);
    }

    private byte[] rsa(int ins, int p1, int p2, byte[] d) throws GeneralSecurityException {
        switch (ins) {
            case 0xCE:      // P1 public key file, P2 private key file
                byte[][] pub = df.rec.get(p1), pri = df.rec.get(p2);
                if (pub == null || pri == null || pub.length != 2 || pri.length != 5) {
                    return UserCard.sw(0x6A82);
                }
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(new RSAKeyGenParameterSpec(1024, E), random);
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
                pub[0] = unsignedBytes(k.getModulus(), 128);
                pub[1] = unsignedBytes(E, 128);
                BigInteger[] parts = {k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
                for (int i = 0; i < 5; i++) {
                    pri[i] = unsignedBytes(parts[i], 64);
                }
                return UserCard.ok(Hex.cat(Hex.int2(128), pub[0]));
            case 0xC6:
                return d.length > 117 ? UserCard.sw(0x6700) : cipher(Cipher.ENCRYPT_MODE, pub(df, p2), d);
            case 0xC4:      // the signature opened with the public key: the DigestInfo, ending with the hash
                return cipher(Cipher.DECRYPT_MODE, pub(df, p2), d);
            case 0xC8:
                return pinOk ? cipher(Cipher.DECRYPT_MODE, priv(df, p2), d) : UserCard.sw(0x6982);
            case 0xC2:      // data, or none: the hash of the last 80CC
                byte[] h = d.length > 0 ? sha1(d) : hash;
                if (!pinOk || h == null) {
                    return UserCard.sw(pinOk ? 0x6985 : 0x6982);
                }
                return cipher(Cipher.ENCRYPT_MODE, priv(df, p2), Hex.cat(SHA1_INFO, h));
            case 0xCC:      // P1 0: one block; P1 1: P2 = block number, FF the last
                if (p1 == 0) {
                    hash = sha1(d);
                    return UserCard.ok(hash);
                }
                if (p2 == 0) {
                    digest = MessageDigest.getInstance("SHA-1");
                }
                if (digest == null) {
                    return UserCard.sw(0x6985);
                }
                digest.update(d);
                if (p2 != 0xFF) {
                    return UserCard.sw(0x9000);
                }
                hash = digest.digest();
                digest = null;
                return UserCard.ok(hash);
            default:
                return UserCard.sw(0x6D00);
        }
    }

    private static byte[] cipher(int mode, Key key, byte[] d) throws GeneralSecurityException {
        if (key == null) {
            return UserCard.sw(0x6A88);
        }
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return UserCard.ok(c.doFinal(d));
    }

    static byte[] sha1(byte[] d) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(d);
    }

    private static byte[] unsignedBytes(BigInteger x, int n) {
        byte[] b = x.toByteArray(), out = new byte[n];
        int m = Math.min(b.length, n);
        System.arraycopy(b, b.length - m, out, n - m, m);
        return out;
    }

    /** The public key in a key file of the DF (records: modulus, exponent), or null. */
    static RSAPublicKey pub(Df d, int fid) throws GeneralSecurityException {
        byte[][] r = d == null ? null : d.rec.get(fid);
        if (r == null || r.length != 2 || r[0] == null || r[1] == null) {
            return null;
        }
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, r[0]), new BigInteger(1, r[1])));
    }

    /** The private key in a key file of the DF (records: p, q, dp, dq, qinv), or null. */
    static RSAPrivateKey priv(Df d, int fid) throws GeneralSecurityException {
        byte[][] r = d == null ? null : d.rec.get(fid);
        if (r == null || r.length != 5 || r[4] == null) {
            return null;
        }
        BigInteger p = new BigInteger(1, r[0]), q = new BigInteger(1, r[1]);
        BigInteger privateExponent = E.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(p.multiply(q), E, privateExponent,
                p, q, new BigInteger(1, r[2]), new BigInteger(1, r[3]), new BigInteger(1, r[4])));
    }

    /** The certificate (DER) in a binary file of the DF (2-byte length first), or null. */
    static byte[] cert(Df d, int fid) {
        byte[] f = d == null ? null : d.bin.get(fid);
        int n = f == null || f.length < 2 ? 0 : (f[0] & 0xff) << 8 | (f[1] & 0xff);
        return n == 0 || n + 2 > f.length ? null : Arrays.copyOfRange(f, 2, 2 + n);
    }
}
