package com.lannovio.ble.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.manager.impl.TestInterface;

public class PassThroughTest extends ObuTestBase {

    @Test
    public void cardEsamAndResetOnGd() {
        obu.apdu("0084000008", "11223344556677889000").apdu("00A40000023F00", "9000").reply("A9", "3B6900");
        ObuInterface sdk = connect(false);

        assertArrayEquals(new String[]{"11223344556677889000"}, sdk.cardCommand(new String[]{"0084000008"}).getData());
        assertArrayEquals(new String[]{"9000"}, sdk.esamCommand(new String[]{"00A40000023F00"}).getData());
        assertEquals("3B6900", sdk.cardReset().getData());
        assertEquals(GvApiResult.DATA_PARAM_INVALID.getCode(), sdk.cardCommand(new String[0]).getCode());
        assertEquals("[A2, A300070001050084000008, A1200900010700A40000023F00, A900]", obu.requests.toString());
    }

    @Test
    public void testInterfaceRawCommandsOnPre() throws Exception {
        obu.apdu("0084000008", "11223344556677889000").reply("AE02C501", "AA").reply("A502C602", "BB")
                .reply("AB", "CC").reply("AA", "DD").reply("A9", "EE");
        TestInterface sdk = connect(true, () -> TestInterface.getInstance(app));
        waitFor(() -> sdk.preProtocol != null);

        assertArrayEquals(new String[]{"11223344556677889000"}, sdk.cosCommand((byte) 1, new String[]{"0084000008"}).getData());
        assertEquals("A1100700", obu.requests.get(1).substring(0, 8));
        assertEquals("AA", sdk.aeCommand((byte) 0xC5, "01").getData());
        assertEquals("BB", sdk.a5Command((byte) 0xC6, "02").getData());
        assertEquals("CC", sdk.issueAuth().getData());
        assertEquals("DD", sdk.esamReset().getData());
        assertEquals("EE", sdk.cardReset().getData());
    }

    @Test
    public void testInterfaceRawCommandsOnGd() throws Exception {
        obu.apdu("0084000008", "11223344556677889000").reply("AE03C53031", "AA").reply("A502C602", "BB");
        TestInterface sdk = connect(false, () -> TestInterface.getInstance(app));
        waitFor(() -> sdk.gdProtocol != null);

        assertArrayEquals(new String[]{"11223344556677889000"}, sdk.cosCommand((byte) 1, new String[]{"0084000008"}).getData());
        assertEquals("A1100700", obu.requests.get(1).substring(0, 8));
        assertEquals("AA", sdk.aeCommand((byte) 0xC5, "01").getData());
        assertEquals("BB", sdk.a5Command((byte) 0xC6, "02").getData());
    }
}
