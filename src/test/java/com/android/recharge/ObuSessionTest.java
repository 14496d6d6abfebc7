/*
 * Runs ObuInterface's calls over one link to a shared ObuStandIn; the first @Before opens that
 * link and static fields keep it for the whole class. Each test installs its own UserCard through
 * card() or sets ObuStandIn fields, then reads results both from ObuInterface and from the
 * ObuStandIn. The recharge tests chain three calls: loadCreditGetMac1, whose key=value reply mac1
 * parses; FormDataMac2, through mac2; and loadCreditWriteCard. The refusal tests check the card
 * status word left in getErrCode.
 */
package com.android.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannovio.bluetooth.manage.MyUtil;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.DeviceInformation;
import etc.obu.data.ObuInfoBasic;
import etc.obu.data.ReturnStatus;
import etc.obu.data.ServiceStatus;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Hex;
import standin.ObuStandIn;
import standin.UserCard;

/**
 * ObuInterface's device, card, recharge, record, pass-through, device-management and listener calls over one
 * connection to the OBU stand-in (a connect takes about 2.5 s), each test with its own card or device data; then the
 * card rules those calls rest on: PIN, MAC1 / MAC2, the end of the record list.
 */
@RunWith(RobolectricTestRunner.class)
public class ObuSessionTest {

    /**
     * The terminal number used in every load and compared with the records' terminal field.
     */
    private static final String TERMINAL = "112233445566";
    private static ObuStandIn standIn;
    private static Host host;
    private ObuInterface obu;

    @Before
    public void connect() {
        if (host == null) {
            standIn = new ObuStandIn("GDOBU-5E55A0", "C8:47:8C:5E:55:A0", null);
            host = new Host(standIn);
            assertEquals(0, host.obu.connectDevice(standIn.name, standIn.address).getServiceCode());
        } else {
            Host.bluetoothOn();     // Robolectric gives each test a new adapter; the link and the service stay
        }
        // obu is set for each test but always points at the shared host's ObuInterface.
        obu = host.obu;
    }

    @AfterClass
    public static void release() {
        host.obu.releaseLocalContext();
        host = null;
    }

    /**
     * Installs a new card in the ObuStandIn, replacing any card from an earlier test. The returned
     * object stays live, so tests read its balance and records after each call.
     */
    private static UserCard card(String id, String plate, int balance) {
        UserCard card = new UserCard(id, plate, balance);
        standIn.card = card;
        return card;
    }

    @Test
    public void deviceInformationComesFromTheObu() throws Exception {
        standIn.sn = "4401234567890123";
        standIn.version = "GDOBU-V3.0.1";
        standIn.keyVersion = "0203";
        standIn.battery = 12;
        // Nine zero bytes come first, then verno 35 at offset 9, the eight-byte agreeno at offset
        // 10, eight zero bytes and a final byte 02.
        standIn.sysInfo = Hex.bin("000000000000000000" + "35" + "4401020300000009" + "0000000000000000" + "02");
        // tamper 1 comes back as 1 in both info.state and QryReaderState.
        standIn.tamper = 1;

        DeviceInformation d = obu.getDeviceInformation();
        assertEquals("GDOBU-5E55A0", d.DevName);
        assertEquals("C8:47:8C:5E:55:A0", d.DevAddress);
        assertEquals("0203", d.VerId);
        assertEquals("GDOBU-V3.0.1", d.Version);
        // A battery level of 12 is reported as the low-battery text.
        assertEquals("低电", d.Battery);
        assertEquals("4401234567890123", d.Sn);

        ObuInfoBasic info = new ObuInfoBasic();
        assertEquals(0, obu.QryReaderInfo(info));
        assertEquals("35", info.verno);
        assertEquals("4401020300000009", info.agreeno);
        assertEquals(1, info.state);
        assertEquals(1, obu.QryReaderState());

        // The check data is an eight-character random, then the MD5 hex of that random followed by
        // the SN: 8 + 32 = 40 bytes. Changing one random character breaks the match, so the second
        // call gives VALID_FAIL.
        String md5 = MyUtil.binToHex(MessageDigest.getInstance("MD5").digest("A1b2C3d44401234567890123".getBytes("US-ASCII")), 0, 16);
        assertEquals(0, obu.CheckReader(("A1b2C3d4" + md5).getBytes("US-ASCII"), 40));
        assertEquals(ReturnStatus.VALID_FAIL, obu.CheckReader(("A1b2C3d5" + md5).getBytes("US-ASCII"), 40));
    }

