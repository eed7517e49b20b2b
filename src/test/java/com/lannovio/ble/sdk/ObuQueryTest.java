package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lannovio.ble.sdk.entity.DeviceInformation;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.impl.ObuInterface;

public class ObuQueryTest extends ObuTestBase {

    @Test
    public void gdQueries() {
        obu.reply("AE01CC", hex("V1.2.3")).reply("AE01C0", hex("SN0001")).reply("AE01CD", "A1B2C3D4")
                .reply("AC0100C2", "01").reply("AE01C1", "0102").reply("AE01C2", "64");
        ObuInterface sdk = connect(false);

        assertEquals("V1.2.3", sdk.getVersion().getData());
        assertEquals("SN0001", sdk.getSn().getData());
        assertEquals("A1B2C3D4", sdk.getObuId().getData());
        assertEquals("01", sdk.getActStatus().getData());
        DeviceInformation info = sdk.getDeviceInformation().getData();
        assertEquals("ETC-OBU " + MAC + " 0102 V1.2.3 64 SN0001",
                info.getDevName() + " " + info.getDevAddress() + " " + info.getVerId() + " " + info.getVersion()
                        + " " + info.getBattery() + " " + info.getSn());
    }

    @Test
    public void preQueries() {
        obu.reply("A001CC", hex("P2.0")).reply("AE01C0", hex("SN0002")).reply("AE01CD", "0A0B0C0D")
                .reply("AE01E2", "00").reply("AE01C1", "0304").reply("AE01CC", hex("P2.0")).reply("AE01C2", "50");
        ObuInterface sdk = connect(true);

        assertEquals("P2.0", sdk.getVersion().getData());
        assertEquals("SN0002", sdk.getSn().getData());
        assertEquals("0A0B0C0D", sdk.getObuId().getData());
        assertEquals("00", sdk.getActStatus().getData());
        DeviceInformation info = sdk.getDeviceInformation().getData();
        assertEquals("0304 P2.0 50 SN0002", info.getVerId() + " " + info.getVersion() + " " + info.getBattery() + " " + info.getSn());
    }

    @Test
    public void nonZeroStatusByteComesBackAsItsCode() {
        obu.status("AE01CC", 0xE5);
        ObuInterface sdk = connect(false);

        assertEquals(GvApiResult.READ_CARD_ERROR.getCode(), sdk.getVersion().getCode());
    }

    @Test
    public void authenticationSendsKeyAndChecksItsLength() {
        obu.reply("AD", "");
        ObuInterface sdk = connect(false);

        assertEquals(0, sdk.intAuthDev("01", "1234ABCD").getCode());
        assertEquals("AD0600C1011234ABCD", obu.requests.get(1));
        assertEquals(GvApiResult.DATA_PARAM_INVALID.getCode(), sdk.intAuthDev("01", "1234AB").getCode());
        assertEquals(2, obu.requests.size());
    }
}
