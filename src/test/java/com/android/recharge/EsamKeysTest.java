package com.android.recharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.cert.BaseCert;
import com.lannovio.bluetooth.manage.MyUtil;

import etc.obu.data.ReturnStatus;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ObuStandIn;

/**
 * The ESAM's keys and certificate through ObuInterface over one connection: the ESAM's files made by CreateFile, then its RSA key pair, certificate
 * file and the rules they keep: only the private key opens what the public key encrypted, a changed signature fails.
 */
@RunWith(RobolectricTestRunner.class)
public class EsamKeysTest {

    private static ObuStandIn standIn;
    private static Host host;
    private ObuInterface obu;

    @Before
    public void connect() {
        if (host == null) {
            standIn = new ObuStandIn("GDOBU-4B3C2D", "C8:47:8C:4B:3C:2D", null);
            host = new Host(standIn);
            assertEquals(0, host.obu.connectDevice(standIn.name, standIn.address).getServiceCode());
            // The files are created once per connection, before any key is generated.
            assertEquals(0, host.obu.CreateFile());     // MF, DF0A, keys, PIN and the key / certificate files
        } else {
            Host.bluetoothOn();
        }
        obu = host.obu;
        // Every test starts with a fresh key pair, so a test that replaces it leaves the others
        // unaffected.
        assertEquals(0, obu.GenRsaKey(1024));
    }

    @AfterClass
    public static void release() {
        host.obu.releaseLocalContext();
        host = null;
    }

    private RSAPublicKey publicKey() {
        // 128 bytes is the modulus of a 1024-bit key, and the exponent is 65537 (01 00 01).
        byte[] n = new byte[128];
        assertEquals(0, obu.GetPubkey(n));
        return RSAUtils.genRSAPublicKey(n, new byte[]{1, 0, 1});
    }

    @Test
    public void keysSignaturesAndCertificateOfTheEsam() throws Exception {
        RSAPublicKey key = publicKey();
        byte[] data = "ETC recharge".getBytes("US-ASCII");
        // dec has one byte more than the block: its first byte is the plaintext length, then the
        // plaintext follows.
        byte[] enc = new byte[128], dec = new byte[129], sign = new byte[128];
        assertEquals(0, obu.PubkeyEncypt(data, data.length, enc));
        assertEquals(0, obu.PrikeyDecypt(enc, 128, dec));
        assertEquals(data.length, dec[0]);
        assertArrayEquals(data, Arrays.copyOfRange(dec, 1, 1 + data.length));

        assertEquals(0, obu.GetDataSign(data, data.length, sign));
        assertTrue(RSASignature.doCheck(key, data, sign));     // SHA1withRSA under the exported public key
        assertEquals(0, obu.PubkeyVerify(data, data.length, sign, 128));

        // A certificate over the ESAM's public key, signed with RSAUtils' private key. It is
        // stored as hex, and GetCert must return the same string.
        X509Certificate cert = new BaseCert().generateCert(standIn.sn, key, (PrivateKey) RSAUtils.getKeys().get("private"));
        String hex = MyUtil.binToHex(cert.getEncoded(), 0, cert.getEncoded().length);
        assertEquals(0, obu.SaveCert(hex));
        assertEquals(hex, obu.GetCert());
    }

    @Test
    public void onlyTheEsamsPrivateKeyOpensWhatItsPublicKeyEncrypted() {
        byte[] data = MyUtil.hexToBin("00112233445566778899AABBCCDDEEFF");
        byte[] enc = RSAUtils.encryptData(publicKey(), data), dec = new byte[129];
        assertEquals(0, obu.PrikeyDecypt(enc, 128, dec));
        assertArrayEquals(data, Arrays.copyOfRange(dec, 1, 17));

        assertEquals(0, obu.GenRsaKey(1024));       // a new key pair: the old cipher text no longer opens
        // The card answers 0x6A80 to cipher text made under the replaced key.
        assertEquals(0x6A80, obu.PrikeyDecypt(enc, 128, dec));
    }

    @Test
    public void aChangedSignatureFailsPubkeyVerify() {
        byte[] data = new byte[300];                // hashed in two commands (80CC), then signed (80C2) and checked
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] sign = new byte[128];
        assertEquals(0, obu.GetDataSign(data, data.length, sign));
        assertTrue(RSASignature.doCheck(publicKey(), data, sign));
        assertEquals(0, obu.PubkeyVerify(data, data.length, sign, 128));
        // One bit flipped in the middle of the signature gives 0x6A80; it is flipped back before
        // the next check.
        sign[64] ^= 0x01;
        assertEquals(0x6A80, obu.PubkeyVerify(data, data.length, sign, 128));
        sign[64] ^= 0x01;
        data[0] ^= 0x01;                            // a valid signature over other data
        // With unchanged signature bytes over changed data, the result is FAIL rather than a
        // status word.
        assertEquals(ReturnStatus.FAIL, obu.PubkeyVerify(data, data.length, sign, 128));
    }
}
