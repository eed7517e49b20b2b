/*
 * Runs a whole ML OBU session through MlObuInterface without the WeChat layer and with 15-byte
 * chunks. The session goes through connect, handshake, card and ESAM resets, raw card and ESAM
 * commands, parsed card and system reads, an OBU command and disconnect. The scripted obu answers
 * each step.
 */
package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.HandSharkeInfo;
import com.lannovio.ble.sdk.manager.impl.ml.MlObuInterface;

public class MlObuTest extends ObuTestBase {

    @Test
    public void shanghaiMlObu() {
        obu.ml = true;
        obu.wx = false;
        obu.chunk = 15;
        // The handshake reply holds the device number, the version 010203 and the battery byte 64,
        // which handSharke returns as text.
        obu.reply("A1", "01" + hex("ML00000000000012") + "0102" + "010203" + "64" + "01" + "01")
                .reply("A201", "").reply("A401", "").reply("A605", "").reply("A603", "")
                .apdu("0084000008", "11223344556677889000").apdu("00A40000021001", "6F0284009000")
                .apdu("00B095002B", CardReadTest.CARD_FILE + "9000").apdu("805C000204", "000000649000")
                .apdu("00A40000023F00", "6F0284009000").apdu("00B081001B", CardReadTest.SYSTEM_FILE + "9000");
        MlObuInterface sdk = onMain(() -> MlObuInterface.getInstance(app));
        assertEquals(0, sdk.connectDevice(MAC).getCode());

        HandSharkeInfo info = sdk.handSharke().getData();
        assertEquals("ML00000000000012 010203 64", info.getDeviceNo() + " " + info.getObuVersion() + " " + info.getBattery());
        assertEquals(0, sdk.cardReset((byte) 1).getCode());
        assertEquals(0, sdk.esamReset((byte) 1).getCode());
        // Raw command replies come back without the trailing 9000 status word.
        assertEquals("1122334455667788", sdk.cardCommand("0084000008").getData());
        assertEquals("6F028400", sdk.esamCommand("00A40000023F00").getData());
        CardInformation card = sdk.getCardInformation().getData();
        assertEquals("14011234567890123456 100", card.getCardId() + " " + card.getBalance());
        assertEquals("1234567890ABCDEF", sdk.getSystemInformation().getData().getSerialNumber());
        assertEquals(0, sdk.obuCommand((byte) 5).getCode());
        assertEquals(0, sdk.disConnectDevice().getCode());
        // The fourth request is the card command: A3, the APDU length 05, then the five APDU
        // bytes.
        assertEquals("A3050084000008", obu.requests.get(3));
        // Disconnect sends A603 as the last request.
        assertEquals("A603", obu.requests.get(obu.requests.size() - 1));
    }
}
