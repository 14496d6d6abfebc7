/*
 * Runs one SDK session end to end in a Robolectric test. The host setup enables the default
 * Bluetooth adapter, registers BlueToothService's binder for bindService and attaches an
 * ObuStandIn holding a UserCard; only then does the app create ObuInterface and call initializeObu
 * with a callback that just prints. After the main looper is idled, the calls follow a fixed
 * order: scan, connect to the first device, read the device and the card, load credit, read the
 * records, make ESAM keys and a certificate, issue through GdCert under a temporary path, then
 * disconnect and release. Most ServiceStatus results go through print.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.cert.BaseCert;
import com.android.cert.GdCert;
import com.android.recharge.BluetoothObuCallback;
import com.android.recharge.ObuInterface;
import com.android.recharge.RSAUtils;
import com.lannovio.bluetooth.manage.BlueToothService;
import com.lannovio.bluetooth.manage.MyUtil;

import etc.obu.data.CardInformation;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.Device;
import etc.obu.data.DeviceInformation;
import etc.obu.data.ServiceStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ObuStandIn;
import standin.UserCard;

/** How an app uses the SDK: Robolectric is the phone, ObuStandIn the OBU. Run: mvn test -Dtest=ObuSdkExample */
@RunWith(RobolectricTestRunner.class)
public class ObuSdkExample {

    @Test
    public void run() throws Exception {
        // the host's part: an app, Bluetooth on, the service bound as the manifest declares it, an OBU nearby
        Application app = RuntimeEnvironment.getApplication();
        // Enables the shadow default adapter, so the SDK sees Bluetooth as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlueToothService service = Robolectric.setupService(BlueToothService.class);
        // Maps the service's component to the binder its onBind returns, so a bindService for
        // BlueToothService hands back this Robolectric-created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlueToothService.class),
                service.onBind(new Intent(app, BlueToothService.class)));
        // ObuStandIn is built from a device name, a MAC address and a UserCard, and is attached
        // before initializeObu and the scan run.
        new ObuStandIn("GDOBU-1A2B3C", "C8:47:8C:1A:2B:3C", new UserCard("44011801230000012345", "粤A12345", 1000)).attach();

        // the app's part
        ObuInterface obu = new ObuInterface(app);
        obu.initializeObu(app, new BluetoothObuCallback() {
            public void onError(String errMsg, String detail) { System.out.println("callback onError: " + errMsg); }
            public void onTransferTimeout() { System.out.println("callback onTransferTimeout"); }
            public void onReceiveObuCmd(String channel, String response) { System.out.println("callback onReceiveObuCmd " + channel); }
            public void onDisconnect() { System.out.println("callback onDisconnect"); }
            public void onConnectTimeout() { System.out.println("callback onConnectTimeout"); }
            public void onConnectSuccess() { System.out.println("callback onConnectSuccess"); }
        });
        shadowOf(Looper.getMainLooper()).idle();    // the service connection arrives on the main thread

        List<Device> devices = new ArrayList<Device>();
        print("getScanResult", obu.getScanResult(devices, 2000));
        for (Device d : devices) {
            System.out.println(">> found " + d.getDeviceName() + " " + d.getAddress() + " rssi " + d.getRssi());
        }
        // Connects to the first scanned device, so an empty scan makes devices.get(0) throw
        // IndexOutOfBoundsException.
        print("connectDevice", obu.connectDevice(devices.get(0).getDeviceName(), devices.get(0).getAddress()));

        DeviceInformation dev = obu.getDeviceInformation();
        System.out.println(">> getDeviceInformation: " + dev.DevName + " " + dev.DevAddress + " version " + dev.Version
                + " key version " + dev.VerId + " SN " + dev.Sn + " battery " + dev.Battery);

        CardInformation card = new CardInformation();
        print("getCardInformation", obu.getCardInformation(card));
        System.out.println(">> card " + card.CardID + " " + card.Provider + " plate " + card.LicencePlateNumber
                + " valid " + card.SignedDate + "-" + card.ExpiredDate + " balance " + card.Balance);

