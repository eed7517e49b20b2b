/*
 * Wraps a hex APDU string in a tagged command, sends it through an MlDataSender backed by a
 * RetrySender, and checks the reply with MlResponseParser. The constructor also installs
 * MlFrameDecoder, followed by SuccessHandler, as the handler that MlFrameCallback passes completed
 * replies to.
 */
package gatt;

import ble.dispatch.SuccessHandler;
import ble.send.RetrySender;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

public final class MlCommandSender {
    public MlDataSender dataSender;
    public final MlResponseParser responseParser;

    public MlCommandSender() {
        this.dataSender = new MlDataSender(new RetrySender());
        MlRecvState.setCallback(new MlFrameDecoder(new SuccessHandler()));
        this.responseParser = new MlResponseParser();
    }

    public final GvApiResult sendCardPayload(String payload, List<byte[]> result) {
        byte[] apdu = Utils.hexToBin(payload);
        // The command is the tag, a one-byte APDU length, then the APDU: "00A40000" becomes a3 04
        // 00 a4 00 00. Above 255 bytes the length byte wraps.
        byte[] data = new byte[apdu.length + 2];
        data[0] = (byte) 0xa3;
        data[1] = (byte) apdu.length;
        System.arraycopy(apdu, 0, data, 2, apdu.length);
        GvApiResult flag = this.dataSender.send(data, result);
        if (flag != GvApiResult.SUCCESS) {
            return flag;
        } else {
            return this.responseParser.checkCosResponse((byte) 0xa3, result);
        }
    }

    public final GvApiResult sendEsamPayload(String payload, List<byte[]> result) {
        byte[] apdu = Utils.hexToBin(payload);
        byte[] data = new byte[apdu.length + 2];
        // Same layout as the card command, tagged 0xa5; the parser checks that the reply echoes
        // this tag.
        data[0] = (byte) 0xa5;
        data[1] = (byte) apdu.length;
        System.arraycopy(apdu, 0, data, 2, apdu.length);
        GvApiResult flag = this.dataSender.send(data, result);
        if (flag != GvApiResult.SUCCESS) {
            return flag;
        } else {
            return this.responseParser.checkCosResponse((byte) 0xa5, result);
        }
    }
}
