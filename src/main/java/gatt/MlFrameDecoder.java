/*
 * Checks each received frame and replaces it in the list with its payload. The list is passed to
 * the next handler only if every frame passed.
 */
package gatt;

import ble.dispatch.ChainedHandler;
import ble.dispatch.PacketHandler;
import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import apdu.ApduDataUtil;

import java.util.List;

public final class MlFrameDecoder extends ChainedHandler {
    public MlFrameDecoder(PacketHandler handler) {
        super(handler);
    }

    @Override
    public final GvApiResult handle(List<byte[]> frames) {
        GvApiResult result = GvApiResult.SUCCESS;
        // Checks run in order and stop at the first bad frame; frames before it have already been
        // replaced by payloads.
        for (int i = 0; i < frames.size(); i++) {
            byte[] frame = frames.get(i);
            // 最小长度校验
            if (frame.length < 5) {
                result = GvApiResult.RECV_DATA_LEN_ERROR;
                break;
            }
            // 第一个字节为分包的第一个字节标识，0x33
            if (frame[0] != (3 << 4) + 3) {
                result = GvApiResult.HEAD_FRAME_ERROR;
                break;
            }
            // The BCC byte sits right after the payload and covers header and payload: a 3-byte
            // payload is checked over bytes 0 to 6 against byte 7.
            int dataLength = 0xff & frame[3];
            // 数据长度校验
            if (frame.length - 5 != dataLength) {
                result = GvApiResult.RECV_DATA_LEN_ERROR;
                break;
            }
            // 数据BCC校验
            if (ApduDataUtil.checksum(frame, dataLength + 4) != frame[dataLength + 4]) {
                result = GvApiResult.DATA_BCC_VERIFY_ERROR;
                break;
            }
            byte[] restored = new byte[frame.length - 5];
            System.arraycopy(frame, 4, restored, 0, frame.length - 5);
            frames.set(i, restored);
        }
        if (result == GvApiResult.SUCCESS) {
            // success -> decode frame and handler recv datas
            return this.next.handle(frames);
        }
        return result;
    }
}
