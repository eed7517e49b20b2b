/*
 * Tests the GD Hunan ObuManager. connectManager connects the manager's deviceService to the
 * scripted obu. Each manager call is then checked against its reply and, in places, against the
 * exact request frame it sends. recentTransA1 is followed through key import, decrypt, the
 * decrypted command and the signing step.
 */
package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.impl.gd.hn.ObuManager;

public class ObuManagerTest extends ObuTestBase {

    /**
     * Sixty-four 0x5A bytes after the status word in SAM replies; the results keep them after an
     * &.
     */
    private static final String TRAILER = "5A".repeat(64);

    private ObuManager connectManager() {
        obu.reply("A2", "1264");
        ObuManager manager = onMain(() -> ObuManager.getInstance(app));
        assertEquals(0, manager.deviceService.connectDevice(MAC).getCode());
        return manager;
    }

    @Test
    public void gdHunanObuCommands() {
        // The reply from which the manager returns the balance and the MAC joined by &, as
        // 00000064&11223344.
        String balanceAndMac = "0000" + "04" + "00000064" + "00" + "04" + "11223344";
        obu.reply("A60700C80104", balanceAndMac).reply("A60300C9", balanceAndMac).reply("A60900C9", balanceAndMac)
                .reply("A60300CA", "3B01").reply("AE01CE", "0102030405060708")
                .reply("A60C00CB0001", "00" + "9000" + TRAILER).reply("A60700CB0102", "00" + "6A82" + TRAILER)
                .reply("AE01CC", hex("V1.2.3"));
        ObuManager manager = connectManager();

        assertEquals("00000064&11223344", manager.loadCreditT0reqData("00000064").getData());
        assertEquals("00000064&11223344", manager.transA1("0102").getData());
        String field = "0102030405060708090A0B0C0D0E0F1011121314";
        assertEquals("00000064&11223344", manager.newTransA1("0114" + field + "AABB").getData());
        // 0x14 is 20 bytes; the field loses its last 16, so 0104 and 01020304 go out, then AABB.
        assertEquals("A60900C9010401020304AABB", obu.requests.get(3));
        assertEquals("B60002003B01", manager.esamActive("0001").getData());
        assertEquals("0102030405060708", manager.getDeviceSE().getData());
        assertEquals("9000&" + TRAILER, manager.transCommand("1", "00A40000023F00").getData());
        assertEquals("6A82&" + TRAILER, manager.miwenCommand("2", "0011").getData());
        // miwenCommand builds a CB frame as buildSamCommand does: type 01, index 02, data length
        // 02 00 low byte first, then 0011.
        assertEquals("A60700CB010202000011", obu.requests.get(7));
        // Empty data is rejected as DATA_PARAM_INVALID before anything is sent.
        assertEquals(GvApiResult.DATA_PARAM_INVALID.getCode(), manager.miwenCommand("2", "").getCode());
        assertEquals("V1.2.3", manager.getVersion().getData());
        // a first field of 0x90 bytes loses its last 16: 0x80 bytes
        obu.reply("A68500C90180" + "11".repeat(0x80) + "AABB", balanceAndMac);
        assertEquals("00000064&11223344", manager.newTransA1("0190" + "11".repeat(0x90) + "AABB").getData());
    }

    @Test
    public void recentTransactionsRunKeyDecryptReadAndSign() {
        String express = CardReadTest.RECORD + "9000";
        obu.apdu("841A000008AABBCCDDEEFF0011", "9000").apdu("80FA000008A1A2A3A4A5A6A7A8", "00B201C4009000")
                .apdu("00B201C400", express)
                .apdu("80CD01012EDA01CA011031323334353637383132333435363738" + express, "5A5A5A5A9000");
        ObuManager manager = connectManager();

        // The two APDUs are split at &. The decrypt reply is itself the command 00B201C400, which
        // is sent next, and its reply is joined by & with the sign reply.
        assertEquals(express + "&5A5A5A5A9000",
                manager.recentTransA1("841A000008AABBCCDDEEFF0011&80FA000008A1A2A3A4A5A6A7A8").getData());
        // Key import goes as a TLV list: tag 01 and length 0D for the 13-byte APDU.
        assertEquals("A1100F00010D841A", obu.requests.get(1).substring(0, 16));
        assertEquals("A1000700010500B201C400", obu.requests.get(3));

        // a decrypted command with 0x84 data bytes
        String update = "04D6950084" + "11".repeat(0x84);
        // update is 5 + 0x84 = 137 bytes, so its TLV length is written as 81 89.
        obu.apdu("80FA000008B1B2B3B4B5B6B7B8", update + "9000").apdu(update, "9000")
                .apdu("80CD010117DA01CA0110313233343536373831323334353637389000", "5A5A9000");
        assertEquals("9000&5A5A9000", manager.recentTransA1("841A000008AABBCCDDEEFF0011&80FA000008B1B2B3B4B5B6B7B8").getData());
    }
}
