/*
 * The tests share one Host, one ObuStandIn and one temporary folder through static fields, so the
 * first @Before connects and later ones reuse the link. The issued flag records whether the ESAM
 * matches the key files, letting issue() skip re-issuing unless a test has cleared it. Every test
 * calls issue() first because JUnit does not fix the test order, and tests that rewrite files
 * snapshot the folder with save() and put it back with restore().
 */
package com.android.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.recharge.Host;
import com.android.recharge.RSASignature;
import com.android.recharge.RSAUtils;
import com.lannovio.bluetooth.manage.AuthApi;
import com.lannovio.bluetooth.manage.MyUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ObuStandIn;

/**
 * GdCert over one connection, its files in a temporary folder: certificates, issuing an OBU,
 * authenticating it; then the rules: a certificate the root did not sign is refused, a channel key or device
 * certificate that does not match the OBU's, or a device signature or F2 that does not check, makes authentication fail.
 */
@RunWith(RobolectricTestRunner.class)
public class GdCertTest {

    /**
     * Created once for the class and shared by every test, so files written by one test are seen
     * by the next.
     */
    @ClassRule
    public static final TemporaryFolder dir = new TemporaryFolder();
    private static ObuStandIn standIn;
    private static Host host;
    private static boolean issued;      // the ESAM holds what the host's files hold

    @Before
    public void connect() {
        // The first run connects by name and address, expecting service code 0, and points GdCert
        // at the folder with a trailing separator; later runs only call Host.bluetoothOn.
        if (host == null) {
            standIn = new ObuStandIn("GDOBU-6D7E8F", "C8:47:8C:6D:7E:8F", null);
            host = new Host(standIn);
            assertEquals(0, host.obu.connectDevice(standIn.name, standIn.address).getServiceCode());
            GdCert.bleFilePath = dir.getRoot().getPath() + File.separator;
        } else {
            Host.bluetoothOn();
        }
    }

    @AfterClass
    public static void release() {
        // Releases the OBU context once all tests have run.
        host.obu.releaseLocalContext();
        host = null;
    }

    private static void issue() {
        if (!issued) {
            assertEquals(0, GdCert.IssuedReader(standIn.sn));
            issued = true;
        }
        // getAllCert must succeed on every call, not only after issuing.
        assertTrue(GdCert.getAllCert());
    }

    private static byte[] file(String name) throws IOException {
        return Files.readAllBytes(new File(dir.getRoot(), name).toPath());
    }

    private static Map<Path, byte[]> save() throws IOException {
        Map<Path, byte[]> files = new HashMap<Path, byte[]>();
        // Takes a snapshot of every file in the folder, keyed by path.
        for (File f : dir.getRoot().listFiles()) {
            files.put(f.toPath(), Files.readAllBytes(f.toPath()));
        }
        return files;
    }

    /**
     * Rewrites each saved file; files created after the snapshot are left in place.
     */
    private static void restore(Map<Path, byte[]> files) throws IOException {
        for (Map.Entry<Path, byte[]> e : files.entrySet()) {
            Files.write(e.getKey(), e.getValue());
        }
    }

    // the last 8 bytes of the Rnd2 the OBU got are random too
    private static boolean rnd2Random() {
        byte[] rnd2 = standIn.auth.rnd2;
        // Fails only when those 8 bytes are all zero.
        return !Arrays.equals(new byte[8], Arrays.copyOfRange(rnd2, rnd2.length - 8, rnd2.length));
    }

    private static void writeCert(String name, String subject, PublicKey key, PrivateKey signer) throws Exception {
        // Replaces the file with the DER bytes of a certificate for subject and key, signed by
        // signer.
        Files.write(new File(dir.getRoot(), name).toPath(), new BaseCert().generateCert(subject, key, signer).getEncoded());
    }

    @Test
    public void certificatesAreSignedByTheRootAndKeysReadBack() throws Exception {
        issue();        // DF0A with the device's key files
        X509Certificate root = GdCert.GenRootCert(), channel = GdCert.GenChannelCert(), dev = GdCert.GenDeviceCert(standIn.sn);
        issued = false; // new keys on both sides since the ESAM's files were written
        PublicKey rootKey = root.getPublicKey();
        root.verify(rootKey);
        channel.verify(rootKey);
        dev.verify(rootKey);
        assertArrayEquals(root.getEncoded(), file("root.cer"));
        assertArrayEquals(channel.getEncoded(), file("channel.cer"));
        assertArrayEquals(dev.getEncoded(), file(standIn.sn + ".cer"));
        // A 128-byte buffer for the modulus; BigInteger with signum 1 reads it as unsigned, so a
        // leading byte of 0x80 or more stays positive.
        byte[] n = new byte[128];
        assertEquals(0, host.obu.GetPubkey(n));      // the ESAM's new public key is the one certified
        assertEquals(new BigInteger(1, n), ((RSAPublicKey) dev.getPublicKey()).getModulus());

        BigInteger channelModulus = GdCert.channelPriKey.getModulus();
        // Saves the keys, nulls both channel fields, and checks that readKeys(false) brings back
        // the same moduli; readKeys(true) is then checked against the root key.
        assertTrue(GdCert.saveKeys(false));
        GdCert.channelPubKey = null;
        GdCert.channelPriKey = null;
        assertTrue(GdCert.readKeys(false));
        assertEquals(channelModulus, GdCert.channelPriKey.getModulus());
        assertEquals(((RSAPublicKey) channel.getPublicKey()).getModulus(), GdCert.channelPubKey.getModulus());
        assertTrue(GdCert.readKeys(true));
        assertEquals(((RSAPublicKey) rootKey).getModulus(), GdCert.rootPriKey.getModulus());

        assertTrue(GdCert.getAllCert());
        assertArrayEquals(dev.getEncoded(), GdCert.devCert.getEncoded());
    }

