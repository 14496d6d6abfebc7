/*
 * Device stand-in (test scope): the OBU's side of the authentication command a6 (AuthApi's sub-commands), worked out
 * from GdCert. It uses what the ESAM's DF0A holds after issuing: the device key (files 0011 / 0012), the root public
 * key (0013), the channel public keys (0014-0016), channel 1's certificate (001C) and the device certificate (001B).
 * Request: a6, len(2, LE), sub-command, data. Reply: b6, 00, len(2, LE, counting the echo), sub-command, data; b6 01
 * when refused.
 *   C0                                  -> Rnd1(32)
 *   C1 mode, len(2, LE), channel cert, Rnd2(32) -> len(2, LE), device cert, S1(128), E1(128)
 *   C3 mode, Rnd2(32)                   -> S1, E1, SN(8)     (channel 1's certificate from the ESAM)
 *   C2 F1(20)                           -> F2(20)
 *   C6                                  -> SN(8), Rnd1(16), S1 = signature over SN Rnd1
 *   C7 E1(128), S2(128)                 -> nothing; E1 = work key, MAC key, Rnd2 under the device key, S2 the root's
 * S1 = SHA1withRSA of the device over Rnd1 Rnd2; E1 = a random 16-byte key under the channel key (PKCS#1);
 * H4 = SHA1(Rnd1 Rnd2 SHA1(channel TBS) SHA1(device TBS) S1 E1); F1 / F2 = HmacSHA1(key, H4 "SERVER" / "CLIENT").
 * A test may make S1 or F2 cover their data less its last byte, as a faulty device would answer.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ObuAuth {

    private final ObuStandIn obu;
    private final SecureRandom random = new SecureRandom();
    private byte[] rnd1, sessionKey, h4;
    /** The work key and MAC key the last accepted C7 delivered. */
    public volatile byte[] workKey, macKey;
    /** The Rnd2 the last C1 / C3 / accepted C7 brought. */
    public volatile byte[] rnd2;
    /** S1 / F2 over their data less its last byte. */
    public volatile boolean badS1, badF2;

    ObuAuth(ObuStandIn obu) {
        this.obu = obu;
    }

    byte[] answer(byte[] q) {
        int sub = q[3] & 0xff;
        byte[] out;
        try {
            out = run(sub, Arrays.copyOfRange(q, 4, 3 + ((q[1] & 0xff) | (q[2] & 0xff) << 8)));
        } catch (GeneralSecurityException e) {
            out = null;
        }
        if (out == null) {
            return new byte[]{(byte) 0xb6, ObuStandIn.ERR};
        }
        return Hex.cat(new byte[]{(byte) 0xb6, ObuStandIn.OK, (byte) (out.length + 1), (byte) ((out.length + 1) >> 8), (byte) sub}, out);
    }

    private byte[] run(int sub, byte[] d) throws GeneralSecurityException {
        Esam.Df app = obu.esam.app();
        RSAPrivateKey dev = Esam.priv(app, 0x11);
        if (dev == null) {
            return null;
        }
        byte[] sn = Hex.bin(obu.sn);
        switch (sub) {
            case 0xc0:
                return rnd1 = rnd(32);
            case 0xc1:
                int n = d.length < 3 ? 0 : (d[1] & 0xff) | (d[2] & 0xff) << 8;
                if (d.length != 3 + n + 32 || d[0] != 1) {
                    return null;
                }
                X509Certificate channel = x509(Arrays.copyOfRange(d, 3, 3 + n));
                channel.verify(Esam.pub(app, 0x13));
                if (!issued(app, channel.getPublicKey())) {
                    return null;
                }
                byte[] cert = Esam.cert(app, 0x1B);
                byte[][] s1e1 = start(app, dev, channel, Arrays.copyOfRange(d, 3 + n, d.length));
                return s1e1 == null ? null : Hex.cat(new byte[]{(byte) cert.length, (byte) (cert.length >> 8)}, cert, s1e1[0], s1e1[1]);
            case 0xc3:
                if (d.length != 33 || d[0] != 1) {
                    return null;
                }
                s1e1 = start(app, dev, x509(Esam.cert(app, 0x1C)), Arrays.copyOfRange(d, 1, 33));
                return s1e1 == null ? null : Hex.cat(s1e1[0], s1e1[1], sn);
            case 0xc2:
                byte[] k = sessionKey, h = h4;
                sessionKey = h4 = null;
                if (k == null || !MessageDigest.isEqual(hmac(k, h, "SERVER"), d)) {
                    return null;
                }
                return hmac(k, badF2 ? Arrays.copyOf(h, h.length - 1) : h, "CLIENT");
            case 0xc6:
                rnd1 = rnd(16);
                return Hex.cat(sn, rnd1, sign(dev, Hex.cat(sn, rnd1)));
            case 0xc7:
                boolean started = rnd1 != null && rnd1.length == 16;
                rnd1 = null;
                if (!started || d.length != 256) {
                    return null;
                }
                byte[] e1 = Arrays.copyOf(d, 128);
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initVerify(Esam.pub(app, 0x13));
                s.update(e1);
                if (!s.verify(Arrays.copyOfRange(d, 128, 256))) {
                    return null;
                }
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, dev);
                byte[] m = c.doFinal(e1);
                if (m.length != 48) {
                    return null;
                }
                workKey = Arrays.copyOf(m, 16);
                macKey = Arrays.copyOfRange(m, 16, 32);
                rnd2 = Arrays.copyOfRange(m, 32, 48);
                return new byte[0];
            default:
                return null;
        }
    }

    // after C0: S1 and E1 for the channel, the session key and H4 kept for C2
    private byte[][] start(Esam.Df app, RSAPrivateKey dev, X509Certificate channel, byte[] rnd2) throws GeneralSecurityException {
        byte[] r1 = rnd1;
        rnd1 = null;
        if (r1 == null || r1.length != 32) {
            return null;
        }
        this.rnd2 = rnd2;
        byte[] s1 = sign(dev, Hex.cat(r1, rnd2));
        sessionKey = rnd(16);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, channel.getPublicKey());
        byte[] e1 = c.doFinal(sessionKey);
        X509Certificate device = x509(Esam.cert(app, 0x1B));
        h4 = Esam.sha1(Hex.cat(r1, rnd2, Esam.sha1(channel.getTBSCertificate()), Esam.sha1(device.getTBSCertificate()), s1, e1));
        return new byte[][]{s1, e1};
    }

    // the channel key is one of those the ESAM was issued with
    private static boolean issued(Esam.Df app, PublicKey key) throws GeneralSecurityException {
        for (int fid = 0x14; fid <= 0x16; fid++) {
            RSAPublicKey k = Esam.pub(app, fid);
            if (k != null && k.getModulus().equals(((RSAPublicKey) key).getModulus())) {
                return true;
            }
        }
        return false;
    }

    private byte[] rnd(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private byte[] sign(RSAPrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data, 0, badS1 ? data.length - 1 : data.length);
        return s.sign();
    }

    private static byte[] hmac(byte[] key, byte[] h4, String label) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(Hex.cat(h4, label.getBytes(ObuStandIn.ASCII)));
    }

    private static X509Certificate x509(byte[] der) throws GeneralSecurityException {
        if (der == null) {
            throw new GeneralSecurityException("no certificate");
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
