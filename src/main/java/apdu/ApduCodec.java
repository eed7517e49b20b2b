/*
 * Builds command frames from encoded string payloads and checks replies. buildFrame puts a
 * four-byte header in front of the payload, parseResponse checks the reply header and trims it in
 * place, and parseResponseData uses that trimmed reply to decode entries and check each one's
 * status word.
 */
package apdu;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Utils;

import sdk.api.LogBuilder;

import java.util.List;

public final class ApduCodec {
    /**
     * Builds a frame: ins, cmdType, 2-byte little-endian payload length, then the encoded payload.
     */
    public final byte[] buildFrame(byte cmdType, byte ins, String[] data) {
        byte[] bs;
        // A null or empty encoding makes the method return null rather than a header-only frame.
        if ((bs = ApduDataUtil.encode(data.length, data)) != null && bs.length > 0) {
            byte[] buf = new byte[bs.length + 4];
            buf[0] = ins;
            buf[1] = cmdType;
            // Low byte comes first; a 300-byte payload gives 0x2C then 0x01, and only the low 16
            // bits of the length are kept.
            buf[2] = (byte) (bs.length & 0xff);
            buf[3] = (byte) ((bs.length >> 8) & 0xff);
            System.arraycopy(bs, 0, buf, 4, bs.length);
            return buf;
        }

        return null;
    }

    /**
     * Checks the response type and status byte, then strips the first {@code from} bytes of the response.
     */
    public final GvApiResult parseResponse(byte type, List<byte[]> data, int from) {
        // Only the first chunk is examined: byte 0 holds the type and byte 1 the status.
        if (data.get(0)[0] != type)
            return GvApiResult.RECV_CMD_TYPE_ERROR;
        if (data.get(0)[1] != 0)
            return GvApiResult.valueOf(data.get(0)[1] & 0xFF);
        if (from < data.get(0).length) {
            // The caller's list is changed in place; when from is at least the chunk length, the
            // chunk is left as is.
            data.set(0, Utils.interceptArray(data.get(0), from, data.get(0).length - from));
        }
        return GvApiResult.SUCCESS;
    }

    public final GvApiResult parseResponseData(byte type, List<byte[]> response, String[] data) {
        GvApiResult gvApiResult = parseResponse(type, response, 5);
        System.out.println(LogBuilder.fromString("result-code:").append(gvApiResult.getCode()).toString());
        // On a type or status error nothing was stripped, so the full reply is what goes into
        // data[0].
        String responseData = Utils.binToHex(response.get(0), 0, response.get(0).length);
        if (gvApiResult != GvApiResult.SUCCESS) {
            data[0] = responseData;
            System.out.println(LogBuilder.fromString("result-code:").append(gvApiResult.getCode()).append(",response:").append(data[0]).toString());
            return gvApiResult;
        }
        if (!ApduDataUtil.decode(responseData, data.length, data)) {
            data[0] = responseData;
            return GvApiResult.TLV_DATA_PARSE_ERROR;
        }
        // every entry must end with the status word 0x9000
        for (int i = 0; i < data.length; i++) {
            if (data[i] == null) continue;
            int len = data[i].length();
            // The last four hex characters form the two-byte status word, so "...9000" yields
            // 0x9000.
            byte[] suffix = Utils.hexToBin(data[i].substring(len - 4, len));
            int res_code = ((suffix[0] << 8) & 0x0000ff00) | (suffix[1] & 0x000000ff);
            if (res_code != 0x00009000) {
                gvApiResult = GvApiResult.COS_RSP_SW_ERROR;
                // The code becomes the status word's numeric value; 0x6A82 gives 27266.
                gvApiResult.setCode(Integer.parseInt(Utils.intToHex(res_code), 16));
                return gvApiResult;
            }
        }
        return GvApiResult.SUCCESS;
    }
}
