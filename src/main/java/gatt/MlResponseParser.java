/*
 * Validates an ML reply held in the first list entry: the echoed command tag, a status byte and,
 * for COS replies, a trailing two-byte status word. It trims the entry down to its data as it
 * goes.
 */
package gatt;

import android.util.Log;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import com.lannovio.ble.sdk.utils.Logger;
import com.lannovio.ble.sdk.utils.Utils;

import java.util.List;

public final class MlResponseParser {
    public final GvApiResult checkCommandResponse(byte checkCommand, List<byte[]> result, int removeByteLength) {
        if (result.get(0)[0] != checkCommand) {
            return GvApiResult.RECV_CMD_TYPE_ERROR;
        }

        // 第二个字节非0时为失败状态码
        if (result.get(0)[1] != 0) {
            Logger.log(Log.ERROR, String.valueOf(result.get(0)[1]));
            // A nonzero second byte is mapped to a result by its unsigned value.
            return GvApiResult.valueOf(0xff & result.get(0)[1]);
        } else {
            // 去除apdu头，只保留数据部分
            if (removeByteLength < result.get(0).length) {
                // Reached only when the reply is longer than the header, so a two-byte reply to a
                // 0xa6 query is kept whole.
                byte[] data = Utils.interceptArray(result.get(0), removeByteLength, result.get(0).length - removeByteLength);
                Logger.log("data->" + Utils.binToHex(data, 0, data.length));
                result.set(0, data);
            }
            return GvApiResult.SUCCESS;
        }
    }

    public final GvApiResult checkCosResponse(byte checkCommand, List<byte[]> result) {
        Logger.log("Ml-checkCosData");

        GvApiResult statusResult = checkCommandResponse(checkCommand, result, 3);
        if (statusResult != GvApiResult.SUCCESS) {
            return statusResult;
        }

        // 校验状态码
        String resultHex = Utils.binToHex(result.get(0), 0, result.get(0).length);
        // 状态码位置
        int flagPosition = resultHex.length() - 4;
        // 状态码
        byte[] flag = Utils.hexToBin(resultHex.substring(flagPosition, resultHex.length()));
        // 2字节状态码转成10进制
        int statusWord = (0xff00 & flag[0] << 8) | (0xff & flag[1]);
        // The status word is the last two bytes, big-endian: for 6f 00 90 00 it is 0x9000, and 6f
        // 00 is kept as the reply.
        if (statusWord != 0x9000) {
            GvApiResult error = GvApiResult.COS_RSP_SW_ERROR;
            error.setCode(Integer.parseInt(Utils.intToHex(statusWord), 16));
            return error;
        }

        byte[] data = Utils.hexToBin(resultHex.substring(0, flagPosition));
        result.clear();
        result.add(data);

        return GvApiResult.SUCCESS;
    }
}