    @Test
    public void issuedObuHoldsItsFilesAndReportsThemValid() throws Exception {
        // Forces a fresh IssuedReader so readIssueFile sees the files from this issue.
        issued = false;
        issue();
        assertEquals(0, GdCert.readIssueFile());
        String report = GdCert.readSB.toString();
        // Passing the report as the message shows the whole text when a phrase is missing.
        assertTrue(report, report.contains("设备SN校验正确") && report.contains("终端公私钥加解密成功"));
        assertEquals(MyUtil.binToHex(file(standIn.sn + ".cer"), 0, file(standIn.sn + ".cer").length), host.obu.GetCert());
    }

    @Test
    public void issuedObuAuthenticates() {
        issue();
        assertTrue(GdCert.Gd_authenObu());
        assertTrue(rnd2Random());
        assertTrue(GdCert.Gd_authenObu_old());
        assertTrue(rnd2Random());
        assertTrue(GdCert.Cq_authenObu());
        assertTrue(rnd2Random());
        byte[] workKey = standIn.auth.workKey;
        assertTrue(GdCert.Cq_authenObu());              // new work and MAC keys each time
        // Fails if the work key did not change or if it equals the MAC key.
        assertFalse(Arrays.equals(workKey, standIn.auth.workKey) || Arrays.equals(standIn.auth.workKey, standIn.auth.macKey));

        assertTrue(AuthApi.auth_C6());                  // S1 is the device's signature over SN and Rnd1
        // The signed data is the 8-byte SN followed by the 16-byte Rnd1, 24 bytes in all.
        byte[] signed = MyUtil.hexToBin(AuthApi.getSN() + AuthApi.getRnd1());
        assertTrue(RSASignature.doCheck(GdCert.devPubKey, signed, MyUtil.hexToBin(AuthApi.getS1())));
        assertEquals(standIn.sn, AuthApi.getSN());
    }

    @Test
    public void certificateNotSignedByTheRootIsRefused() throws Exception {
        issue();
        Map<Path, byte[]> files = save();
        // A key pair unrelated to the root, used to sign certificates the root never signed.
        Map<String, Object> other = RSAUtils.getKeys();
        PrivateKey otherKey = (PrivateKey) other.get("private");
        // The channel certificate keeps its real key but gets the wrong signer; the device
        // certificate is tried the same way after restoring.
        writeCert("channel.cer", "ZhongX", GdCert.channelPubKey, otherKey);
        assertFalse(GdCert.getAllCert());
        restore(files);
        writeCert(standIn.sn + ".cer", standIn.sn, GdCert.devPubKey, otherKey);
        assertFalse(GdCert.getAllCert());
        restore(files);
        assertTrue(GdCert.getAllCert());
    }

    @Test
    public void authenticationFailsWhenChannelKeyOrDeviceCertificateDoesNotMatch() throws Exception {
        issue();
        Map<Path, byte[]> files = save();
        GdCert.GenChannelCert();                        // signed by the root, but not the channel the OBU holds
        assertFalse(GdCert.Gd_authenObu_old());
        for (int k = 0; k < 6; k++) {                   // E1 decrypts to other bytes, often with no 16-byte key after a 0
            GdCert.GenChannelCert();
            assertFalse(GdCert.Gd_authenObu());
        }
        restore(files);

        PublicKey otherKey = (PublicKey) RSAUtils.getKeys().get("public");
        // Signed by the real root, but certifying a public key the OBU does not hold.
        writeCert(standIn.sn + ".cer", standIn.sn, otherKey, GdCert.rootPriKey);
        assertFalse(GdCert.Gd_authenObu());             // F1 over another certificate: the OBU refuses it
        assertFalse(GdCert.Cq_authenObu());             // keys encrypted for another key: the OBU refuses them
        restore(files);
        assertTrue(GdCert.Gd_authenObu());
    }

    @Test
    public void authenticationFailsWhenTheDeviceSignatureOrF2DoesNotCheck() {
        issue();
        byte[] workKey = standIn.auth.workKey;
        // The finally block clears both flags even when an assertion fails, so later tests see a
        // normal OBU.
        try {
            standIn.auth.badS1 = true;
            assertFalse(GdCert.Gd_authenObu());
            assertFalse(GdCert.Gd_authenObu_old());
            assertFalse(GdCert.Cq_authenObu());
            // assertSame checks for the very same array, i.e. the OBU's work key was never
            // replaced.
            assertSame(workKey, standIn.auth.workKey);  // no keys sent to it
            standIn.auth.badS1 = false;
            standIn.auth.badF2 = true;
            assertFalse(GdCert.Gd_authenObu());
            assertFalse(GdCert.Gd_authenObu_old());
        } finally {
            standIn.auth.badS1 = standIn.auth.badF2 = false;
        }
        // With the flags cleared, authentication works again.
        assertTrue(GdCert.Gd_authenObu());
    }
}