    @Test
    public void cardInformationIsTheInsertedCards() {
        UserCard card = card("44011801230000067890", "粤B67890", 23456);
        // Byte 42 of EF15 comes back as VehicleModel 02.
        card.ef15[42] = 0x02;
        CardInformation info = new CardInformation();
        assertEquals(0, obu.getCardInformation(info).getServiceCode());
        assertEquals("44011801230000067890", info.CardID);
        assertTrue(info.Provider.startsWith("广东"));
        assertEquals("粤B67890", info.LicencePlateNumber);
        assertEquals("16", info.CardType);
        assertEquals("20240101", info.SignedDate);
        assertEquals("20340101", info.ExpiredDate);
        assertEquals("02", info.VehicleModel);
        // The balance comes back as a decimal string, 23456.
        assertEquals("23456", info.Balance);
    }

    /**
     * Runs the MAC1 step and splits its service info, key=value pairs joined by &, into a map. On
     * failure, the assertion message shows that info.
     */
    private Map<String, String> mac1(UserCard card, int amount) {
        ServiceStatus s = obu.loadCreditGetMac1(card.cardId(), amount, TERMINAL, "123456", "02", "01");
        assertEquals(s.getServiceInfo(), 0, s.getServiceCode());
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : s.getServiceInfo().split("&")) {
            m.put(kv.split("=")[0], kv.split("=")[1]);
        }
        return m;
    }

    /**
     * Passes the MAC1 fields back: a_pt, a_rnd, the balance before, MAC1 and the online serial.
     */
    private String mac2(String cardId, Map<String, String> m) {
        return obu.FormDataMac2(cardId, TERMINAL, "02", m.get("a_pt"), m.get("a_rnd"), m.get("a_cbb"), m.get("a_m1"), m.get("a_on"));
    }

    @Test
    public void rechargeRaisesTheBalanceByTheAmount() {
        UserCard card = card("44011801230000011111", "粤A11111", 1000);
        card.onlineSerial = 7;
        Map<String, String> m = mac1(card, 500);
        // a_cid is the card id without its first four digits: 44011801230000011111 becomes
        // 1801230000011111.
        assertEquals("1801230000011111", m.get("a_cid"));
        assertEquals("1000", m.get("a_cbb"));
        // The online serial 7 comes back as four digits, 0007, after the balance before, 1000.
        assertEquals("0007", m.get("a_on"));

        String dateMac2 = mac2(card.cardId(), m);      // empty unless MAC1 verifies
        // A verified MAC1 yields 22 characters. loadCreditWriteCard then returns 8 characters of
        // info, and 1000 plus 500 gives 1500.
        assertEquals(22, dateMac2.length());
        ServiceStatus s = obu.loadCreditWriteCard(dateMac2);
        assertEquals(0, s.getServiceCode());
        assertEquals(8, s.getServiceInfo().length());
        CardInformation info = new CardInformation();
        obu.getCardInformation(info);
        assertEquals("1500", info.Balance);
    }

    @Test
    public void recordsAndOwnerAreTheCardsOwn() {
        UserCard card = card("44011801230000022222", "粤A22222", 800);
        // The EF16 record holds two bytes 0100, the name in GBK padded with zeros to 20 bytes, the
        // id number in ASCII padded to 32 bytes, and one zero byte.
        card.ef16 = Hex.cat(Hex.bin("0100"), Arrays.copyOf("张三".getBytes(Charset.forName("GBK")), 20),
                Arrays.copyOf("440101199001011234".getBytes(Charset.forName("US-ASCII")), 32), new byte[1]);
        // Each EF18 record holds a serial, three zero bytes, the amount, the type, the terminal, a
        // date and a time; 000001F4 is 500.
        card.ef18.add(Hex.bin("0003" + "000000" + "000001F4" + "02" + TERMINAL + "20250315" + "101112"));
        card.ef18.add(Hex.bin("0002" + "000000" + "00000064" + "06" + "AABBCCDDEEFF" + "20250301" + "080910"));
        card.ef19.add(Hex.bin("AA290000000000000000000000000000000000000000000000000000000000000000000000000000000000"));

        List<CardTransactionRecord> records = new ArrayList<CardTransactionRecord>();
        // Asking for one record returns only the first one added, serial 0003.
        assertEquals(0, obu.readCardTransactionRecord("123456", 1, records).getServiceCode());
        assertEquals(1, records.size());
        CardTransactionRecord r = records.get(0);
        assertEquals("0003", r.getSerialNo());
        assertEquals(500, r.getAmount());
        assertEquals("02", r.getTransType());
        assertEquals(TERMINAL, r.getTerminalNo());
        assertEquals("20250315", r.getTransDate());
        assertEquals("101112", r.getTransTime());

        List<CardConsumeRecord> consume = new ArrayList<CardConsumeRecord>();
        assertEquals(0, obu.readCardConsumeRecord(0, consume).getServiceCode());
        // The consume record comes back whole, as the EF19 bytes in hex.
        assertEquals(Hex.hex(card.ef19.get(0)), consume.get(0).getRecord());

        CardOwner owner = new CardOwner();
        assertEquals(0, obu.readCardOwnerRecord("123456", owner).getServiceCode());
        assertEquals("张三", owner.getName());
        assertEquals("440101199001011234", owner.getIdNumber());
        assertEquals("00", owner.getIdType());
    }

    @Test
    public void apduPassThroughReachesTheCardAndTheEsam() throws InterruptedException {
        UserCard card = card("44011801230000033333", "粤A33333", 1000);
        // A null command on ICC_CHANNEL resets the card, and the card's reset reply arrives
        // through onReceiveObuCmd.
        obu.sendObuCmd("ICC_CHANNEL", null);
        assertEquals("onReceiveObuCmd ICC_CHANNEL " + Hex.hex(card.reset()), host.await("onReceiveObuCmd"));
        assertEquals("9000", obu.cardCommand("00A40000021001"));
        // 805C000204 reads the balance: 000003E8 is 1000, followed by 9000.
        assertEquals("000003E89000", obu.cardCommand("805C000204"));

        assertEquals("9000", obu.esamCommand("00A40000023F00"));
        // 00B081 reads the ESAM file with short identifier 1, so the reply is files.get(1)
        // followed by 9000.
        assertEquals(Hex.hex(standIn.esam.files.get(1)) + "9000", obu.esamCommand("00B0810000"));
        // The ESAM answers 80CA with 6D00; esamCommand then returns null and leaves that status
        // word in getErrCode.
        assertNull(obu.esamCommand("80CA000000"));
        assertEquals(0x6D00, obu.getErrCode().getStatus());
        String[] res = new String[1];
        // 0084000004 asks for four random bytes, which come back as eight hex digits before 9000.
        // On ESAM_CHANNEL the reply to 0084000008 arrives through the callback with 16 digits.
        assertEquals(0, obu.SendReaderApdu((byte) 1, "0084000004", res));
        assertTrue(res[0].matches("[0-9A-F]{8}9000"));
        obu.sendObuCmd("ESAM_CHANNEL", "0084000008");
        assertTrue(host.await("onReceiveObuCmd").matches("onReceiveObuCmd ESAM_CHANNEL [0-9A-F]{16}9000"));

        byte[] out = new byte[64];
        // Command 0xae with data 01 C0 returns a frame of BE 00 11 C0 followed by the SN in ASCII;
        // the test compares 4 bytes plus the SN's length.
        assertEquals(0, obu.transCommand(false, (byte) 0xae, new byte[]{0x01, (byte) 0xc0}, 2, out).getServiceCode());
        assertEquals("BE0011C0" + Hex.hex(standIn.sn.getBytes()), Hex.hex(out, 0, 4 + standIn.sn.length()));
    }

    @Test
    public void aReplyGarbledOnTheAirIsAskedAgainNotTakenForTheAnswer() {
        String sn = "BE0011C0" + Hex.hex(standIn.sn.getBytes());
        // the reply: AirSync header (8, length 0x27), SendDataRequest (4), Gd header (4), BE 00 11 C0, the SN, BCC
        for (int[] flip : new int[][]{{20, 0x01}, {3, 0x20}}) {     // a bit of the SN (the BCC fails); the length read as 7
            standIn.flipAt = flip[0];
            standIn.flipBits = flip[1];
            byte[] out = new byte[64];
            // For both flips, transCommand still returns 0 with the right SN, so the damaged reply
            // never reaches out.
            assertEquals(0, obu.transCommand(false, (byte) 0xae, new byte[]{0x01, (byte) 0xc0}, 2, out).getServiceCode());
            assertEquals(sn, Hex.hex(out, 0, 20));
        }
    }

    @Test
    public void deviceManagementChangesTheObusState() {
        card("44011801230000044444", "粤A44444", 1000);
        // writeSn changes both the ObuStandIn's SN and what getDeviceInformation reports.
        assertEquals(0, obu.writeSn("4401999900001234").getServiceCode());
        assertEquals("4401999900001234", standIn.sn);
        assertEquals("4401999900001234", obu.getDeviceInformation().Sn);

        assertEquals(0, obu.selectEsamNo((byte) 1).getServiceCode());
        // ESAM number 1 is accepted, while 2 gives -1.
        assertEquals(-1, obu.selectEsamNo((byte) 2).getServiceCode());

        // ModuleReset 0 makes card commands answer, both before and after doShakeHands.
        assertEquals(0, obu.ModuleReset((byte) 0));
        assertEquals("9000", obu.cardCommand("00A40000021001"));
        assertEquals(0, obu.doShakeHands((byte) 1).getServiceCode());   // powers the card reader off
        assertNull(obu.cardCommand("00A40000021001"));
        assertEquals(0, obu.ModuleReset((byte) 0));
        assertEquals("9000", obu.cardCommand("00A40000021001"));
    }

    @Test
    public void listenersReportCardTamperAndLedChanges() throws InterruptedException {
        card("44011801230000055555", "粤A55555", 1000);
        standIn.tamper = 0;
        BlockingQueue<Integer> seen = new LinkedBlockingQueue<Integer>();

        // The card check listener reports 1 while a card is inserted and 0 once standIn.card is
        // null. Each listener is stopped before the next one starts, so the shared queue holds
        // only the current listener's values.
        assertEquals(0, obu.startCardCheckListener(true, 1000, seen::add));
        assertEquals(1, (int) seen.poll(10, TimeUnit.SECONDS));
        standIn.card = null;
        assertEquals(0, (int) seen.poll(10, TimeUnit.SECONDS));
        obu.startCardCheckListener(false, 1000, null);

        assertEquals(0, obu.startObuActionListener(true, seen::add));
        assertEquals(0, (int) seen.poll(10, TimeUnit.SECONDS));
        standIn.tamper = 1;
        assertEquals(1, (int) seen.poll(10, TimeUnit.SECONDS));
        obu.startObuActionListener(false, null);

        assertEquals(0, obu.sendLightNums(5, 1));
        // Each LED event is queued as led * 10 + status, so 11 means LED 1 with status 1.
        assertEquals(0, obu.startObuFlashLedListener((led, status) -> seen.add(led * 10 + status)));
        assertEquals(0, (int) seen.poll(10, TimeUnit.SECONDS));     // LED 0 idle
        assertEquals(11, (int) seen.poll(10, TimeUnit.SECONDS));    // LED 1 lit
    }

    @Test
    public void wrongPinIsRefusedByTheCard() {
        UserCard card = card("44011801230000066666", "粤A66666", 1000);
        // On this card each wrong PIN lowers the retry count in the ISO 7816 status word 63Cx,
        // from 63C2 to 63C1. The balance stays 1000.
        ServiceStatus s = obu.readCardTransactionRecord("654321", 5, new ArrayList<CardTransactionRecord>());
        assertEquals(-1, s.getServiceCode());
        assertEquals(0x63C2, obu.getErrCode().getStatus());
        assertEquals(-1, obu.loadCreditGetMac1(card.cardId(), 100, TERMINAL, "000000", "02", "01").getServiceCode());
        assertEquals(0x63C1, obu.getErrCode().getStatus());
        assertEquals(1000, card.balance);
    }

    @Test
    public void mac1OfAnotherCardAndAWrongMac2AreRefused() {
        UserCard card = card("44011801230000077777", "粤A77777", 1000);
        Map<String, String> m = mac1(card, 300);
        // MAC1 was computed for the card ending 77777, so FormDataMac2 for the one ending 77778
        // does not verify and returns an empty string.
        assertEquals("", mac2("44011801230000077778", m));

        String dateMac2 = mac2(card.cardId(), m);
        // Replaces the last hex digit with one that surely differs: 0 becomes 1, and anything else
        // becomes 0.
        String wrong = dateMac2.substring(0, 21) + (dateMac2.charAt(21) == '0' ? '1' : '0');
        assertEquals(-1, obu.loadCreditWriteCard(wrong).getServiceCode());
        // The card refuses the altered MAC2 with 9302, and the balance stays 1000.
        assertEquals(0x9302, obu.getErrCode().getStatus());
        assertEquals(1000, card.balance);
    }

    @Test
    public void recordListEndsAtTheCardsLastRecord() {
        UserCard card = card("44011801230000088888", "粤A88888", 1000);
        List<CardTransactionRecord> records = new ArrayList<CardTransactionRecord>();
        // A card with no records gives an empty list, even when ten are asked for.
        assertEquals(0, obu.readCardTransactionRecord("123456", 10, records).getServiceCode());
        assertEquals(0, records.size());

        card.ef18.add(Hex.bin("0001" + "000000" + "00000064" + "02" + TERMINAL + "20250101" + "090000"));
        card.ef18.add(Hex.bin("0000" + "000000" + "000000C8" + "02" + TERMINAL + "20241201" + "090000"));
        // The list is not cleared between the calls, but it was still empty, so its two entries
        // are exactly the card's two records, in the order added, ending at serial 0000.
        assertEquals(0, obu.readCardTransactionRecord("123456", 10, records).getServiceCode());
        assertEquals(2, records.size());
        assertEquals("0000", records.get(1).getSerialNo());
    }
}
