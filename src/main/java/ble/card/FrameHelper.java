/*
 * Packs hex command strings into one length-prefixed request frame and checks the reply frames
 * that come back. buildFrame and parseResponse rely on ApduDataUtil to encode and decode the TLV
 * payload. checkResponse checks only element 0 of the reply list and may replace it with its tail,
 * which later readers of that list depend on.
 */
package ble.card;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Utils;

import apdu.ApduDataUtil;

import java.util.List;

public final class FrameHelper {

    public final byte[] buildFrame(byte cmdType, byte ins, String[] args) {
        // A null or empty encoding yields null instead of a frame.
        byte[] src = ApduDataUtil.encode(args.length, args);
        if (src == null || src.length <= 0) {
            return null;
        }
        // The frame layout is ins, cmdType, then the payload length low byte first, then the
        // payload.
        byte[] dest = new byte[src.length + 4];
        dest[0] = ins;
        dest[1] = cmdType;
        dest[2] = (byte) (src.length & 0xFF);
        dest[3] = (byte) ((src.length >> 8) & 0xFF);
        System.arraycopy(src, 0, dest, 4, src.length);
        return dest;
    }

    public final GvApiResult checkResponse(byte cmdRsp, List<byte[]> recvList, int posStart) {
        GvApiResult err = GvApiResult.SUCCESS;
        if (recvList.get(0)[0] != cmdRsp) {
            err = GvApiResult.RECV_CMD_TYPE_ERROR;
        } else if (recvList.get(0)[1] != 0) {
            // A nonzero second byte is taken as an error code and mapped through
            // GvApiResult.valueOf.
            err = GvApiResult.valueOf(recvList.get(0)[1] & 0xFF);
        } else {
            if (posStart != 0) {
                // The reply is trimmed only when it is longer than posStart; a shorter reply is
                // left whole.
                if (posStart < recvList.get(0).length) {
                    recvList.set(0, Utils.interceptArray(recvList.get(0), posStart, recvList.get(0).length - posStart));
                }
            }
        }
        return err;
    }

    public final GvApiResult parseResponse(byte cmdRsp, List<byte[]> recvList, String[] params) {
        GvApiResult err;
        // 检查应答
        err = checkResponse(cmdRsp, recvList, 5);
        // 解析TLV数据
        String tlvData = Utils.binToHex(recvList.get(0), 0, recvList.get(0).length);
        if (err != GvApiResult.SUCCESS) {
            params[0] = tlvData;
            return err;
        }
        if (!ApduDataUtil.decode(tlvData, params.length, params)) {
            params[0] = tlvData;
            return GvApiResult.TLV_DATA_PARSE_ERROR;
        }
        // 检测数据有效性
        for (int n = 0; n < params.length; ++n) {
            if (params[n] == null) {
                continue;
            }
            int len = params[n].length();
            // The last four hex characters are the status word: a reply ending in 6A80 gives check
            // 0x6A80, not 0x9000, so the loop stops with COS_RSP_SW_ERROR. Null entries are
            // skipped.
            byte[] sw = Utils.hexToBin(params[n].substring(len - 4, len));
            int check = ((sw[0] << 8) & 0xFF00) | (sw[1] & 0xFF);
            if (check != 0x9000) {
                err = GvApiResult.COS_RSP_SW_ERROR;
                err.setCode(Integer.parseInt(Utils.intToHex(check), 16));
                break;
            }
        }
        return err;
    }
}
