/*
 * Drives BleApi's static calls directly. They rely on the single link that the first @Before opens
 * through Host and ObuInterface, and every test shares that link through static fields. Each test
 * first puts its own card, MF1 card, ESAM data, log or firmware state on the shared ObuStandIn. It
 * then checks both BleApi's return value and what the ObuStandIn recorded, such as balances,
 * transaction records and uploaded images. @AfterClass releases the SDK context and clears host,
 * so the next class connects anew.
 */
package com.android.recharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannovio.bluetooth.manage.BleApi;
import com.lannovio.bluetooth.manage.CpuCardInfo;

import etc.obu.util.AnalyzeHexFile;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Hex;
import standin.Mf1Card;
import standin.ObuStandIn;
import standin.UserCard;

/** The BleApi calls an app makes directly once connected through ObuInterface, over one connection. */
@RunWith(RobolectricTestRunner.class)
public class BleApiCallsTest {

    /**
     * The terminal number as 12 hex digits; it reappears verbatim in the records the card writes.
     */
    private static final String TERMINAL = "112233445566";
    private static ObuStandIn standIn;
    private static Host host;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the first test builds Host and connects; later tests reuse that link and only switch
     * the adapter on again.
     */
    @Before
    public void connect() {
        if (host == null) {
            standIn = new ObuStandIn("GDOBU-5E55B1", "C8:47:8C:5E:55:B1", null);
            host = new Host(standIn);
            assertEquals(0, host.obu.connectDevice(standIn.name, standIn.address).getServiceCode());
        } else {
            Host.bluetoothOn();
        }
    }

    @AfterClass
    public static void release() {
        host.obu.releaseLocalContext();
        host = null;
    }

    /**
     * Makes this card the one inserted in the ObuStandIn. The plate is 粤B plus the id's last five
     * digits, so 44011801230000012345 gives 粤B12345.
     */
    private static UserCard card(String id, int balance) {
        UserCard card = new UserCard(id, "粤B" + id.substring(15), balance);
        standIn.card = card;
        return card;
    }

    @Test
    public void purchaseLowersTheBalanceAndNotBelowZero() {
        UserCard card = card("44011801230000012345", 1000);
        card.offlineSerial = 3;
        String key = BleApi.genPurchaseKey(card.cardId());
        assertEquals(0, BleApi.Purchase(250, key, TERMINAL));
        assertEquals(750, card.balance);
        // 250 from 1000 leaves 750. The record holds serial 0003 from offlineSerial, amount
        // 000000FA (250), type 06 and the terminal, and 4+6+8+2+12 = 32 hex digits cover exactly
        // those fields.
        assertEquals("0003" + "000000" + "000000FA" + "06" + TERMINAL, Hex.hex(card.ef18.get(0)).substring(0, 32));

        // 751 exceeds the 750 left, so the card answers 9401, the balance stays and no second
        // record is written.
        assertEquals(0x9401, BleApi.Purchase(751, key, TERMINAL));
        assertEquals(750, card.balance);
        assertEquals(1, card.ef18.size());
    }

    @Test
    public void creditForLoadLoadsInOneCallWithTheCardsKey() {
        UserCard card = card("44011801230000023456", 1000);
        // A key generated from another card's id is refused with 20 and loads nothing; only the
        // key from this card's own id loads.
        assertEquals(20, BleApi.CreditForLoad(500, BleApi.genCreditKey("44011801230000099999"), TERMINAL));
        assertEquals(0, BleApi.CreditForLoad(500, BleApi.genCreditKey(card.cardId()), TERMINAL));
        assertEquals(1500, card.balance);
        // 500 is 000001F4 and type 02 marks a load; this fresh card's first record carries serial
        // 0000.
        assertEquals("0000" + "000000" + "000001F4" + "02" + TERMINAL, Hex.hex(card.ef18.get(0)).substring(0, 32));
    }

    @Test
    public void mf1SectorsOpenOnlyWithTheirKey() {
        standIn.picc = new Mf1Card("A1B2C3D4");
        CpuCardInfo info = new CpuCardInfo();
        // PiccReset reports an MF1 card as not a CPU card and fills in its UID.
        assertTrue(BleApi.PiccReset(info));
        assertFalse(info.CpuCard);
        assertEquals("A1B2C3D4", info.Uid);

        // A wrong key A fails, and without a successful authentication a block of sector 1 reads
        // as null.
        assertFalse(BleApi.MF1Auth((byte) 0, info.Uid, 1, "A0A1A2A3A4A5"));
        assertNull(BleApi.MF1ReadData(1, 0, 1));
        assertTrue(BleApi.MF1Auth((byte) 0, info.Uid, 1, "FFFFFFFFFFFF"));
        assertTrue(BleApi.MF1WriteData(1, 0, "00112233445566778899AABBCCDDEEFF"));
        // A value block holds the value little-endian, its inverse, the value again, then an
        // address byte and its inverse twice.
        assertTrue(BleApi.MF1WriteData(1, 1, "64000000" + "9BFFFFFF" + "64000000" + "05FA05FA"));     // value 100
        // Operation C0 takes 30 from block 1's 100 and stores 70 in block 2, which reads back
        // below as 46000000 B9FFFFFF.
        assertTrue(BleApi.MF1ValueOperate((byte) 0xC0, 1, 1, 2, 30));
        // This writes key B of sector 1. Authentication covers only sector 1, so sector 2 still
        // reads as null.
        assertTrue(BleApi.MF1WriteKey((byte) 1, 1, "B0B1B2B3B4B5"));
        assertNull(BleApi.MF1ReadData(2, 0, 1));

        assertTrue(BleApi.MF1Auth((byte) 1, info.Uid, 1, "B0B1B2B3B4B5"));
        // Four blocks from block 0 come back: the data, the value 100, the result 70 and the
        // trailer. The trailer's key A part reads as zeros, not FFFFFFFFFFFF, while its key B part
        // shows the new key.
        assertEquals("00112233445566778899AABBCCDDEEFF" + "640000009BFFFFFF6400000005FA05FA"
                + "46000000B9FFFFFF4600000005FA05FA" + "000000000000FF078069B0B1B2B3B4B5", BleApi.MF1ReadData(1, 0, 4));
    }

