/*
 * Validates each received 0x33 transport frame and replaces it in the list with its data part,
 * then calls the next handler only if every frame passed.
 */
package apdu;

import com.lannovio.ble.sdk.manager.entity.GvApiResult;
import ble.dispatch.ChainedHandler;
import ble.dispatch.PacketHandler;

import java.util.List;

public final class FrameChecker extends ChainedHandler
{
    public FrameChecker(PacketHandler chain)
    {
        super(chain);
    }

    @Override
    public final GvApiResult handle(List<byte[]> packets)
    {
        GvApiResult result = GvApiResult.SUCCESS;
        for (int i = 0; i < packets.size(); ++i)
        {
            byte[] recv = packets.get(i);
            if (recv.length == 0 || recv[0] != (byte)0x33)
            {
                // The first failure stops the loop and is returned, and frames before it have
                // already been replaced by their data.
                result = GvApiResult.HEAD_FRAME_ERROR;
                break;
            }
            if (recv.length < 5)
            {
                result = GvApiResult.RECV_DATA_LEN_ERROR;
                break;
            }
            // Example: a 15-byte frame needs byte 3 equal to 10, with data at indexes 4 to 13 and
            // the checksum at index 14.
            if (recv.length - 5 != (recv[3] & 0xFF))
            {
                result = GvApiResult.RECV_DATA_LEN_ERROR;
                break;
            }
            byte bcc = ApduDataUtil.checksum(recv, 4 + (recv[3] & 0xFF));
            if (bcc != recv[(4 + (recv[3] & 0xFF))])
            {
                result = GvApiResult.DATA_BCC_VERIFY_ERROR;
                break;
            }
            byte[] dat = new byte[recv.length - 5];
            System.arraycopy(recv, 4, dat, 0, recv.length - 5);

            packets.set(i, dat);
        }

        if (result == GvApiResult.SUCCESS)
        {
            return this.next.handle(packets);
        }
        return result;
    }
}
