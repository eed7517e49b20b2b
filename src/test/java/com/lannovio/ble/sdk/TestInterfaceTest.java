package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lannovio.ble.sdk.callback.OnUpdateCallback;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.manager.entity.ServiceStatus;
import com.lannovio.ble.sdk.manager.impl.TestInterface;

public class TestInterfaceTest extends ObuTestBase {

    private final List<String> events = new CopyOnWriteArrayList<>();

    private final OnUpdateCallback callback = new OnUpdateCallback() {
        @Override
        public void onUpdateResult(ServiceStatus<Object> resultObj) {
            events.add("result " + resultObj.getCode() + main());
        }

        @Override
        public void onStartUpdate() {
            events.add("start" + main());
        }

        @Override
        public void onUpdatePercent(int percent) {
            events.add(percent + "%" + main());
        }

        private String main() {
            return Looper.myLooper() == Looper.getMainLooper() ? "" : " off main";
        }
    };

    private TestInterface connectPre() throws Exception {
        TestInterface sdk = connect(true, () -> TestInterface.getInstance(app));
        waitFor(() -> sdk.preProtocol != null);
        return sdk;
    }

    private void giveUpdateAnswers(String startAnswer) {
        obu.reply("AE01CD", "A1B2C3D4").reply("A001C3", "0102030405060708").reply("A009C4", "00")
                .reply("A00AC0", startAnswer).reply("A0E7C1", "00").reply("A001C2", "00");
    }

    @Test
    public void firmwareUpdateOnPre() throws Exception {
        giveUpdateAnswers("00");
        TestInterface sdk = connectPre();

        sdk.update(new byte[960], callback);
        waitFor(() -> events.size() == 4);
        assertEquals("[start, 50%, 100%, result 0]", events.toString());
        // the challenge answered with the fixed key, then the start with type, device id and size
        assertEquals("A009C466676D726C657338", obu.requests.get(3));
        assertEquals("A00AC001A1B2C3D4000003C0", obu.requests.get(4));
        assertEquals("A0E7C1A1B2C3D40001", obu.requests.get(6).substring(0, 18));
    }

    @Test
    public void refusedUpdateGivesItsCode() throws Exception {
        giveUpdateAnswers("01");
        TestInterface sdk = connectPre();

        sdk.update(new byte[960], callback);
        waitFor(() -> events.size() == 2);
        assertEquals("[start, result " + GvApiResult.UPDATE_TARGET_MISMATCH.getCode() + "]", events.toString());
    }

    @Test
    public void shortDeviceIdStillEndsTheUpdate() throws Exception {
        giveUpdateAnswers("00");
        obu.reply("AE01CD", "A1B2").reply("A008C0", "00");
        TestInterface sdk = connectPre();

        sdk.update(new byte[960], callback);
        waitFor(() -> events.size() == 2);
        assertEquals("[start, result " + GvApiResult.UPDATE_OTHER_ERROR.getCode() + "]", events.toString());
    }

    @Test
    public void serviceCommands() throws Exception {
        obu.reply("AE09C8", "").reply("AE02D400", "").reply("AE02D401", "").reply("AE01D5", "01");
        TestInterface sdk = connectPre();

        assertEquals(0, sdk.writeSn("0123456789ABCDEF").getCode());
        assertEquals("AE09C80123456789ABCDEF", obu.requests.get(1));
        assertEquals(0, sdk.openEtc().getCode());
        assertEquals(0, sdk.closeEtc().getCode());
        assertEquals(Integer.valueOf(1), sdk.getEtcStatus().getData());
        assertEquals("[A2, AE09C80123456789ABCDEF, AE02D400, AE02D401, AE01D5]", obu.requests.toString());
        obu.status("AE01D5", 0xE2);
        assertEquals(0xE2, sdk.getEtcStatus().getCode());
    }

    @Test
    public void loadCredit() throws Exception {
        obu.apdu("00A40000023F00", "9000").apdu("00A40000021001", "9000").apdu("0020000003123456", "9000")
                .apdu("805000010B0100000064112233445566" + "10", "00001000000100011122334455667788" + "9000")
                .apdu("805200000B20240102101112AABBCCDD", "A1B2C3D49000");
        TestInterface sdk = connect(false, () -> TestInterface.getInstance(app));
        waitFor(() -> sdk.gdProtocol != null);

        assertEquals("000010000001000111223344556677889000",
                sdk.loadCreditGetMac1("", 100, "112233445566", "123456", "01", "01").getData());
        assertEquals("A1B2C3D4", sdk.loadCreditWriteCard("20240102101112AABBCCDD").getData());
    }
}