    @Test
    public void esamResetTellsTheEsamTypeByTheHistoricalBytesOfItsAtr() {
        standIn.esam.historical = Hex.bin("5053504B49" + "9000");         // "PSPKI"
        // Each set of historical bytes maps to its own type code, and bytes that match neither of
        // the first two give 0.
        assertEquals(1, BleApi.EsamReset());
        standIn.esam.historical = Hex.bin("6376706B69" + "9000");         // "cvpki"
        assertEquals(2, BleApi.EsamReset());
        standIn.esam.historical = Hex.bin("464D3135313630" + "9000");     // "FM15160"
        assertEquals(0, BleApi.EsamReset());
    }

    @Test
    public void readLogReturnsTheDeviceLogLines() {
        standIn.log = new String[]{"20250301 080000 POWER ON", "20250301 080512 ICC IN", "20250301 081003 UPDATE 2"};
        Charset ascii = Charset.forName("US-ASCII");
        // ReadLog returns the log lines as ASCII hex, joined with no separator, and returns null
        // once the log is empty.
        assertEquals(Hex.hex(String.join("", standIn.log).getBytes(ascii)), BleApi.ReadLog());
        standIn.log = new String[0];
        assertNull(BleApi.ReadLog());
    }

    @Test
    public void updateResumesFromTheSegmentThatFailed() throws Exception {
        // 1216 bytes is 38 records of 32. In 1 KB segments, segment 0 holds 0x000 to 0x3FF and
        // segment 1 the remaining 192 bytes.
        byte[] image = new byte[1216];      // two 1 KB sections; 32 bytes at 0x420 are left out of the file
        // The type 04 record sets the upper address bits before any data record.
        StringBuilder hex = new StringBuilder(record(0, 4, Hex.bin("0800")));
        for (int a = 0; a < image.length; a += 32) {
            for (int i = a; i < a + 32; i++) {
                // The omitted record's bytes are 0xFF in the expected image, so the gap must
                // arrive as 0xFF. Every other byte is i*7+3 truncated to a byte; for example, byte
                // 1 is 10.
                image[i] = (byte) (a == 0x420 ? 0xFF : i * 7 + 3);
            }
            if (a != 0x420) {
                hex.append(record(a, 0, Arrays.copyOfRange(image, a, a + 32)));
            }
        }
        // A type 01 record with no data ends the file.
        hex.append(record(0, 1, new byte[0]));
        File file = tmp.newFile("obu.hex");
        Files.write(file.toPath(), hex.toString().getBytes("US-ASCII"));
        AnalyzeHexFile h = new AnalyzeHexFile(file.getPath());

        // With garble 1 the first upload fails at segment 1: UpdateBin returns 1, mUpdateSegmentNo
        // keeps 1 and the ObuStandIn has no image yet.
        standIn.firmware.garble = 1;
        assertEquals(1, BleApi.UpdateBin(2, h));
        assertEquals(1, BleApi.mUpdateSegmentNo);
        assertNull(standIn.firmware.image);
        // The retry resumes at segment 1, not at 0. Segment 0 went once and segment 1 twice,
        // giving 0, 1, 1, and the whole image arrives with the gap filled.
        assertEquals(0, BleApi.UpdateBin(2, h));
        assertEquals(Arrays.asList(0, 1, 1), standIn.firmware.segments);
        assertArrayEquals(image, standIn.firmware.image);
        assertEquals(0x28000000, standIn.firmware.address);
    }

    // Intel HEX: ":" length, address(2), type, data, checksum (two's complement of the byte sum), one a line
    private static String record(int address, int type, byte[] data) {
        // Only the low 16 bits of address reach the record, which is enough because the image
        // stays below 0x10000.
        byte[] r = Hex.cat(new byte[]{(byte) data.length, (byte) (address >> 8), (byte) address, (byte) type}, data);
        int sum = 0;
        for (byte b : r) {
            sum += b;
        }
        // Java bytes are signed, but -sum & 0xff is still the two's complement mod 256. For
        // example, the end record 00 0000 01 sums to 1 and gets checksum FF.
        return ":" + Hex.hex(r) + String.format("%02X", -sum & 0xff) + "\n";
    }
}
