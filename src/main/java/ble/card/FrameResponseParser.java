/*
 * Checks and unwraps each received packet in place before handing the list to the next handler. A
 * packet must start with 0x33 and be at least five bytes long. Its fourth byte must equal the
 * length minus five, and its last byte must match ApduDataUtil.checksum over everything before it.
 * Each packet that passes is replaced by its payload bytes. The first bad packet stops the loop
 * and returns its error, and the chain does not continue.
 */
package ble.card;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;

import apdu.ApduDataUtil;

import ble.dispatch.ChainedHandler;
import ble.dispatch.PacketHandler;

import java.util.List;

public final class FrameResponseParser extends ChainedHandler {
    public FrameResponseParser(PacketHandler handler) {
        super(handler);
    }

    @Override
    public final GvApiResult handle(List<byte[]> recvList) {
        GvApiResult err = GvApiResult.SUCCESS;
        for (int i = 0; i < recvList.size(); ++i) {
            byte[] srcFrame = recvList.get(i);
            if (srcFrame.length == 0 || srcFrame[0] != 0x33) {
                err = GvApiResult.HEAD_FRAME_ERROR;
                break;
            }
            if (srcFrame.length < 5) {
                err = GvApiResult.RECV_DATA_LEN_ERROR;
                break;
            }
            int lenData = srcFrame[3] & 0xFF;
            if (srcFrame.length - 5 != lenData) {
                err = GvApiResult.RECV_DATA_LEN_ERROR;
                break;
            }
            // For a 9-byte packet, lenData is 4, the checksum covers bytes 0 to 7 and is compared
            // with byte 8, and bytes 4 to 7 become the payload.
            int bcc = ApduDataUtil.checksum(srcFrame, 4 + lenData);
            if (bcc != srcFrame[4 + lenData]) {
                err = GvApiResult.DATA_BCC_VERIFY_ERROR;
                break;
            }
            byte[] decData = new byte[srcFrame.length - 5];
            System.arraycopy(srcFrame, 4, decData, 0, srcFrame.length - 5);
            recvList.set(i, decData);
        }
        // Packets before a failing one have already been replaced in the list by their payloads.
        return err == GvApiResult.SUCCESS ? next.handle(recvList) : err;
    }
}
