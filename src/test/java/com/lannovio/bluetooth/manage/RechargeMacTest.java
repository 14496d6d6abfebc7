package com.lannovio.bluetooth.manage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;


import standin.Crypto;
import standin.Hex;
import standin.UserCard;

/** The load (圈存) MAC rules through BleApi, checked against the card-side computation written with javax.crypto. */
public class RechargeMacTest {

    private static final String CARD_ID = "44011801230000012345";
    private static final String TERMINAL = "112233445566";

    @Test
    public void formDataMac2AcceptsTheCardsMac1AndGivesTheMac2TheCardChecks() {
        UserCard card = new UserCard(CARD_ID, "粤A12345", 1000);
        card.reset();
        card.process(Hex.bin("00A40000021001"));
        byte[] init = card.process(Hex.bin("805000020B01000001F4" + TERMINAL + "10"));
        String r = Hex.hex(init);

        String key = BleApi.genCreditKey(CARD_ID);
        assertEquals(Hex.hex(card.key()), key);
        String dateMac2 = BleApi.FormDataMac2(CARD_ID, key, TERMINAL, "02", "000001F4",
                r.substring(16, 24), r.substring(0, 8), r.substring(24, 32), r.substring(8, 12));

        byte[] sk = Crypto.tdes(true, card.key(), Hex.bin(r.substring(16, 24) + r.substring(8, 12) + "8000"));
        byte[] mac2 = Crypto.mac(sk, Hex.bin("000001F4" + "02" + TERMINAL + dateMac2.substring(0, 14)));
        assertEquals(Hex.hex(mac2), dateMac2.substring(14));

        byte[] tac = card.process(Hex.bin("805200000B" + dateMac2));
        assertEquals(6, tac.length);
        assertEquals(1500, card.balance);
    }

    @Test
    public void formDataMac2RefusesAWrongMac1() {
        String key = BleApi.genCreditKey(CARD_ID);
        byte[] sk = Crypto.tdes(true, Hex.bin(key), Hex.bin("0A0B0C0D" + "0003" + "8000"));
        byte[] mac1 = Crypto.mac(sk, Hex.bin("000003E8" + "000001F4" + "02" + TERMINAL));
        mac1[0] ^= 1;
        assertEquals("", BleApi.FormDataMac2(CARD_ID, key, TERMINAL, "02", "000001F4", "0A0B0C0D",
                "000003E8", Hex.hex(mac1), "0003"));
    }
}