        // 圈存 of 5.00: the OBU gives MAC1, the recharge server checks it and forms MAC2, the card takes it
        String terminal = "112233445566";
        ServiceStatus mac1 = obu.loadCreditGetMac1(card.CardID, 500, terminal, "123456", "02", "01");
        print("loadCreditGetMac1", mac1);
        Map<String, String> m = new HashMap<String, String>();
        // The service info is read as key=value pairs joined by '&', each split at its first '=';
        // "a_m1=1A2B3C4D&a_on=0001" gives a_m1 → 1A2B3C4D and a_on → 0001, and a pair without '='
        // makes substring throw.
        for (String kv : mac1.getServiceInfo().split("&")) {
            m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        // Arguments are looked up by key in that map, so a key missing from MAC1's info passes
        // null.
        String dateMac2 = obu.FormDataMac2(card.CardID, terminal, "02", m.get("a_pt"), m.get("a_rnd"),
                m.get("a_cbb"), m.get("a_m1"), m.get("a_on"));
        System.out.println(">> FormDataMac2: " + dateMac2);
        print("loadCreditWriteCard (TAC)", obu.loadCreditWriteCard(dateMac2));
        // The card is read again only to refresh card.Balance after the write; the returned status
        // is not checked.
        obu.getCardInformation(card);
        System.out.println(">> balance now " + card.Balance);

        List<CardTransactionRecord> records = new ArrayList<CardTransactionRecord>();
        print("readCardTransactionRecord", obu.readCardTransactionRecord("123456", 10, records));
        for (CardTransactionRecord r : records) {
            System.out.println(">> record " + r.getSerialNo() + " type " + r.getTransType() + " amount " + r.getAmount()
                    + " terminal " + r.getTerminalNo() + " at " + r.getTransDate() + r.getTransTime());
        }

        // ESAM keys and certificates: its files, a key pair made in the ESAM, a certificate for the public key
        System.out.println(">> CreateFile: " + obu.CreateFile() + ", GenRsaKey: " + obu.GenRsaKey(1024));
        // pub and enc are 128 bytes, one 1024-bit block as generated above; dec has one byte more
        // because its first byte is read below as the length of the text after it.
        byte[] pub = new byte[128], enc = new byte[128], dec = new byte[129];
        obu.GetPubkey(pub);
        System.out.println(">> GetPubkey: " + MyUtil.binToHex(pub, 0, 128));
        byte[] text = "ETC recharge".getBytes("US-ASCII");
        obu.PubkeyEncypt(text, text.length, enc);
        obu.PrikeyDecypt(enc, 128, dec);
        System.out.println(">> PubkeyEncypt, PrikeyDecypt: " + new String(dec, 1, dec[0], "US-ASCII"));
        // The public key is rebuilt from the 128-byte modulus with exponent 0x010001 (65537).
        // BaseCert.generateCert gets the OBU serial number, that key and the private half of a
        // fresh RSAUtils key pair, and the DER bytes are hex-encoded for SaveCert.
        byte[] der = new BaseCert().generateCert(dev.Sn, RSAUtils.genRSAPublicKey(pub, new byte[]{1, 0, 1}),
                (PrivateKey) RSAUtils.getKeys().get("private")).getEncoded();
        String cert = MyUtil.binToHex(der, 0, der.length);
        // String.equals is case-sensitive, so GetCert has to return the hex in the same case that
        // binToHex produced.
        System.out.println(">> SaveCert: " + obu.SaveCert(cert) + ", GetCert gives it back: " + cert.equals(obu.GetCert()));

        // GdCert: its files in a temporary folder (/mnt/sdcard/ on a phone); issue the OBU, check it, authenticate it
        Field path = GdCert.class.getDeclaredField("bleFilePath");
        path.setAccessible(true);
        path.set(null, Files.createTempDirectory("gdcert") + File.separator);
        System.out.println(">> IssuedReader: " + GdCert.IssuedReader(dev.Sn) + ", readIssueFile: " + GdCert.readIssueFile());
        System.out.println(">> Gd_authenObu: " + GdCert.Gd_authenObu());

        // Disconnects before releaseLocalContext; getConnectStatus is then read to show the state
        // after release.
        print("disconnectDevice", obu.disconnectDevice());
        obu.releaseLocalContext();
        System.out.println(">> released; status " + obu.getConnectStatus());
    }

    /**
     * Prints a ServiceStatus as its code followed by its info text.
     */
    private static void print(String call, ServiceStatus s) {
        System.out.println(">> " + call + ": " + s.getServiceCode() + " " + s.getServiceInfo());
    }
}
