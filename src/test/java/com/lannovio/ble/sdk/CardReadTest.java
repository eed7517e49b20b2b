/*
 * Tests reading the card, system, owner and record data. giveCard scripts the obu fixture with a
 * reply for each APDU the reads send. readAll calls the four read methods and checks the parsed
 * fields, so the GD and PRE tests share one script and one set of checks. The other two tests
 * cover the card-version byte and a status word other than 9000.
 */
package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import com.lannovio.ble.sdk.entity.CardInformation;
import com.lannovio.ble.sdk.entity.CardOwner;
import com.lannovio.ble.sdk.entity.CardTransactionRecord;
import com.lannovio.ble.sdk.entity.SystemInformation;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;

public class CardReadTest extends ObuTestBase {

    /**
     * Field by field, the card file the reads parse; characters 18 and 19 hold the version byte
     * that cardVersionIsAHexByte replaces.
     */
    static final String CARD_FILE = "1122334455667788" + "16" + "40" + "14011234567890123456" + "20240101"
            + "20340101" + hex("ABC123") + "202020202020" + "00" + "01" + "02";
    static final String SYSTEM_FILE = hex("LANNOVIO") + "01" + "02" + "1234567890ABCDEF" + "20240101" + "20340101" + "01";
    static final String OWNER_FILE = "00" + "01" + hex("ZHANG SAN") + "00".repeat(11) + hex("110101199001011234") + "00".repeat(14) + "00";
    /**
     * One transaction record; readAll expects 000100 to parse as an overdraw limit of 256,
     * 00000064 as an amount of 100, then the terminal number and the date.
     */
    static final String RECORD = "0001" + "000100" + "00000064" + "09" + "112233445566" + "20240102" + "101112";

    private void giveCard() {
        // The balance command answers 00000064 plus 9000, which parses as 100; the second record
        // replaces its leading 0001 with FFFF.
        obu.apdu("00A40000021001", "9000").apdu("00A40000023F00", "9000")
                .apdu("00B095002B", CARD_FILE + "9000").apdu("805C000204", "000000649000")
                .apdu("00B081001B", SYSTEM_FILE + "9000").apdu("00B0960037", OWNER_FILE + "9000")
                .apdu("0020000003123456", "9000").apdu("00B201C400", RECORD + "9000")
                .apdu("00B202C400", "FFFF" + RECORD.substring(4) + "9000");
    }

    private void readAll(ObuInterface sdk) {
        CardInformation card = sdk.getCardInformation().getData();
        assertEquals("14011234567890123456 ABC123 40 01 02 100", card.getCardId() + " " + card.getVehicleNumber() + " "
                + card.getCardVersion() + " " + card.getPlateColor() + " " + card.getVehicleModel() + " " + card.getBalance());

        SystemInformation system = sdk.getSystemInformation().getData();
        assertEquals("LANNOVIO 1234567890ABCDEF 20340101 未拆卸", system.getProvider() + " " + system.getSerialNumber()
                + " " + system.getExpiredDate() + " " + system.getTearFlagStr());

        CardOwner owner = sdk.getCardOwnerInformation().getData();
        assertEquals("ZHANG SAN", owner.getOwnerName().trim().replace("\0", ""));
        assertEquals("110101199001011234", owner.getOwnerLicenseNumber().replace("\0", ""));

        // Five records are asked for but only one comes back, because the second, which starts
        // with FFFF, is left out; the 123456 passed here is the one the scripted 0020000003123456
        // command ends with.
        List<CardTransactionRecord> records = sdk.getTransactionRecord("123456", 5).getData();
        assertEquals(1, records.size());
        CardTransactionRecord record = records.get(0);
        assertEquals("256 100 112233445566 20240102", record.getOverdrawLimit() + " " + record.getTransAmount()
                + " " + record.getTerminalNo() + " " + record.getTransDate());
    }

    @Test
    public void gdCardAndEsamReads() {
        giveCard();
        readAll(connect(false));
    }

    @Test
    public void preCardAndEsamReads() {
        giveCard();
        readAll(connect(true));
        // the PRE system read goes as an AC list, the card reads as A3 lists
        assertEquals("AC00", obu.requests.get(2).substring(0, 4));
    }

    @Test
    public void cardVersionIsAHexByte() {
        CardInformation card = new CardInformation();
        // Replacing 40 with 4A shows the version is kept as two hex digits, not converted to a
        // number.
        card.parseFromString(CARD_FILE.substring(0, 18) + "4A" + CARD_FILE.substring(20));
        assertEquals("4A 01 02", card.getCardVersion() + " " + card.getPlateColor() + " " + card.getVehicleModel());
    }

    @Test
    public void statusWordOtherThan9000IsTheCode() {
        giveCard();
        obu.apdu("00B095002B", "6A82");
        ObuInterface sdk = connect(false);

        // The card-file read answers only 6A82, with no data, and that status word becomes the
        // result code.
        assertEquals(0x6A82, sdk.getCardInformation().getCode());
    }
}
